/*
 * Pages one LowLoanFragment per HomeData entry, titled with its homeTypeName, and lets the pages
 * be rebuilt from new data. instantiateItem records the tag of each page's fragment.
 * updateFragment removes those fragments and then calls notifyDataSetChanged. Because
 * getItemPosition answers POSITION_NONE, the pager drops and re-creates every page, so getItem
 * runs again.
 */
package com.app.exchangestation.adapter

import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.PagerAdapter

import com.app.exchangestation.fragment.LowLoanFragment
import com.app.exchangestation.model.HomeData

class LowLoanAdapter(
        var fm: FragmentManager,
        var data: List<HomeData>
) : FragmentPagerAdapter(fm) {

    /**
     * 标志集合
     */
    private val tagList: MutableList<String> = ArrayList()


    override fun getItem(position: Int): Fragment = LowLoanFragment.newInstance(data[position])

    override fun getCount(): Int = data.size

    override fun getPageTitle(position: Int): CharSequence? {
        return data[position].homeTypeName
    }

    // 制作fragment的tag
    private fun makeFragmentName(viewId: Int, id: Long): String {
        // This is the tag format FragmentPagerAdapter gives its fragments, so findFragmentByTag in
        // updateFragment finds them; with getItemId returning the position, page 2 in a pager
        // whose id is 7 gets the tag android:switcher:7:2.
        return "android:switcher:$viewId:$id"
    }

    // 把生成的tag放在集合中,方便ViewPager刷新
    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        tagList.add(makeFragmentName(container.id, getItemId(position)))
        val fragment = super.instantiateItem(container, position)
        //这里的if判断里的代码需要添加,才可以缓存
        if (fragment is Fragment) {
            fm.beginTransaction().show(fragment).commit()
        }
        return fragment
    }

    /**
     * 设置刷新
     */
    fun updateFragment() {
        //这里是删除之前的fragment
        if (tagList.isNotEmpty()) {
            //这里开启一个事务
            val transaction = fm.beginTransaction()
            //遍历集合
            for (s in tagList) {
                //查找具有给定标记的已知片段
                val fragment = fm.findFragmentByTag(s)
                //这里删除fragment
                transaction.remove(fragment!!)
            }
            //提交修改
            transaction.commit()
            //立即执行挂起的事务
            fm.executePendingTransactions()
            //这里将集合清空
            tagList.clear()
        }
        //刷新界面
        notifyDataSetChanged()
    }

    override fun getItemId(position: Int): Long {
        return position.toLong() // 根据不同的index 获取不同的fragment
    }

    // 作用 重写 getItemPosition 方法，就会在每次执行 notifyDataSetChanged() 方法的时候，重新加载（执行getItem方法），而不会保存原有的instance。
    override fun getItemPosition(`object`: Any): Int {
        return PagerAdapter.POSITION_NONE
    }

}
