/*
 * Serves a fixed list of fragments to a ViewPager, one page per element; only the page on screen
 * is resumed, the others stay started.
 */
package adapter

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter

/** Pages of fixed fragments, in the list's order. */
class MainPagerAdapter(fragmentManager: FragmentManager, private val fragments: List<Fragment>) :
    FragmentPagerAdapter(fragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

    override fun getCount() = fragments.size

    override fun getItem(position: Int) = fragments[position]

    fun getFragment(position: Int) = getItem(position)
}
