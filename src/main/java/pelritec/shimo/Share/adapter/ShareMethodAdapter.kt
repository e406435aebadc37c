/*
 * Lists the fixed ways to add collaborators. Each row is built from the same index in three
 * parallel arrays of titles, descriptions and icons, and getCount uses the titles array's length.
 */
package pelritec.shimo.Share.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView

import pelritec.shimo.shimowendang.R

class ShareMethodAdapter(private val inflater: LayoutInflater) : BaseAdapter() {

    /**
     * Index i of titles, descriptions and icons together describes row i, so the three arrays must
     * stay the same length; getItem returns only the title.
     */
    private val titles = arrayOf("从青简联系人添加", "通过微信邀请")
    private val descriptions = arrayOf("在青简文档里与你有关联的人", "让微信朋友通过链接加入文档")
    private val icons = arrayOf(R.mipmap.share_contact_add_icon, R.mipmap.wechat_add_share_icon)

    override fun getCount(): Int {
        return titles.size
    }

    override fun getItem(position: Int): Any? {
        return titles[position]
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View? {
        // Reuses convertView but finds the child views again on every bind, since no holder is
        // cached.
        val view = convertView ?: inflater.inflate(R.layout.item_share_method, null)

        val titleView = view.findViewById<TextView>(R.id.share_add_name_textView)

        val descriptionView = view.findViewById<TextView>(R.id.share_add_info_textView)

        val iconView = view.findViewById<ImageView>(R.id.share_add_imageView)

        titleView.text = titles[position]
        descriptionView.text = descriptions[position]
        iconView.setImageResource(icons[position])

        return view
    }
}
