/*
 * Shows one image at full width under a custom toolbar, either in local mode (a file path) or in
 * remote mode (a URL with an identifier). Callers build the launch Intent with createIntent, which
 * stores the url, the remote flag and the guid that onCreate reads back. In local mode a confirm
 * button returns RESULT_OK with no data. In remote mode a delete button returns RESULT_OK with the
 * guid in the "data" extra. Back always returns RESULT_CANCELED. Glide loads the image at a size
 * taken from the screen and, for local files, from the file's own dimensions.
 */
package pelritec.shimo.Image

import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Bundle
import android.support.v7.app.ActionBar
import android.support.v7.widget.Toolbar
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import pelritec.shimo.Core.hash.Logger
import pelritec.shimo.Core.hash.configureActionBar
import pelritec.shimo.Core.hash.getScreenHeightPx
import pelritec.shimo.Core.hash.getScreenWidthPx
import pelritec.shimo.Core.hash.getStatusBarHeight
import pelritec.shimo.shimowendang.BaseAppCompatActivity
import pelritec.shimo.shimowendang.R
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import kotlin.properties.Delegates

class PreviewActivity : BaseAppCompatActivity() {
    private var pendingUrl = ""

    /**
     * Set once in onCreate from PARAM_URL; reading it before that throws.
     */
    private var url:String by Delegates.notNull<String>()

    private val previewImage by lazy {
        findViewById(R.id.preview_image) as ImageView
    }
    private val deleteImageBtn by lazy {
        findViewById(R.id.delete_image_button) as Button
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_preview)
        url = intent.extras.getString(PARAM_URL)
        val remote = intent.extras.getBoolean(PARAM_REMOTE)
        val imageGuid = intent.extras.getString(PARAM_GUID)
        val toolbar = findViewById(R.id.preview_tool_bar)  as Toolbar
        setSupportActionBar(toolbar)
        configureActionBar(this)
        // This custom view replaces the default action bar title; it carries the back button and,
        // in local mode only, the confirm button.
        val view = layoutInflater.inflate(R.layout.layout_right_button_bar,null)
        val params = ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT,ActionBar.LayoutParams.MATCH_PARENT)
        view.findViewById<TextView>(R.id.activity_title_text_view).text = "图片预览"
        view.findViewById<View>(R.id.back_button).setOnClickListener {
            setResult(RESULT_CANCELED)
            finish()
        }
        if(!remote)
        {
            view.findViewById<Button>(R.id.tool_right_button).apply {
                text = "确定"
                setOnClickListener {
                    setResult(RESULT_OK)
                    finish()
                }
            }
        }
        supportActionBar?.setCustomView(view,params)
        val width = getScreenWidthPx(this)
        // Starting height is the screen area below the status bar and toolbar; remote mode keeps
        // it, while local mode replaces it.
        var height = getScreenHeightPx(this) - toolbar.layoutParams.height - getStatusBarHeight(this)
        val targetWidth:Int
        if(!remote) {
            val options = BitmapFactory.Options()
            // Reads only the file's width and height, without decoding its pixels.
            options.inJustDecodeBounds = true
            BitmapFactory.decodeFile(url, options)
            height = options.outHeight
            targetWidth = options.outWidth
            Logger.info("out height", height.toString())
            // scale the height so the image fits the screen width
            if (targetWidth != width) {
                // For a 2000x1500 image on a 1000-pixel-wide screen the ratio is 2.0 and the
                // height becomes 750, which keeps the aspect ratio.
                height = (height / (targetWidth.toFloat() / width)).toInt()
            }
            Logger.info("out height fit height", height.toString())
        }
        else
        {
            deleteImageBtn.visibility = View.VISIBLE
            deleteImageBtn.setOnClickListener {
                val intent = Intent()
                intent.putExtra("data",imageGuid)
                setResult(RESULT_OK,intent)
                finish()
            }
            // Remote images have no size known here, so the box is the screen width by the space
            // under the toolbar.
            targetWidth = width
        }
        // override gives Glide the target box and fitCenter fits the image inside it; RESULT
        // caching stores the resized result rather than the source.
        Glide.with(this).load(url).fitCenter().override(targetWidth,height).crossFade().diskCacheStrategy(DiskCacheStrategy.RESULT).into(previewImage)
    }

    override fun onStart() {
        super.onStart()
    }

    companion object {
        const val PARAM_URL = "preview.url"
        const val PARAM_GUID = "preview.guid"
        const val PARAM_REMOTE = "preview.remote"

        /**
         * remote defaults to false and imageGuid to empty, so the two-argument form opens local
         * mode.
         */
        fun createIntent(ctx: Context,url:String,remote:Boolean = false,imageGuid:String = ""):Intent
        {
            val intent = Intent(ctx,PreviewActivity::class.java)
            intent.putExtra(PARAM_REMOTE,remote)
            intent.putExtra(PARAM_GUID,imageGuid)
            intent.putExtra(PARAM_URL,url)
            return intent
        }
    }
}
