/*
 * Supplies the stand-up ViewPager with four fragment pages, one per position.
 */
package br.com.branenix.carnavalrio2018.stand_up

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter

class StandUpPagerAdapter constructor(fm: FragmentManager) : FragmentStatePagerAdapter(fm) {

    private val NUM_PAGES = 4

    override fun getCount(): Int = NUM_PAGES

    /**
     * Positions 0 to 3 map to the zero, one, two and three fragments; any other position falls
     * back to the zero page.
     */
    override fun getItem(position: Int): Fragment = when {
        position == WALKTHROUGHT_ZERO -> StandUpZeroFragment()
        position == WALKTHROUGHT_ONE -> StandUpOneFragment()
        position == WALKTHROUGHT_TWO -> StandUpTwoFragment()
        position == WALKTHROUGHT_THREE -> StandUpThreeFragment()
        else -> StandUpZeroFragment()
    }

    companion object {
        /**
         * Only WALKTHROUGHT_ZERO is visible outside the adapter.
         */
        val WALKTHROUGHT_ZERO = 0
        private var WALKTHROUGHT_ONE = 1
        private var WALKTHROUGHT_TWO = 2
        private var WALKTHROUGHT_THREE = 3
    }
}
