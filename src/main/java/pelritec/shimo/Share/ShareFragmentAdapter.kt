/*
 * Pages through the fragment list given at construction, one page per entry, indexed by position.
 */
package pelritec.shimo.Share

import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentPagerAdapter

class ShareFragmentAdapter(fm: FragmentManager, data: ArrayList<Fragment>) : FragmentPagerAdapter(fm) {
    private val fragments: ArrayList<Fragment>? = data

    // fragment shown at the given page
    override fun getItem(position: Int): Fragment {
        // Throws for a position outside the list.
        return fragments!![position]
    }

    // number of pages
    override fun getCount(): Int {
        return fragments?.size ?: 0
    }
}
