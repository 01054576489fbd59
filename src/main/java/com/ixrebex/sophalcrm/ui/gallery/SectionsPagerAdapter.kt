/*
 * Supplies the four calendar pages (month, week, day, list) to a ViewPager and refreshes the
 * visible one on demand. getItem builds a new fragment for each position, while getPageTitle and
 * getCount describe the tabs. success reads the pager's current position, gets that page's
 * fragment through instantiateItem, which returns the already created fragment when there is one,
 * and calls its handle_events to reload data.
 */
package com.ixrebex.sophalcrm.ui.gallery

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.viewpager.widget.ViewPager

internal val TAB_TITLES = arrayOf(
    "Mois",
    "Semaine",
    "Jour",
    "Liste"
)

/**
 * A [FragmentStatePagerAdapter] that returns a fragment corresponding to
 * one of the sections/tabs/pages.
 */
class SectionsPagerAdapter(fm: FragmentManager) : FragmentStatePagerAdapter(fm, FragmentStatePagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

    override fun getItem(position: Int): Fragment {
        // getItem is called to instantiate the fragment for the given page.
        return when(position){
            0 -> MonthFragment.newInstance(position)
            1 -> WeekFragment.newInstance(position)
            // Index 2 must stay the day page, because MonthFragment's day click switches to page 2
            // and casts that fragment to DayFragment.
            2 -> DayFragment.newInstance(position, false)
            3 -> ListFragment.newInstance(position)
            else -> MonthFragment.newInstance(position)
        }
    }

    override fun getPageTitle(position: Int): CharSequence? {
        // A position outside 0 to 3 throws here.
        return TAB_TITLES[position]
    }

    override fun getCount(): Int {
        // Show 4 total pages.
        return 4
    }

    fun success(viewPager: ViewPager){
        val pos = viewPager.currentItem

        when(pos){
            0 -> {val fragWithData = this.instantiateItem(viewPager, pos) as MonthFragment
                fragWithData.handle_events()}
            1 -> {val fragWithData = this.instantiateItem(viewPager, pos) as WeekFragment
                fragWithData.handle_events()}
            2 -> {val fragWithData = this.instantiateItem(viewPager, pos) as DayFragment
                fragWithData.handle_events()}
            // The list page is fetched but not reloaded.
            3 -> {
                this.instantiateItem(viewPager, pos) as ListFragment
                }
            else -> {}
        }
    }

}
