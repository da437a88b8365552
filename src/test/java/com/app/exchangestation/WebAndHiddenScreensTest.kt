/*
 * Robolectric tests for the web page screen and for screens no tab opens. They run against the
 * local server process that TestServer starts and check shown text, list sizes, the Intents that
 * taps start, and that late replies cause no crash. Before each test the server is started if this
 * JVM has not started it yet, and resetAppStatics is called; after each test ScreenJobs.closeAll
 * runs. A test opens or hosts a screen and taps views. It then reads the started Intent with
 * ScreenJobs.next and may open it with ScreenJobs.open. Work done on background threads is awaited
 * with TestServer.waitUntil, which keeps stepping the main looper.
 */
package com.app.exchangestation

import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.GridView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.app.exchangestation.activity.*
import com.app.exchangestation.fragment.HomeFragment
import com.app.exchangestation.fragment.HomeFragment2
import com.app.exchangestation.fragment.MainFragment
import com.app.exchangestation.fragment.MineFragment
import com.app.exchangestation.fragment.MyFragment
import com.app.exchangestation.fragment.StrategyFragment
import com.app.exchangestation.fragment.Tab2Fragment
import com.app.exchangestation.fragment.TabFragment
import com.app.exchangestation.model.User
import com.app.exchangestation.util.CacheUtil
import com.app.exchangestation.util.HttpUtil
import com.app.exchangestation.widget.AndroidInterface
import com.google.android.material.tabs.TabLayout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** The web page screen, and the screens no tab opens: HomeFragment, StrategyFragment, MineFragment, AccountActivity. */
@RunWith(RobolectricTestRunner::class)
class WebAndHiddenScreensTest {
    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * TestServer.start does nothing after its first call in this JVM, so the server and its saved
     * state carry over from test to test. That is why each test logs in with a mobile number of
     * its own.
     */
    @Before
    fun reset() { TestServer.start(); resetAppStatics() }

    @After
    fun close() = ScreenJobs.closeAll()

    /** Opens the screen a tap started and hands it back. */
    private fun <T : android.app.Activity> follow(from: android.app.Activity, screen: Class<T>): T {
        // The !! makes any Intent without a component fail here, such as the browser Intent in the
        // first test. A tap that starts a different screen fails the equality check.
        val next = ScreenJobs.next(from)
        assertEquals(screen.name, next.component!!.className)
        // The screen is opened with the very Intent the tap built, so the extras the tapping
        // screen put in reach it.
        return ScreenJobs.open(screen, next)
    }

    @Test
    fun webPageLoadsUrlTakesTitleBridgesToWealthTabAndHandsDownloadsToBrowser() {
        loginBySms("13600000518")
        // The main screen is opened before the page, so that the bridge call below has a pager to
        // move, which is then checked to be on item 1.
        val main = ScreenJobs.open(MainActivity::class.java)
        val url = "https://app.example/activity/mall.html?from=banner"
        val page = ScreenJobs.open(WebViewActivity::class.java, Intent(app, WebViewActivity::class.java).putExtra("url", url))
        val webView = page.mAgentWeb!!.webCreator.webView
        val web = shadowOf(webView)
        assertEquals(url, web.lastLoadedUrl)
        // The chrome client is called by hand because Robolectric's WebView loads nothing and
        // fires no callbacks itself.
        web.webChromeClient.onReceivedTitle(webView, "新年活动")
        assertEquals("新年活动", page.findViewById<TextView>(R.id.tvTitleText).text.toString())

        val apk = "http://api.example:8089/static/exchangestation-2.5.1.apk"
        // For an .apk download the page must start a view Intent for the same URL instead of
        // downloading it, as the two checks below show.
        web.downloadListener.onDownloadStart(apk, "agent", "attachment", "application/vnd.android.package-archive", 10)
        val browser = ScreenJobs.next(page)
        assertEquals(Intent.ACTION_VIEW, browser.action)
        assertEquals(Uri.parse(apk), browser.data)

        (web.getJavascriptInterface("android") as AndroidInterface).callApp("{}")
        ScreenJobs.pass(100)
        assertTrue(page.isFinishing)
        assertEquals(1, main.findViewById<ViewPager>(R.id.viewpager).currentItem)

        // an outside page (a product's own site) gets no bridge to the app
        val outside = ScreenJobs.open(WebViewActivity::class.java, Intent(app, WebViewActivity::class.java).putExtra("url", "https://shop.example.com/item/1"))
        // The same screen opened on a URL of another host registers no bridge at all, so the
        // lookup gives null.
        assertNull(shadowOf(outside.mAgentWeb!!.webCreator.webView).getJavascriptInterface("android"))
    }

