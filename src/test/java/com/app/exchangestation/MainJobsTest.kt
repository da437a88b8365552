/*
 * Drives MainActivity and the screens its Mine tab opens under Robolectric against the test
 * server. Each test logs in through a shared helper and builds the activity through its whole
 * lifecycle. It then checks tabs, cached values, EventBus reactions, back-press handling, the Mine
 * tab's links, avatar uploads, the sign centre and the record lists. setUp starts the server and
 * calls resetAppStatics, and tearDown calls resetAppStatics again, so a cached jwt or user from
 * one test never reaches the next. Work that runs off the main thread is awaited by polling with
 * TestServer.waitUntil. Timed or posted work on the main thread is moved forward with
 * ScreenJobs.pass.
 */
package com.app.exchangestation

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.app.exchangestation.activity.AboutUsActivity
import com.app.exchangestation.activity.FeedbackActivity
import com.app.exchangestation.activity.MainActivity
import com.app.exchangestation.activity.NoticeMessageActivity
import com.app.exchangestation.activity.ScoreRecordActivity
import com.app.exchangestation.activity.SettingActivity
import com.app.exchangestation.activity.SignCenterActivity
import com.app.exchangestation.activity.WebViewActivity
import com.app.exchangestation.eventbus.MessageEvent
import com.app.exchangestation.fragment.MyFragment
import com.app.exchangestation.fragment.PointsMallFragment
import com.app.exchangestation.model.Splash
import com.app.exchangestation.model.User
import com.app.exchangestation.util.CacheUtil
import com.app.exchangestation.util.HttpUtil
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.greenrobot.eventbus.EventBus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import java.io.File

/** The main screen, its points mall and Mine tabs, and the screens the Mine tab opens. */
@RunWith(RobolectricTestRunner::class)
class MainJobsTest {

    @Before
    fun setUp() {
        TestServer.start()
        resetAppStatics()
    }

    /**
     * Runs after a failing test as well, so a test that stops midway still leaves the statics
     * reset for the next one.
     */
    @After
    fun tearDown() = resetAppStatics()

    /**
     * setup() runs create, start, resume and visible in one call, so the fragments exist and the
     * first requests have been issued when it returns. The controller isn't kept, so these
     * activities are never destroyed by the test itself.
     */
    private fun main() = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    private fun MainActivity.tabs() = findViewById<BottomNavigationView>(R.id.bottom_navigation)

    /**
     * Reads the bottom bar's menu titles in menu order, so a test can compare the whole tab set:
     * four titles with the wealth tab, three without it.
     */
    private fun MainActivity.tabTitles() = tabs().menu.let { m -> (0 until m.size()).map { m.getItem(it).title.toString() } }

    /**
     * single() throws when the fragment manager holds zero fragments of type T, or more than one,
     * so a test fails at once instead of checking the wrong page.
     */
    private inline fun <reified T> MainActivity.fragment() = supportFragmentManager.fragments.filterIsInstance<T>().single()


    /**
     * The !! turns a missing token into an immediate failure; every test that calls this logs in
     * first.
     */
    private fun jwt() = CacheUtil.getString(app, "jwt")!!

    @Test
    fun mainScreenTabsCachesAndEvents() {
        loginByPwd()
        val main = main()
        assertEquals(listOf("首页", "财富", "积分商城", "我的"), main.tabTitles())
        // The splash data and loadPageFrom arrive from background requests, so the test polls
        // until both are cached, loadPageFrom with the value 10.
        assertTrue(TestServer.waitUntil { CacheUtil.getString(app, "splash") != null && CacheUtil.getInt(app, "loadPageFrom") == 10 })
        // Each start-up request is named by method and path; the same string is the failure
        // message, so a failure names the request sent without HTTPS.
        for (request in listOf("GET /app/sys/updateCheck", "GET /app/sys/popUp", "GET /app/sys/settingInfo", "GET /app/sys/loadPage"))
            assertTrue(request, overHttps(request))
        // Reading the cached splash back as a Splash object also checks that the stored JSON maps
        // onto the model.
        assertEquals("http://api.example:8089/static/splash.png", CacheUtil.getObject(app, "splash", Splash::class.java)!!.imgSrc)

        val pager = main.findViewById<ViewPager>(R.id.viewpager)
        // The asserts follow with no wait, so the subscriber runs before post returns. In this
        // test event 6 moves the pager to position 2 and the bottom bar to the points mall item,
        // keeping pager and menu in step.
        EventBus.getDefault().post(MessageEvent(6, null))
        assertEquals(2, pager.currentItem)
        assertEquals(R.id.points_mall_id, main.tabs().selectedItemId)
        EventBus.getDefault().post(MessageEvent(4, null))
        assertEquals(1, pager.currentItem)
        EventBus.getDefault().post(MessageEvent(7, null))
        assertTrue(main.isFinishing)
    }

