/*
 * Shows image paths as a three-column grid of square thumbnails and lets the user mark at most one
 * of them as selected. onCreateViewHolder inflates a cell and forces it to the shared square size,
 * and onBindViewHolder loads the thumbnail through Glide. The bind step also shows the check mark
 * and dimming overlay only on the selected cell. A cell click updates selectedPosition, re-binds
 * the affected cells so the marks move, and reports the change to the optional listener.
 */
package pelritec.shimo.Image

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import pelritec.shimo.Core.hash.Logger
import pelritec.shimo.Core.hash.getScreenWidthPx
import pelritec.shimo.shimowendang.R
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.growingio.android.sdk.agent.VdsAgent
import com.growingio.android.sdk.instrumentation.Instrumented
import java.util.ArrayList

class PhotoAdapter (private val context: Context, private val imagePaths: ArrayList<String>): RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    private val inflater: LayoutInflater = LayoutInflater.from(context)
    /**
     * Cells are a third of the screen wide, e.g. a 1080 px screen gives 360 px square cells.
     */
    val itemWidth = getScreenWidthPx(context) / 3
    /**
     * One LayoutParams instance is created on first use and assigned to every cell's item view.
     */
    val itemParams by lazy { RecyclerView.LayoutParams(itemWidth, itemWidth) }

    var listener:OnImageSelectListener?=null

    /**
     * Null means nothing is selected; otherwise it holds the single selected adapter position.
     */
    private var selectedPosition:Int?=null

    /**
     * Prepended to every path before loading and before the path is passed to the listener.
     */
    private var basePath:String = ""

    override fun getItemCount(): Int {
        return imagePaths.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder?, position: Int) {
        val viewHolder = holder as ImageViewHolder
        // getImagePath returns an empty string for a position past the end of the list.
        val path = basePath + getImagePath(position)
        loadImage(path,viewHolder.imageView)
        // The check mark and overlay must be reset on every bind, because recycled cells may still
        // show a previous selection.
        viewHolder.checkButton.visibility = if (selectedPosition == position) View.VISIBLE else View.GONE
        viewHolder.alphaView.visibility = if (selectedPosition == position) View.VISIBLE else View.GONE
        viewHolder.imageView.isClickable = true
        // The click handler keeps the position and path of this bind, so a later bind of the cell
        // replaces it.
        viewHolder.imageView.setOnClickListener(object : View.OnClickListener {
            @Instrumented
            override fun onClick(v: View?) {
                VdsAgent.onClick(this, v)
                Logger.info("click image name", path)

                when(selectedPosition) {
                    null -> {
                        // 1. 没有选中图片
                        selectedPosition = position
                        // 回调
                        listener?.onImageSelected(path, position)

                    }
                    position ->{
                        // 2. 已有选中图片，且选中图片是当前点击图片
                        // 取消选中
                        selectedPosition = null
                        // 回调：取消选中
                        listener?.onSelectionCleared()

                    }
                    else -> {
                        // 3. 已有选中图片，且选中的图片非当前点击
                        // 将原来的选中取消掉
                        val previousPosition = selectedPosition as Int
                        // 将新选中图片设为选中
                        selectedPosition = position
                        // Re-binds the previously selected cell so its check mark and overlay are
                        // hidden.
                        notifyItemChanged(previousPosition)
                        // 回调
                        listener?.onImageSelected(path, position)
                    }
                }
                // Runs in all three branches, re-binding the clicked cell to show or hide its
                // mark.
                notifyItemChanged(position)
            }
        })
    }

    fun loadImage(url:String,view:ImageView){
        // The image is center-cropped and decoded at cell size, and DiskCacheStrategy.RESULT
        // caches that resized image rather than the full source.
        Glide.with(context)
                .load(url)
                .centerCrop().crossFade()
                .override(itemWidth,itemWidth)
                .diskCacheStrategy(DiskCacheStrategy.RESULT)
                .into(view)
    }

    override fun onCreateViewHolder(parent: ViewGroup?, viewType: Int): RecyclerView.ViewHolder? {
        // attachToRoot is false because RecyclerView adds the view to the parent itself.
        val view = inflater.inflate(R.layout.item_photo_image, parent,false)
        return ImageViewHolder(view)
    }

    inner class ImageViewHolder(view: View):RecyclerView.ViewHolder(view){

        init {
            // Gives every new cell the square size before it is laid out.
            itemView.layoutParams = itemParams
        }

        val imageView: ImageView = itemView.findViewById(R.id.iv_image)
        val checkButton: ImageButton = itemView.findViewById(R.id.check_select_image)
        val alphaView: View = itemView.findViewById<View>(R.id.alpha_view)
    }

    fun getImagePath(position:Int) = if (position >= imagePaths.size) "" else imagePaths[position]
}