    @Test
    fun homeFragmentTabsAndTheirMoreScreens() {
        // Each request is mapped to what serverLogged returned before the fragment was hosted, and
        // overHttps gets that value to judge only what came after.
        val asked = listOf("GET /app/home/banner", "GET /app/home/notify").associateWith { serverLogged(it) }
        val host = ScreenJobs.host(HomeFragment())
        for ((request, before) in asked) assertTrue(request, overHttps(request, before))
        val tabs = host.findViewById<TabLayout>(R.id.tabLayout)
        val pager = host.findViewById<ViewPager>(R.id.viewPager)
        // Tags of the form android:switcher:<pager id>:<position> are those FragmentPagerAdapter
        // gives its pages. Waiting for position 0 to have a view means the first tab has been
        // created.
        assertTrue(TestServer.waitUntil { host.supportFragmentManager.findFragmentByTag("android:switcher:${pager.id}:0")?.view != null })
        assertEquals(listOf("热门榜单", "低息借款", "超值信用卡", "购物优惠", "保险保障"), (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text.toString() })
        val tab = host.supportFragmentManager.findFragmentByTag("android:switcher:${pager.id}:0") as TabFragment
        val view = tab.requireView()
        // The counts 6, 3 and 2 come from the server. Each More screen opened below is checked
        // against the same count.
        assertEquals(6, view.findViewById<GridView>(R.id.productGridView).adapter.count)
        assertEquals(3, view.findViewById<RecyclerView>(R.id.popularProductRecyclerView).adapter!!.itemCount)
        assertEquals(2, view.findViewById<RecyclerView>(R.id.strategyRecyclerView).adapter!!.itemCount)

        view.findViewById<View>(R.id.tvProductMore).performClick()
        val grid = follow(host, ProductGridListActivity::class.java)
        assertEquals("产品", grid.findViewById<TextView>(R.id.tvTitleText).text.toString())
        assertEquals(6, grid.findViewById<GridView>(R.id.productGridView).adapter.count)
        ScreenJobs.pass(600)
        view.findViewById<View>(R.id.tvPopularProductMore).performClick()
        assertEquals(3, follow(host, ProductListActivity::class.java).findViewById<RecyclerView>(R.id.recyclerView).adapter!!.itemCount)
        ScreenJobs.pass(600)
        view.findViewById<View>(R.id.tvStrategyMore).performClick()
        assertEquals(2, follow(host, StrategyListActivity::class.java).findViewById<RecyclerView>(R.id.recyclerView).adapter!!.itemCount)
    }

    @Test
    fun strategyFragmentShowsSectionsWithArticles() {
        val fragment = StrategyFragment()
        val host = ScreenJobs.host(fragment)
        val tabs = host.findViewById<TabLayout>(R.id.tabLayout)
        // Tab2Fragment pages sit in the fragment's child manager, unlike HomeFragment's pages,
        // which the test above finds in the host's manager.
        assertTrue(TestServer.waitUntil { fragment.childFragmentManager.fragments.any { it is Tab2Fragment && it.view != null } })
        assertEquals(listOf("热门榜单", "低息借款", "超值信用卡"), (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text.toString() })
        // A tag ending in :0 picks the first page, which must hold two articles.
        val first = fragment.childFragmentManager.fragments.filterIsInstance<Tab2Fragment>().first { it.tag!!.endsWith(":0") }
        assertEquals(2, first.requireView().findViewById<RecyclerView>(R.id.rv).adapter!!.itemCount)
    }