    @Test
    fun withoutWealthThreeTabsAndBackTwiceExits() {
        // loginByPwd returns the logged-in User. A copy with showWealth = 0 overwrites the cached
        // user before main() builds the screen, so the tab set follows it.
        CacheUtil.putObject(app, "user", loginByPwd().copy(showWealth = 0))
        val main = main()
        assertEquals(listOf("首页", "积分商城", "我的"), main.tabTitles())
        main.onBackPressed()
        assertEquals("再按一次退出程序", toastText())
        assertFalse(main.isFinishing)
        main.onBackPressed()
        assertTrue(main.isFinishing)
    }

    @Test
    fun pointsMallBackGoesBackInThePageThenExits() {
        loginByPwd()
        val main = main()
        main.tabs().selectedItemId = R.id.points_mall_id
        // 100 ms of looper time lets the mall fragment issue its page load before its WebView is
        // read.
        ScreenJobs.pass(100)
        val web = main.fragment<PointsMallFragment>().mAgentWeb!!.webCreator.webView
        // The mall page is loaded with the cached jwt as its jwt query parameter.
        assertEquals("https://pointsmall.example/flow/app/score/shop/index?jwt=" + jwt(), shadowOf(web).lastLoadedUrl)
        // Two history entries give the page a step to go back to when back is pressed on the mall
        // tab.
        shadowOf(web).pushEntryToHistory(shadowOf(web).lastLoadedUrl)
        shadowOf(web).pushEntryToHistory("https://pointsmall.example/goods/1")   // the user opened a product
        main.tabs().selectedItemId = R.id.wealth_id
        main.onBackPressed()   // the wealth tab's back leaves the mall page alone
        assertEquals(0, shadowOf(web).goBackInvocations)
        assertEquals("再按一次退出程序", toastText())
        // 2100 ms passes so the earlier back press no longer counts toward the two-press exit;
        // otherwise the next exit check would start half done.
        ScreenJobs.pass(2100)
        // Clearing the toast record lets the null check below show that going back inside the page
        // shows no toast.
        ShadowToast.reset()
        main.tabs().selectedItemId = R.id.points_mall_id
        // On the mall tab, back first goes back inside the page: one goBack call and no exit
        // toast.
        main.onBackPressed()
        assertEquals(1, shadowOf(web).goBackInvocations)
        assertEquals(null, ShadowToast.getLatestToast())
        // The next back press shows the exit toast, and the one after it finishes the activity.
        main.onBackPressed()
        assertEquals("再按一次退出程序", toastText())
        main.onBackPressed()
        assertTrue(main.isFinishing)
    }

