/*
 * Checks MainActivity's home and wealth tabs and the five category screens against the server's
 * home data. The same data is read here from the stub file, so expected titles and counts come
 * from one source. section(i) rebuilds the two-entry JSON a category screen takes in its data
 * extra. pageItems counts what a tab page shows, whether it uses a RecyclerView or a GridView.
 * Screens are opened through ScreenJobs.open so the close hook destroys them, clicks are spaced
 * 600 ms apart, and started screens are read with ScreenJobs.next.
 */
package com.app.exchangestation

import android.content.Intent
import android.view.View
import android.widget.FrameLayout
import android.widget.GridView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONArray
import com.alibaba.fastjson.JSONObject
import com.app.exchangestation.activity.*
import com.app.exchangestation.fragment.MainFragment
import com.app.exchangestation.model.HomeData
import com.app.exchangestation.rolling.VerticalRollingTextAdapter
import com.app.exchangestation.rolling.VerticalRollingTextView
import com.app.exchangestation.util.CacheUtil
import com.google.android.material.tabs.TabLayout
import com.youth.banner.Banner
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

/** The home tab, the wealth tab and the category screens with tabs. */
@RunWith(RobolectricTestRunner::class)
class TabJobsTest {
    /**
     * Read from the stub server's data directory, relative to the working directory; each test
     * instance reads it afresh, and index i is the i-th home section.
     */
    private val home: JSONArray = JSON.parseArray(File("stubs/server/data/home.json").readText())

    private fun pass(ms: Long) = ScreenJobs.pass(ms)

    @Before
    fun reset() { TestServer.start(); resetAppStatics() }

    @After
    fun close() = ScreenJobs.closeAll()

    /** A section's data as MainFragment hands it on: a "产品" entry with its products and a "精品推荐" entry. */
    private fun section(i: Int): String {
        // Both product lists are copied unchanged from the section; only the two entry names are
        // fixed here.
        val s = home.getJSONObject(i)
        return JSON.toJSONString(listOf(JSONObject().fluentPut("homeTypeName", "产品").fluentPut("productList", s["productList"]),
            JSONObject().fluentPut("homeTypeName", "精品推荐").fluentPut("popularProductList", s["popularProductList"])))
    }

    /** Item count of the list shown on a category screen's tab page. */
    private fun pageItems(activity: AppCompatActivity, position: Int): Int {
        val pager = activity.findViewById<ViewPager>(R.id.viewPager)
        // The page fragment is found by the tag format FragmentPagerAdapter gives its pages,
        // android:switcher:<pager id>:<position>. This finds only pages that have already been
        // created.
        val page = activity.supportFragmentManager.findFragmentByTag("android:switcher:${pager.id}:$position")!!.requireView()
        val rv = page.findViewById<RecyclerView>(R.id.rv)
        // A page shows either the RecyclerView or the GridView, and whether the RecyclerView is
        // visible decides which count is read.
        return if (rv.visibility == View.VISIBLE) rv.adapter!!.itemCount else page.findViewById<GridView>(R.id.gridView).adapter.count
    }

    @Test
    fun homeTabCardLinksAndEmptyAdSlot() {
        loginBySms("13600000501")
        val jwt = CacheUtil.getString(RuntimeEnvironment.getApplication(), "jwt")
        val main = ScreenJobs.open(MainActivity::class.java)
        // 100 ms lets the home data bind before the points text and ad slot are read.
        pass(100)
        assertEquals("200,000分", main.findViewById<TextView>(R.id.tvPoint).text.toString())
        val container = main.findViewById<FrameLayout>(R.id.container)
        // The ad slot stays empty: hidden and with no child views.
        assertEquals(View.GONE, container.visibility)
        assertEquals(0, container.childCount)
        // Each entry pairs a view with the WebViewActivity url it must open, and every url carries
        // the cached jwt.
        val links = mapOf(R.id.tvHowMuchPoint to "https://app.example/flow/app/scorecard/applyIndex?jwt=$jwt",
            R.id.rl1 to "https://app.example/html/how.html?jwt=$jwt", R.id.rl2 to "https://app.example/html/what.html?jwt=$jwt")
        for ((id, url) in links) {
            // Spacing clicks 600 ms apart keeps each one outside the 500 ms fast-click window.
            pass(600)
            main.findViewById<View>(id).performClick()
            val next = ScreenJobs.next(main)
            assertEquals(WebViewActivity::class.java.name, next.component!!.className)
            assertEquals(url, next.getStringExtra("url"))
        }
    }

