/*
 * Serves one HotListRecommendFragment per HomeData entry as ViewPager pages, with each page titled
 * by homeTypeName. instantiateItem records each page's tag and shows its fragment. updateFragment
 * is the refresh path: it removes all recorded fragments, executes that removal immediately,
 * clears the tags and notifies. Because getItemPosition returns POSITION_NONE, every page is then
 * rebuilt through getItem from data.
 */
package com.app.exchangestation.adapter

import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter

import com.app.exchangestation.fragment.HotListRecommendFragment
import com.app.exchangestation.model.HomeData

// 分頁
class ValueCreditCardAdapter(var fm: FragmentManager, var data : List<HomeData>) : FragmentPagerAdapter(fm) {

    private val tagList = ArrayList<String>()

    override fun getItem(position: Int): Fragment {
        return HotListRecommendFragment.newInstance(data[position])
    }

    override fun getCount(): Int {
        return data.size
    }

    override fun getPageTitle(position: Int): CharSequence {
        return data[position].homeTypeName
    }

    private fun makeFragmentName(viewId: Int, id: Long): String {
        return "android:switcher:$viewId:$id"
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        // A tag is recorded each time a page is instantiated, including a page that comes back
        // after being destroyed.
        tagList.add(makeFragmentName(container.id, getItemId(position)))
        val obj = super.instantiateItem(container, position)

        if(obj is Fragment){
            fm.beginTransaction().show(obj).commit()
        }

        return obj
    }

    fun updateFragment() {
        if (tagList.isNotEmpty()) {
            val ft = fm.beginTransaction()
            tagList.forEach {
                // Every recorded tag must still resolve to a fragment, or the !! throws.
                val fragment = fm.findFragmentByTag(it)!!
                ft.remove(fragment)
            }
            ft.commit()
            fm.executePendingTransactions()
            tagList.clear()
        }
        notifyDataSetChanged()
    }

    override fun getItemId(position: Int): Long {
        // Uses the position as the stable id, so tags depend only on the container id and the page
        // index.
        return position.toLong()
    }

    override fun getItemPosition(`object`: Any): Int {
        return POSITION_NONE
    }

}