    @Test
    fun mineTabShowsTheServersUserAndOpensItsScreens() {
        val user = loginBySms("13711000011")
        // Signing in directly through the API before the screen opens gives the user points, so
        // the Mine tab has a score to show.
        HttpUtil.getApiService().signIn(jwt()).blockingFirst()
        val main = main()
        main.tabs().selectedItemId = R.id.mine_id
        val mine = main.fragment<MyFragment>().requireView()
        // The score is filled in by a background user load, so the test polls for the text. The 10
        // points come from the one sign-in above.
        assertTrue(TestServer.waitUntil { mine.findViewById<TextView>(R.id.tvScore).text == "当前10积分>>" })
        assertEquals(user.mobile, mine.findViewById<TextView>(R.id.tvUsername).text)
        // Each pair holds a view id and the activity its click must start. nextStartedActivity
        // removes the intent it returns, so each check sees only the click just before it.
        for ((id, screen) in listOf(R.id.llScoreDetail to ScoreRecordActivity::class.java, R.id.tvFaq to NoticeMessageActivity::class.java,
                R.id.tvFeedback to FeedbackActivity::class.java, R.id.tvAboutUs to AboutUsActivity::class.java,
                R.id.ivTitleRight to SettingActivity::class.java, R.id.tvSignIn to SignCenterActivity::class.java)) {
            // Clicks are kept 600 ms apart, outside the 500 ms fast-click window checked in
            // RulesTest.
            ScreenJobs.pass(600)
            mine.findViewById<View>(id).performClick()
            assertEquals(screen.name, shadowOf(app).nextStartedActivity?.component?.className)
        }
        ScreenJobs.pass(600)
        mine.findViewById<View>(R.id.tvService).performClick()
        // The service entry starts an intent whose data is a tel: address built from the
        // service_tel_num string.
        assertEquals("tel:" + app.getString(R.string.service_tel_num), shadowOf(app).nextStartedActivity?.dataString)
        ScreenJobs.pass(600)
        mine.findViewById<View>(R.id.tvCompanyWechat).performClick()
        // This entry copies the company_wechat_number string to the clipboard rather than starting
        // a screen.
        val clipboard = app.getSystemService(android.content.ClipboardManager::class.java)
        assertEquals(app.getString(R.string.company_wechat_number), clipboard.primaryClip!!.getItemAt(0).text)
    }

    @Test
    fun avatarUploadReachesTheServer() {
        loginBySms("13711000012")
        // The result must keep its .png ending, unlike the over-one-megabyte case below, which is
        // stored as .jpg.
        val cached = uploadAvatar(File("stubs/server/static/popup.png"))
        assertTrue(cached, cached.startsWith("http://api.example:8089/files/") && cached.endsWith(".png"))
        // The server is asked directly with the same jwt, so the check doesn't depend on what the
        // app cached.
        assertTrue(HttpUtil.getApiService().loadUserInfomation(jwt()).blockingFirst().string().contains(cached))
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)   // real decoding and JPEG encoding, as on a phone
    fun anAvatarOverOneMegabyteIsShrunkBeforeTheUpload() {
        loginBySms("13711000015")
        // The fixed seed gives the same pixels on every run. Random opaque pixels barely compress,
        // so the 1600x1600 PNG exceeds 1 shl 20 = 1,048,576 bytes.
        val noise = java.util.Random(1)
        val photo = Bitmap.createBitmap(IntArray(1600 * 1600) { noise.nextInt() or (0xff shl 24) }, 1600, 1600, Bitmap.Config.ARGB_8888)
        val big = File(app.cacheDir, "big.png").apply { outputStream().use { photo.compress(Bitmap.CompressFormat.PNG, 100, it) } }
        assertTrue(big.length() > 1 shl 20)
        assertNotNull("the app can't decode it (a failed shrink repeats forever)", BitmapFactory.decodeFile(big.path))
        val cached = uploadAvatar(big)
        // The shrunk upload is stored as JPEG, and fetching the cached address shows the stored
        // bytes fit within 1 MiB.
        assertTrue(cached, cached.endsWith(".jpg"))
        assertTrue(java.net.URL(cached).readBytes().size <= 1 shl 20)
    }