    @Test
    fun wealthTabSectionsHeaderProductBannerAndAds() {
        loginBySms("13600000502")
        val main = ScreenJobs.open(MainActivity::class.java)
        // single() fails unless MainActivity hosts exactly one MainFragment.
        val fragment = main.supportFragmentManager.fragments.filterIsInstance<MainFragment>().single()
        val view = fragment.requireView()
        val lists = listOf(R.id.recyclerView, R.id.lowLoanRecyclerView, R.id.valueCreditCardRecyclerView, R.id.shoppingRecyclerView)
            .map { view.findViewById<RecyclerView>(it) }
        // Waits until all four lists have adapters and the banner's first child, its ViewPager,
        // has one too.
        assertTrue(TestServer.waitUntil { lists.all { it.adapter != null } && view.findViewById<Banner>(R.id.banner).getChildAt(0).let { (it as ViewPager).adapter != null } })
        val titles = listOf(R.id.tvTitle1, R.id.tvTitle2, R.id.tvTitle3, R.id.tvTitle4, R.id.tvTitle5).map { view.findViewById<TextView>(it).text.toString() }
        // The five section titles appear in the home data's order.
        assertEquals((0 until 5).map { home.getJSONObject(it).getString("homeTypeName") }, titles)
        // hot list, credit cards and shopping show all products; loans and insurance at most four
        assertEquals(listOf(6, 4, 4, 5), lists.map { it.adapter!!.itemCount })
        assertEquals(4, view.findViewById<GridView>(R.id.insuranceProtectionGridView).adapter.count)
        // The first loan's second and third titles must appear in its row of the loan list.
        val loan = home.getJSONObject(1).getJSONArray("productList").getJSONObject(0)
        val loanRow = lists[1].findViewHolderForAdapterPosition(0)!!.itemView
        assertEquals(listOf(loan.getString("secondTitle"), loan.getString("thirdTitle")),
            listOf(R.id.tvSecondTitle, R.id.tvThirdTitle).map { loanRow.findViewById<TextView>(it).text.toString() })
        assertEquals(3, ((view.findViewById<Banner>(R.id.banner).getChildAt(0)) as ViewPager).adapter!!.count)
        // The rolling view's adapter field is private, so reflection reads it. Its first text
        // shows the mobile number already masked.
        val rolling = VerticalRollingTextView::class.java.getDeclaredField("adapter").apply { isAccessible = true }
            .get(view.findViewById(R.id.verticalRollingView)) as VerticalRollingTextAdapter<*>
        assertEquals("用户138****8000刚刚兑换了话费充值券", rolling.getText(0).toString())

        // The hot-list arrow opens HotListRecommendActivity with the section's title and its data
        // as a JSON extra.
        view.findViewById<View>(R.id.ivHotListNext).performClick()
        val header = ScreenJobs.next(main)
        assertEquals(HotListRecommendActivity::class.java.name, header.component!!.className)
        assertEquals("热门榜单", header.getStringExtra("title"))
        val passed = JSON.parseArray(header.getStringExtra("data"), HomeData::class.java)
        assertEquals(listOf("产品", "精品推荐"), passed.map { it.homeTypeName })
        // These are the hot-list section's full counts, six products and three popular ones, not a
        // capped view of them.
        assertEquals(listOf(6, 3), listOf(passed[0].productList.size, passed[1].popularProductList.size))

        // a product tap counts a visit on the server and opens the product page (innerLink 1: with the jwt)
        val before = ScreenJobs.visits("p101")
        pass(600)
        lists[0].findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        val product = ScreenJobs.next(main)
        assertEquals(WebViewActivity::class.java.name, product.component!!.className)
        assertEquals("https://app.example/product/p101.html?from=app&jwt=" + CacheUtil.getString(main, "jwt"), product.getStringExtra("url"))
        // The count rises in the server's state file only after the app's background request
        // lands, so it is polled for.
        assertTrue(TestServer.waitUntil { ScreenJobs.visits("p101") == before + 1 })
        for (request in listOf("GET /app/home/banner", "GET /app/home/notify", "GET /app/home/info", "POST /app/home/statistics"))
            assertTrue(request, overHttps(request))
    }

    @Test
    fun categoryScreensShowTheirTabsAndProducts() {
        val screens = listOf(HotListRecommendActivity::class.java, LowLoanActivity::class.java, ValueCreditCardActivity::class.java,
            ShoppingOffersActivity::class.java, InsuranceProtectionActivity::class.java)
        for ((i, screen) in screens.withIndex()) {
            val s = home.getJSONObject(i)
            // Each screen gets section(i) as its data extra and the section's name as its title.
            val intent = Intent(RuntimeEnvironment.getApplication(), screen).putExtra("data", section(i)).putExtra("title", s.getString("homeTypeName"))
            val activity = ScreenJobs.open(screen, intent)
            pass(100)
            val tabs = activity.findViewById<TabLayout>(R.id.tabLayout)
            // The screen's simple name is the failure message, naming which of the five screens
            // broke.
            assertEquals(screen.simpleName, listOf("产品", "精品推荐"), (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text.toString() })
            assertEquals(s.getString("homeTypeName"), activity.findViewById<TextView>(R.id.tvTitleText).text.toString())
            // Page 0 shows every product of the section and page 1 every popular product, whatever
            // their length.
            assertEquals(screen.simpleName, s.getJSONArray("productList").size, pageItems(activity, 0))
            assertEquals(screen.simpleName, s.getJSONArray("popularProductList").size, pageItems(activity, 1))
        }
    }

    @Test
    fun insuranceScreenDropsEmptyTabs() {
        val s = home.getJSONObject(4)
        // The insurance section is passed with an empty product list and its own popular products.
        val data = JSON.toJSONString(listOf(JSONObject().fluentPut("homeTypeName", "产品").fluentPut("productList", JSONArray()),
            JSONObject().fluentPut("homeTypeName", "精品推荐").fluentPut("popularProductList", s["popularProductList"])))
        val intent = Intent(RuntimeEnvironment.getApplication(), InsuranceProtectionActivity::class.java).putExtra("data", data).putExtra("title", "保险保障")
        val activity = ScreenJobs.open(InsuranceProtectionActivity::class.java, intent)
        pass(100)
        val tabs = activity.findViewById<TabLayout>(R.id.tabLayout)
        // The empty tab is dropped, so the popular products become tab position 0 and are found
        // under that page's tag.
        assertEquals(listOf("精品推荐"), (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text.toString() })
        assertEquals(s.getJSONArray("popularProductList").size, pageItems(activity, 0))
    }
}
