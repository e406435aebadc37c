package pelritec.shimo.Share

import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.t

class ShareFragmentAdapter(fm: FragmentManager, data: ArrayList<Fragment>) : t(fm) {
    /**
     * The list is stored as given, not copied, so later changes by the caller show up here.
     */
    private val fragments: ArrayList<Fragment>? = data

    // fragment shown at the given page
    override fun a(position: Int): Fragment {
        return fragments!![position]
    }

    // number of pages
    override fun b(): Int {
        return fragments?.size ?: 0
    }
}