    /** Picks the picture from the Mine tab's avatar; the avatar address the app cached. */
    private fun uploadAvatar(picture: File): String {
        val main = main()
        // pickAvatar feeds the file in as the picture chosen from the Mine tab's ivAvatar view.
        pickAvatar(main, main.fragment<MyFragment>().requireView().findViewById(R.id.ivAvatar), picture)
        // headImgSrc appears in the cached user only once the background upload has finished, so
        // the cache is polled.
        assertTrue(TestServer.waitUntil { CacheUtil.getObject(app, "user", User::class.java)?.headImgSrc != null })
        return CacheUtil.getObject(app, "user", User::class.java)!!.headImgSrc!!
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)   // real decoding: the damaged picture can't be shrunk
    fun aPictureThatCannotBeShrunkIsUploadedAsItIsEvenWithNoUserCached() {
        val mobile = "13711000016"
        loginBySms(mobile)
        CacheUtil.putObject(app, "user", User())   // the Mine tab's own user load replaces it
        val main = main()
        // Waits until the fragment's own user load has replaced the empty User, so that load can't
        // overwrite the cleared cache later.
        assertTrue(TestServer.waitUntil { CacheUtil.getObject(app, "user", User::class.java)?.mobile == mobile })
        CacheUtil.clearStringData(app, "user")   // as after a failed user load
        val avatar = main.fragment<MyFragment>().requireView().findViewById<View>(R.id.ivAvatar)
        // crashesDuring collects throwables raised while the block runs. The empty list shows no
        // crash with no user cached, and the full 1,200,000 bytes come back, so the damaged
        // picture went up as it was.
        assertEquals(listOf<Throwable>(), crashesDuring { assertEquals(1_200_000, uploadDamagedPicture(main, avatar, 1_200_000).size) })
    }

    @Test
    fun signNowGivesPointsOpensTheAdAndASecondSignIsRefused() {
        val user = loginBySms("13711000013")
        val center = Robolectric.buildActivity(SignCenterActivity::class.java).setup().get()
        val button = center.findViewById<TextView>(R.id.tvSignRightNow)
        button.performClick()
        // The ad opens as a WebViewActivity whose url extra carries the jwt.
        val ad = awaitStarted(WebViewActivity::class.java)
        assertEquals("+10积分", toastText())
        assertEquals("https://app.example/flow/app/sign/ad?from=sign&jwt=" + jwt(), ad!!.getStringExtra("url"))
        assertEquals(app.getString(R.string.signed_in), button.text)
        val month = center.findViewById<TextView>(R.id.tvYearMonth)
        val today = java.time.LocalDate.now()
        // The header reads year.month with the month unpadded, such as 3 rather than 03; ivPre
        // steps it back one month.
        assertEquals("${today.year}.${today.monthValue}", month.text)
        center.findViewById<View>(R.id.ivPre).performClick()
        today.minusMonths(1).let { assertEquals("${it.year}.${it.monthValue}", month.text) }

        CacheUtil.putObject(app, "user", user)   // a copy from before the sign-in, e.g. signed on another phone
        button.performClick()
        // The refusal is shown only after the server answers, so the toast is polled for.
        assertTrue(TestServer.waitUntil { toastText() == "今天已经签到过了" })
    }

    @Test
    fun scoreRecordsListTheSignIn() {
        loginBySms("13711000014")
        HttpUtil.getApiService().signIn(jwt()).blockingFirst()
        // The number of second-page requests is taken before the screen opens and compared at the
        // end.
        val secondPages = serverLogged("score/record?pageNo=2")
        val list = Robolectric.buildActivity(ScoreRecordActivity::class.java).setup().get().findViewById<RecyclerView>(R.id.recyclerView)
        // One sign-in means one record, so the loaded list has exactly one row.
        assertTrue(TestServer.waitUntil { list.childCount == 1 })
        assertEquals("每日签到", list.getChildAt(0).findViewById<TextView>(R.id.tvDetail).text)
        assertEquals("+10积分", list.getChildAt(0).findViewById<TextView>(R.id.tvScore).text)
        // 500 ms gives any follow-up page request time to be sent, so the count comparison below
        // would catch a pageNo=2 request.
        ScreenJobs.pass(500)
        assertEquals("a short page has no next page", secondPages, serverLogged("score/record?pageNo=2"))
    }

    @Test
    fun noticesListTheServersNotices() {
        val list = Robolectric.buildActivity(NoticeMessageActivity::class.java).setup().get().findViewById<RecyclerView>(R.id.recyclerView)
        // The list is polled until all three notices are bound, then their titles are checked in
        // the server's order.
        assertTrue(TestServer.waitUntil { list.childCount == 3 })
        assertEquals(listOf("积分商城上新", "签到规则说明", "欢迎使用积分兑换站"),
            (0 until 3).map { list.getChildAt(it).findViewById<TextView>(R.id.tvTitle).text.toString() })
    }
}