    @Test
    fun mineFragmentShowsTheUserAndOpensInterestLabels() {
        val user = loginBySms("13600000519")
        // Signing in goes straight to the API, bypassing the screen. The cache therefore still
        // holds 0 points while the server holds 10, and only a reload by the screen can show the
        // new score.
        HttpUtil.getApiService().signIn(CacheUtil.getString(app, "jwt")!!).blockingFirst()   // the server now has 10 points, 1 day
        val host = ScreenJobs.host(MineFragment())
        assertEquals("0积分", host.findViewById<TextView>(R.id.tvScore).text.toString())   // from the cache first
        // The text moving from 0积分 to 10积分 proves the screen fetched the user from the server
        // after first showing the cached one.
        assertTrue(TestServer.waitUntil { host.findViewById<TextView>(R.id.tvScore).text.toString() == "10积分" })
        assertEquals("连续签到1天", host.findViewById<TextView>(R.id.tvSignDays).text.toString())
        assertEquals(user.mobile, host.findViewById<TextView>(R.id.tvUsername).text.toString())   // no name yet
        host.findViewById<View>(R.id.llInterestTag).performClick()
        assertEquals(InterestLabelActivity::class.java.name, ScreenJobs.next(host).component!!.className)
        ScreenJobs.pass(600)
        host.findViewById<View>(R.id.llPrivacyPolicy).performClick()
        // The privacy policy URL carries the stored jwt as its query parameter.
        assertEquals("https://app-host.example/protocol.html?jwt=" + CacheUtil.getString(app, "jwt"), ScreenJobs.next(host).getStringExtra("url"))
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)   // real decoding: the damaged picture can't be shrunk
    fun mineFragmentWithNoUserCachedSignsInAndUploadsAPictureThatCannotBeShrunk() {
        val mobile = "13600000521"
        loginBySms(mobile)
        CacheUtil.putObject(app, "user", User())   // the screen's own user load replaces it
        val host = ScreenJobs.host(MineFragment())
        // Waiting for the cached user to gain the mobile proves the screen's own load has finished
        // before the cache is cleared.
        assertTrue(TestServer.waitUntil { CacheUtil.getObject(app, "user", User::class.java)?.mobile == mobile })
        CacheUtil.clearStringData(app, "user")   // as after a failed user load
        // The block's failures are collected and compared with an empty list, so any crash during
        // sign-in or upload fails the test.
        assertEquals(listOf<Throwable>(), crashesDuring {
            host.findViewById<View>(R.id.tvSignIn).performClick()
            assertTrue(TestServer.waitUntil { toastText() == "+10积分" })
            ScreenJobs.pass(600)
            // All 2_200_000 bytes must come back, since the damaged picture cannot be made
            // smaller.
            assertEquals(2_200_000, uploadDamagedPicture(host, host.findViewById(R.id.ivAvatar), 2_200_000).size)
        })
    }

    @Test
    fun screensLeftBeforeTheirRepliesArriveDoNotCrash() {
        loginBySms("13600000522")
        assertEquals(listOf<Throwable>(), crashesDuring {
            // Each fragment is hosted, which starts its requests, and then removed at once, so its
            // replies can only reach a fragment that has no view.
            for (fragment in listOf(HomeFragment(), StrategyFragment(), MineFragment(), MainFragment(), MyFragment(), HomeFragment2())) {
                // commitNow removes the fragment before the loop hosts the next one.
                ScreenJobs.host(fragment).supportFragmentManager.beginTransaction().remove(fragment).commitNow()
                if (fragment is HomeFragment2) fragment.onADLoaded(mutableListOf())   // the ad SDK answers late
            }
            // The condition is never true, so this just runs the looper for the full 2000 ms while
            // the replies arrive.
            TestServer.waitUntil(2000) { false }   // the replies arrive
        })
    }

    @Test
    fun accountShowsScoreAndStreakAndOpensRecords() {
        // Only the cache is filled, and the values are checked at once with no wait, so they must
        // come from it.
        CacheUtil.putObject(app, "user", User(mobile = "13600000520", score = 30, continueSign = 3))
        val account = ScreenJobs.open(AccountActivity::class.java)
        assertEquals("30积分", account.findViewById<TextView>(R.id.tvScore).text.toString())
        assertEquals("连续签到3天", account.findViewById<TextView>(R.id.tvSignDays).text.toString())
        // The score text itself is what opens the score records.
        account.findViewById<View>(R.id.tvScore).performClick()
        assertEquals(ScoreRecordActivity::class.java.name, ScreenJobs.next(account).component!!.className)
    }
}
