/*
 * Links a BottomNavigationView and a ViewPager through a fluent Builder. The setter calls only
 * record tabs, pages and options. build() then fills the menu, installs the pager adapter and
 * wires two listeners. A tab tap moves the pager to that tab's position, and a page change checks
 * the menu item at the same position, so tab i and page i must be added in the same order.
 * setSelectedItem does nothing until build() has run, so build() comes after every other setter.
 */
package com.hzy.navigation

import android.content.res.ColorStateList
import android.graphics.drawable.StateListDrawable
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.bottomnavigation.LabelVisibilityMode

/**
 * Joins a BottomNavigationView and a ViewPager: one tab per page, in the order added, kept in
 * step both ways.
 *
 * ```
 * val builder = BottomNavigationBar.Companion.Builder()
 *     .with(activity).bottomNavigationView(bottomNavigationView).viewpager(viewPager)
 *     .addMenuItem(R.id.home, "首页", R.mipmap.home_checked, R.mipmap.home_unchecked)
 *     .addFragment(HomeFragment())
 *     .build()
 * builder.setSelectedItem(0)
 * ```
 */
class BottomNavigationBar {

    companion object {

        class Builder {
            /**
             * One tab as recorded by addMenuItem; it becomes a menu item only when build() runs.
             */
            private class MenuItemInfo(
                val id: Int,
                val title: String,
                val checkedIcon: Int,
                val uncheckedIcon: Int
            )

            private var activity: FragmentActivity? = null
            private var bottomNavigationView: BottomNavigationView? = null
            private var viewPager: ViewPager? = null
            /**
             * menuItems and fragments are paired by position only, and their counts may differ;
             * the selection listener in build() refuses a tab that has no page at its position.
             */
            private val menuItems = ArrayList<MenuItemInfo>()
            private val fragments = ArrayList<Fragment>()
            /**
             * When true, tab-driven page changes pass smoothScroll = false to setCurrentItem.
             */
            private var notCanScroll = false
            /**
             * Null leaves the view's own text colours; build() applies the two colours only when
             * both are set.
             */
            private var checkedTextColor: Int? = null
            private var uncheckedTextColor: Int? = null
            /**
             * -1 means unset: build() passes only values above 0 to the ViewPager, which otherwise
             * keeps its own default.
             */
            private var offScreenPageLimit = -1
            /**
             * Set near the end of build(); setSelectedItem ignores every call until then.
             */
            private var built = false

            fun with(activity: FragmentActivity): Builder {
                this.activity = activity
                return this
            }

            fun bottomNavigationView(bottomNavigationView: BottomNavigationView): Builder {
                this.bottomNavigationView = bottomNavigationView
                return this
            }

            fun viewpager(viewPager: ViewPager): Builder {
                this.viewPager = viewPager
                return this
            }

            /** A tab; [checkedIcon] / [uncheckedIcon] are drawable ids for the two states. */
            fun addMenuItem(id: Int, title: String, checkedIcon: Int, uncheckedIcon: Int): Builder {
                menuItems.add(MenuItemInfo(id, title, checkedIcon, uncheckedIcon))
                return this
            }

            /**
             * true: a tab tap changes the page without the sliding animation. (Stopping swipes is
             * the ViewPager's part, e.g. one that ignores touches.)
             */
            fun notCanScroll(notCanScroll: Boolean): Builder {
                this.notCanScroll = notCanScroll
                return this
            }

            /** Tab text colours (colour values, not ids) of the checked and other tabs. */
            fun setMenuItemTextColor(checkedColor: Int, uncheckedColor: Int): Builder {
                checkedTextColor = checkedColor
                uncheckedTextColor = uncheckedColor
                return this
            }

            /** The page of the tab with the same position. */
            fun addFragment(fragment: Fragment): Builder {
                fragments.add(fragment)
                return this
            }

            fun offScreenPageLimit(limit: Int): Builder {
                offScreenPageLimit = limit
                return this
            }

            fun build(): Builder {
                // All three views are checked before anything is changed, so a build that throws
                // leaves the views untouched.
                val activity = this.activity ?: throw IllegalStateException("with(activity) is required")
                val navigationView = bottomNavigationView
                    ?: throw IllegalStateException("bottomNavigationView(view) is required")
                val pager = viewPager ?: throw IllegalStateException("viewpager(viewPager) is required")

                val menu = navigationView.menu
                // Removes any items already in the menu, so it holds exactly the added tabs.
                menu.clear()
                for ((index, info) in menuItems.withIndex()) {
                    val icon = StateListDrawable()
                    // Order matters: StateListDrawable uses the first state set that matches, and
                    // the empty set matches every state, so the checked icon must be added before
                    // it; a drawable id that resolves to null just leaves that state out.
                    ContextCompat.getDrawable(activity, info.checkedIcon)?.let {
                        icon.addState(intArrayOf(android.R.attr.state_checked), it)
                    }
                    ContextCompat.getDrawable(activity, info.uncheckedIcon)?.let {
                        icon.addState(intArrayOf(), it)
                    }
                    // order = index keeps menu.getItem(index) equal to the index-th added tab,
                    // which checkMenuItem relies on.
                    menu.add(0, info.id, index, info.title).icon = icon
                }
                // The icons carry their own colours.
                navigationView.itemIconTintList = null
                val checked = checkedTextColor
                val unchecked = uncheckedTextColor
                if (checked != null && unchecked != null) {
                    // Same first-match rule as the icons: the checked colour must come before the
                    // catch-all empty state.
                    navigationView.itemTextColor = ColorStateList(
                        arrayOf(intArrayOf(android.R.attr.state_checked), intArrayOf()),
                        intArrayOf(checked, unchecked)
                    )
                }
                // Labels stay visible on every tab, not only on the checked one.
                navigationView.labelVisibilityMode = LabelVisibilityMode.LABEL_VISIBILITY_LABELED

                // The pages learn they are shown through setUserVisibleHint (MyFragment reloads then)
                pager.adapter = object : FragmentPagerAdapter(
                    activity.supportFragmentManager,
                    FragmentPagerAdapter.BEHAVIOR_SET_USER_VISIBLE_HINT
                ) {
                    // Hands out the given instances by position; FragmentPagerAdapter calls
                    // getItem only for pages the FragmentManager does not already hold.
                    override fun getItem(position: Int): Fragment = fragments[position]

                    override fun getCount(): Int = fragments.size
                }
                if (offScreenPageLimit > 0) {
                    pager.offscreenPageLimit = offScreenPageLimit
                }

                // Maps the tapped id back to a position. An unknown id gives -1, and a tab past
                // the last page gives an index outside fragments; both return false, so that tab
                // is not checked. Example: with three tabs and two pages, tapping the third gives
                // index 2, which is not in 0 until 2, so the result is false.
                navigationView.setOnNavigationItemSelectedListener { item ->
                    val index = menuItems.indexOfFirst { it.id == item.itemId }
                    if (index in 0 until fragments.size) {
                        // Skipped when the pager is already on that page, so no page change is
                        // started.
                        if (pager.currentItem != index) pager.setCurrentItem(index, !notCanScroll)
                        true
                    } else {
                        false
                    }
                }
                // Keeps the checked tab in step when the page changes by swipe or by code.
                pager.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
                    override fun onPageSelected(position: Int) {
                        checkMenuItem(position)
                    }
                })
                built = true
                // Checks the tab of the page the pager already shows (0 on a new pager).
                checkMenuItem(pager.currentItem)
                return this
            }

            /** Shows page [index] and checks its tab (after build()). */
            fun setSelectedItem(index: Int): Builder {
                val pager = viewPager ?: return this
                if (!built || index < 0 || index >= fragments.size) return this
                // setCurrentItem to the page already shown fires no onPageSelected, so the tab is
                // checked directly on the next line.
                if (pager.currentItem != index) pager.setCurrentItem(index, !notCanScroll)
                checkMenuItem(index)
                return this
            }

            /**
             * Menu position equals page position because items were added with order = index; when
             * there are more pages than tabs, an index with no tab does nothing.
             */
            private fun checkMenuItem(index: Int) {
                val menu = bottomNavigationView?.menu ?: return
                if (index in 0 until menu.size()) {
                    val item = menu.getItem(index)
                    if (!item.isChecked) item.isChecked = true
                }
            }
        }
    }
}
