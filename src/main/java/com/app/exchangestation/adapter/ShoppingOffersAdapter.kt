/*
 * Supplies one ShoppingOffersFragment per HomeData entry to a ViewPager, titling each page with
 * its homeTypeName. instantiateItem records the fragment tag that FragmentPagerAdapter uses for
 * each page. updateFragment removes those fragments so that, with getItemPosition always returning
 * POSITION_NONE, the pager rebuilds every page from the current data.
 */
package com.app.exchangestation.adapter

import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.PagerAdapter
import com.app.exchangestation.fragment.ShoppingOffersFragment
import com.app.exchangestation.model.HomeData

class ShoppingOffersAdapter(var fm: FragmentManager, var data: List<HomeData>) : FragmentPagerAdapter(fm) {

    private val tagList: MutableList<String> = ArrayList()

    override fun getItem(position: Int): Fragment = ShoppingOffersFragment.newInstance(data[position])

    override fun getCount() = data.size

    override fun getPageTitle(position: Int): CharSequence? = data[position].homeTypeName

    /**
     * Same "android:switcher:viewId:id" form FragmentPagerAdapter gives its fragments, so
     * findFragmentByTag can locate them later.
     */
    private fun makeFragmentName(viewId: Int, id: Long) = "android:switcher:" + viewId + ":" + id

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val tag = makeFragmentName(container.id, getItemId(position))
        tagList.add(tag)
        val fragment = super.instantiateItem(container, position)
        if (fragment is Fragment) {
            fm.beginTransaction().show(fragment).commit()
        }
        return fragment
    }

    fun updateFragment() {
        if (tagList.isNotEmpty()) {
            val ft = fm.beginTransaction()
            for (tag in tagList) {
                val f = fm.findFragmentByTag(tag)
                ft.remove(f!!)
            }
            ft.commit()
            // Runs the removal now so the old fragments are gone before notifyDataSetChanged asks
            // for new ones.
            fm.executePendingTransactions()
            tagList.clear()
        }
        notifyDataSetChanged()
    }

    override fun getItemId(position: Int) = position.toLong()

    /**
     * Marks every page as changed, so notifyDataSetChanged destroys and re-creates all of them
     * rather than keeping cached fragments.
     */
    override fun getItemPosition(`object`: Any) = PagerAdapter.POSITION_NONE
}
