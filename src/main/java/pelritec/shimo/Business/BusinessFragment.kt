/*
 * Hosts three member-list pages (business members, external collaborators, disabled members) in a
 * ViewPager and keeps a segmented radio group in step with it. Checking a radio button moves the
 * pager through onCheckedChanged, and swiping the pager checks the matching button through
 * onPageSelected. Both directions use the TAB_ constants as page indices, so the button order
 * inside the segmented group must match them. Each page reports its loaded list size through
 * MemberCountListener, and that count rewrites its button label. The view is inflated once and
 * cached in contentView, and later onCreateView calls only reload every list.
 */
package pelritec.shimo.Business

import android.os.Bundle
import android.support.v4.view.ViewPager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RadioButton
import android.widget.RadioGroup
import pelritec.shimo.Core.hash.Logger
import pelritec.shimo.shimowendang.BaseFragment
import pelritec.shimo.shimowendang.R
import info.hoang8f.android.segmented.SegmentedGroup

/**
 * 团队成员列表
 * 列表:【企业成员】【外部协作者】【已禁用】
 */

class BusinessFragment: BaseFragment(), ViewPager.OnPageChangeListener, RadioGroup.OnCheckedChangeListener, MemberCountListener {



    /**
     * These values serve three roles: page positions in fragments and the pager, child indices in
     * the segmented group, and page types passed to MemberFragment.
     */
    companion object {
        const val TAB_BUSINESS = 0
        const val TAB_EXTERNAL = 1
        const val TAB_DISABLE = 2
        val tag = "business.fragment"
    }

    /**
     * The pages are created with this fragment instance, not with its view, so a rebuilt view
     * reuses the same three pages.
     */
    private var businessFragment: MemberFragment = MemberFragment.newInstance(TAB_BUSINESS)
    private var externalFragment: MemberFragment = MemberFragment.newInstance(TAB_EXTERNAL)
    private var disableFragment: MemberFragment = MemberFragment.newInstance(TAB_DISABLE)
    private var fragments: ArrayList<MemberFragment> = ArrayList()

    private var segmentedGroup: SegmentedGroup? = null
    private var businessButton: RadioButton? = null
    private var externalButton: RadioButton? = null
    private var disableButton: RadioButton? = null

    private var pagerAdapter: MemberPagerAdapter? = null
    private var viewPager: ViewPager? = null
    /**
     * Holds the visible page, taken first from the intent extra "tab" and then updated in
     * onPageSelected.
     */
    private var currentTab: Int = 0

    // Mark: - fragment delegate
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {

        if (contentView == null) {

            contentView = inflater.inflate(R.layout.fragment_business, null, false)

            // The casts throw if the layout lacks these views.
            viewPager =  contentView?.findViewById(R.id.business_fragment_viewPager) as ViewPager
            segmentedGroup = contentView?.findViewById(R.id.business_fragment_segmented) as SegmentedGroup
            businessButton = contentView?.findViewById<RadioButton>(R.id.member_button_business)
            externalButton = contentView?.findViewById<RadioButton>(R.id.member_button_external)
            disableButton = contentView?.findViewById<RadioButton>(R.id.member_button_disable)

            fragments = ArrayList()
            // Listeners are set before the adapter is built, so counts from each page's first load
            // reach the tab labels.
            businessFragment.listener = this
            externalFragment.listener = this
            disableFragment.listener = this
            // add(index, element) on an empty list works only in the order 0, 1, 2. Adding at
            // index 1 first would throw IndexOutOfBoundsException.
            fragments.add(TAB_BUSINESS, businessFragment)
            fragments.add(TAB_EXTERNAL, externalFragment)
            fragments.add(TAB_DISABLE, disableFragment)
            // The pages are managed by the activity's support FragmentManager.
            pagerAdapter = MemberPagerAdapter(activity.supportFragmentManager, fragments)
            // A limit of 3 is more than the two neighbours a three-page pager can have, so no page
            // view is destroyed while swiping.
            viewPager?.offscreenPageLimit = 3

            viewPager?.adapter = pagerAdapter
            viewPager?.addOnPageChangeListener(this)

            // The listener is registered before the button is checked, so the check runs
            // onCheckedChanged and moves the pager.
            segmentedGroup?.setOnCheckedChangeListener(this)
            (segmentedGroup?.getChildAt(currentTab) as RadioButton).isChecked = true
            // Without the extra the value defaults to 0. When the new item differs from the
            // current one, setting currentItem fires onPageSelected, which checks the matching
            // button.
            currentTab = activity.intent.getIntExtra("tab", 0)
            viewPager?.currentItem = currentTab


        } else {

            // view already created: reload every list
            fragments.forEachIndexed{index: Int, element: MemberFragment -> element.loadMembers()}



        }


        // Every call returns the same cached view instance.
        return contentView

    }

    // Mark: - Pager delegate
    override fun onPageScrollStateChanged(state: Int) {
        Logger.info(BusinessFragment.tag, "onPageScrollStateChanged:" + state)
    }

    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
    }

    /**
     * Checking the button runs onCheckedChanged, which sets the pager to this same position. The
     * pager is already there, so this does not select the page again.
     */
    override fun onPageSelected(position: Int) {
        (segmentedGroup?.getChildAt(position) as RadioButton).isChecked = true
        currentTab = position

        Logger.info(BusinessFragment.tag, "onPageSelected:" + position)
    }

    // Mark: - reload all lists when the flag is false
    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        // Walks indices 0 through 2 inclusive, one per page.
        super.setUserVisibleHint(isVisibleToUser)
        if (!isVisibleToUser) {
            for (i in 0 .. 2) {
                // Before the first onCreateView, pagerAdapter is null, so nothing is reloaded.
                pagerAdapter?.fragments?.let {
                    it.get(i)?.loadMembers() }
            }
        }
    }

    // Mark: - MemberCount delegate
    override fun onBusinessCount(count: Int) {
        // Counts come from each page's load callback:
        // each one labels one tab with its list size.
        businessButton?.text = "企业成员(" + count + ")"
    }

    override fun onExternalCount(count: Int) {
        // Same pattern as onBusinessCount: a count of 4 gives the label text followed by "(4)".
        externalButton?.text = "外部协作者(" + count + ")"
    }

    override fun onDisabledCount(count: Int) {
        disableButton?.text = "已禁用成员(" + count + ")"
    }

    // Mark: - segmentedGroup delegate
    override fun onCheckedChanged(group: RadioGroup?, checkedId: Int) {
        // A checkedId that matches none of the buttons, such as -1 after clearCheck, leaves the
        // pager where it is.
        when (checkedId) {
            R.id.member_button_business -> viewPager?.currentItem = TAB_BUSINESS
            R.id.member_button_external -> viewPager?.currentItem = TAB_EXTERNAL
            R.id.member_button_disable -> viewPager?.currentItem = TAB_DISABLE
        }
    }

}
