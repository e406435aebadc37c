/*
 * Serves a fixed list of MemberFragment pages to a ViewPager by position, and the page count
 * equals the list size.
 */
package pelritec.shimo.Business

import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentPagerAdapter

/**
 * Adapter用于代理fragment，注意  它只负责生命周期的托管，不考虑逻辑与交互，即它不代理
 * fragment收到的任何消息
 */
class MemberPagerAdapter : FragmentPagerAdapter {

    var fragments: ArrayList<MemberFragment>? = null

    constructor(fm: FragmentManager, data: ArrayList<MemberFragment>) : super(fm){
        fragments = data
    }


    override fun getItem(position: Int): Fragment {
            // The !! throws if fragments is null, and position must be below getCount.
            return fragments!!.get(position)
    }

    override fun getCount(): Int {
        return fragments?.let {
            it.size
        } ?: 0
    }




}
