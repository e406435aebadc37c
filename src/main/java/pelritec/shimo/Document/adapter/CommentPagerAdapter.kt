/*
 * Pages through comment groups, using the group count from CommentManager, with each card a
 * RecyclerView driven by a new CommentCardAdapter for that position. Only the card instantiated
 * last has its RecyclerView, layout manager and adapter kept in fields, so showCommentContent acts
 * on that card. As the cards' CommentActionListener, it hides the pager and asks DocumentActivity
 * to show the comment panel. showCommentContent later shows the pager again and re-enables
 * scrolling of the card and the document web view.
 */
package pelritec.shimo.Document.adapter

import android.content.Context
import android.support.v4.view.PagerAdapter
import android.support.v7.widget.DefaultItemAnimator
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import pelritec.shimo.Core.hash.Logger
import pelritec.shimo.Core.model.CommentManager
import pelritec.shimo.Document.CommentLayoutManager
import pelritec.shimo.Document.DocumentActivity
import pelritec.shimo.shimowendang.R

class CommentPagerAdapter(
        private val inflater: LayoutInflater, private val context: Context)
    : PagerAdapter(), CommentActionListener {

    /**
     * These are overwritten on every instantiateItem call, and the pager also builds neighbouring
     * pages, so they need not refer to the visible card.
     */
    private var recyclerView: RecyclerView? = null
    private var layoutManager: CommentLayoutManager? = null
    private var adapter: CommentCardAdapter? = null
    // POSITION_NONE makes the pager rebuild its pages whenever the data changes
    override fun getItemPosition(obj: Any?): Int {
        return PagerAdapter.POSITION_NONE
    }

    override fun instantiateItem(container: ViewGroup?, position: Int): Any? {
        Logger.info("card pager instantiateItem", position.toString())
        val view = inflater.inflate(R.layout.item_comment_card, null)
        recyclerView = view.findViewById(R.id.comment_content_recyclerView)
        adapter = CommentCardAdapter(inflater, position, this)
        recyclerView?.adapter = adapter
        recyclerView?.itemAnimator = DefaultItemAnimator()
        layoutManager = CommentLayoutManager(context, adapter?.itemCount?:0, position)
        layoutManager?.setOrientation(RecyclerView.VERTICAL)
        recyclerView?.layoutManager = layoutManager
        adapter?.notifyDataSetChanged()
        recyclerView?.scrollToPosition(adapter?.itemCount?:0)
        container?.addView(view, 0)

        return view
    }

    override fun destroyItem(container: ViewGroup?, position: Int, `object`: Any?) {
        if(`object`!=null && container!=null) { container.removeView(`object` as View) }
    }

    override fun isViewFromObject(view: View, `object`: Any?): Boolean {
        return view.equals(`object`)
    }

    override fun getCount(): Int {
        return CommentManager.getInstance().groupCount
    }

    override fun startUpdate(container: ViewGroup?) {
        super.startUpdate(container)
    }

    override fun notifyDataSetChanged() {
        super.notifyDataSetChanged()
    }

    override fun openCommentEditor() {
        Logger.debug("create comment ", "")
        // This cast requires the context to be a DocumentActivity, and any other context throws
        // ClassCastException.
        val activity = context as DocumentActivity
        activity.commentPager.visibility = View.INVISIBLE
        activity.showCommentPanel("", "")
    }

    fun showCommentContent() {
        Logger.info("create comment ", "")
        layoutManager?.setVerticalScrollEnabled(true)
        val activity = context as DocumentActivity
        activity.commentPager.visibility = View.VISIBLE
        activity.docWeb.scrollEnable = true
        activity.docWeb.isEnabled = true
        // adapter?.itemCount is null before any card exists, which also passes this check, and the
        // safe call then does nothing.
        if(adapter?.itemCount!=0) {
            adapter?.notifyDataSetChanged()
        }
    }
}
