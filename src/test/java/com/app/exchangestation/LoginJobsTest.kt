/*
 * Robolectric tests that drive the splash, SMS-login and password-login screens through their
 * views against TestServer. They check which activity is started next, what is cached under "jwt"
 * and "user", which toast shows, and which requests the server logged and whether any came over
 * plain HTTP. A logged-in state is set up either with loginByPwd, which stores the reply as
 * LoginActivity does, or by putting cache keys directly. Each test calls TestServer.start and
 * clears the app's statics before and after it runs, so one test's click time, activity stack or
 * EventBus subscribers can't reach the next.
 */
package com.app.exchangestation

import android.Manifest
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import com.app.exchangestation.activity.LoginActivity
import com.app.exchangestation.activity.MainActivity
import com.app.exchangestation.activity.PasswordLoginActivity
import com.app.exchangestation.activity.SplashActivity
import com.app.exchangestation.model.Splash
import com.app.exchangestation.model.User
import com.app.exchangestation.util.CacheUtil
import com.app.exchangestation.util.CodeUtil
import com.app.exchangestation.util.HttpUtil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Splash, SMS login, password login; and the login screens' input checks. */
@RunWith(RobolectricTestRunner::class)
class LoginJobsTest {

    @Before
    fun setUp() {
        TestServer.start()
        // Clearing before each test as well as after means even the first test in the JVM starts
        // with a zero last-click time, an empty activity stack and no EventBus subscribers.
        resetAppStatics()
    }

    @After
    fun tearDown() = resetAppStatics()

    /**
     * setup() runs the whole create-to-resume cycle, so the returned splash has already begun its
     * countdown.
     */
    private fun splash() = Robolectric.buildActivity(SplashActivity::class.java).setup().get()

    @Test
    fun splashWithoutUserCountsDownToLogin() {
        val splash = splash()
        val countdown = splash.findViewById<TextView>(R.id.tvCountdown)
        // The condition holds once the label shows between 0 and 3 seconds left, which is a point
        // in the countdown shortly before it ends.
        assertTrue(TestServer.waitUntil { countdown.text.matches(Regex("跳过\\([0-3]s\\)")) })
        assertNotNull(awaitStarted(LoginActivity::class.java))
        assertTrue(splash.isFinishing)
    }

    @Test
    fun splashTapSkipsAndTheImageOpensItsLink() {
        val skipped = splash()
        // A condition that is never true just lets 300 ms of app time pass, so the tap lands while
        // the countdown is running.
        TestServer.waitUntil(300) { false }
        skipped.findViewById<View>(R.id.tvCountdown).performClick()
        // The test checks only that some activity was started, not which one.
        assertNotNull(shadowOf(app).nextStartedActivity)
        assertTrue(skipped.isFinishing)

        loginByPwd()
        // This stores a splash record with a link, so the second splash's image has a URL to open.
        CacheUtil.putObject(app, "splash", Splash(goToUrl = "https://app.example/s?x=1", showTimeSecond = 5))
        splash().findViewById<View>(R.id.bgImage).performClick()
        // the latest start comes first: the link's page over the main screen
        assertEquals("https://app.example/s?x=1", shadowOf(app).nextStartedActivity.getStringExtra("url"))
        assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
    }

    @Test
    fun splashBackLeavesTheAppAndStopsItsCountdown() {
        // java.util.Timer threads are named "Timer-N" by default, so this count shows whether the
        // splash's timer thread is still alive.
        fun timers() = Thread.getAllStackTraces().keys.count { it.name.startsWith("Timer-") }
        val before = timers()
        val splash = splash()
        splash.onBackPressed()
        assertTrue(splash.isFinishing)
        // The test waits up to 3 s until no more such threads run than before the splash was
        // built.
        assertTrue(TestServer.waitUntil(3000) { timers() <= before })
        ScreenJobs.pass(4000)   // past the countdown
        // Null means that no activity at all was started after the back press, so the countdown
        // did not go on to open another screen.
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test
    fun splashWithUserGoesToMain() {
        // Logging in first caches a jwt and a user, which sends the splash to the main screen
        // instead of login.
        loginByPwd()
        splash()
        assertNotNull(awaitStarted(MainActivity::class.java))
        assertTrue(overHttps("GET /app/new/home/info"))
    }

    @Test
    fun splashAdSettingFallsBackToLocalSplash() {
        // Even with this cached loadPageFrom value and these permissions granted, the splash must
        // still show its own countdown and then reach login.
        CacheUtil.putInt(app, "loadPageFrom", 20)
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val countdown = splash().findViewById<TextView>(R.id.tvCountdown)
        assertTrue(TestServer.waitUntil { countdown.text.startsWith("跳过(") })
        assertEquals(View.VISIBLE, countdown.visibility)
        assertNotNull(awaitStarted(LoginActivity::class.java))
    }

    @Test
    fun smsLoginAfterAgreementOpensMain() {
        val mobile = "13711000001"
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        val agreement = login.supportFragmentManager.findFragmentByTag("showPermissionDialog") as DialogFragment
        // Confirming the agreement dialog is what stores grantPermission as true.
        agreement.dialog!!.findViewById<View>(R.id.tvConfirm).performClick()
        assertTrue(CacheUtil.getBoolean(app, "grantPermission"))

        login.findViewById<EditText>(R.id.etCellphone).setText(mobile)
        login.findViewById<View>(R.id.tvGetAuthCode).performClick()
        // bizCode is cached only once the code request's reply arrives. The code typed next comes
        // from TestServer for the same mobile.
        assertTrue(TestServer.waitUntil { CacheUtil.getString(app, "bizCode") != null })
        login.findViewById<EditText>(R.id.etAuthCode).setText(TestServer.smsCode(mobile))
        // The checkbox starts unticked, so one click ticks it. Without the tick, login stops at
        // the agreement toast, as the input-check test shows.
        login.findViewById<CheckBox>(R.id.cbClause).performClick()
        login.findViewById<View>(R.id.tvLogin).performClick()

        assertNotNull(awaitStarted(MainActivity::class.java))
        assertNotNull(CacheUtil.getString(app, "jwt"))
        assertEquals(mobile, CacheUtil.getObject(app, "user", User::class.java)!!.mobile)
        assertTrue(overHttps("GET /app/account/msgCode") && overHttps("POST /app/account/login"))
    }

    @Test
    fun passwordLoginOpensMainAndSmsScreenSwitchesToIt() {
        // Marking the agreement as accepted up front stands in for the confirm tap made in the SMS
        // test.
        CacheUtil.putBoolean(app, "grantPermission", true)
        val sms = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        sms.findViewById<View>(R.id.tvPasswordLogin).performClick()
        assertNotNull(awaitStarted(PasswordLoginActivity::class.java))
        assertTrue(sms.isFinishing)

        val login = Robolectric.buildActivity(PasswordLoginActivity::class.java).setup().get()
        login.findViewById<EditText>(R.id.etCellphone).setText("13800138000")
        login.findViewById<EditText>(R.id.etPassword).setText("123456")
        login.findViewById<CheckBox>(R.id.cbClause).performClick()
        login.findViewById<View>(R.id.tvLogin).performClick()
        assertNotNull(awaitStarted(MainActivity::class.java))
        assertEquals("演示用户", CacheUtil.getObject(app, "user", User::class.java)!!.name)
        assertTrue(overHttps("POST /app/account/loginByPwd"))
        assertEquals("no password in a logged address", 0, serverLogged("pwd="))
    }

    @Test
    fun loginInputChecksStopBeforeTheServer() {
        CacheUtil.putBoolean(app, "grantPermission", true)
        val sms = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        // This is a baseline of code requests already logged. No check below may add one.
        val codesAsked = serverLogged("/app/account/msgCode")
        // Seven digits fails the phone-number check before any request is made.
        sms.findViewById<EditText>(R.id.etCellphone).setText("1371100")
        sms.findViewById<View>(R.id.tvGetAuthCode).performClick()
        assertEquals(app.getString(R.string.please_input_right_cellphone), toastText())
        // With no bizCode cached yet, login stops at the missing code request.
        sms.findViewById<View>(R.id.tvLogin).performClick()
        assertEquals("请先获取短信验证码", toastText())
        // A placeholder bizCode gets past that check and on to the empty-code check.
        CacheUtil.putString(app, "bizCode", "b")
        sms.findViewById<View>(R.id.tvLogin).performClick()
        assertEquals("请输入验证码", toastText())
        sms.findViewById<EditText>(R.id.etAuthCode).setText("123456")
        sms.findViewById<View>(R.id.tvLogin).performClick()
        assertEquals("请勾选用户协议再登录", toastText())
        // Any stray request gets 500 ms to reach the server before the count is compared.
        TestServer.waitUntil(500) { false }
        assertEquals(codesAsked, serverLogged("/app/account/msgCode"))
        assertNull(CacheUtil.getString(app, "jwt"))

        val pwd = Robolectric.buildActivity(PasswordLoginActivity::class.java).setup().get()
        pwd.findViewById<EditText>(R.id.etCellphone).setText("13800138000")
        // This is a wrong password for the fixed account. The first try is made with the agreement
        // still unticked.
        pwd.findViewById<EditText>(R.id.etPassword).setText("654321")
        pwd.findViewById<View>(R.id.tvLogin).performClick()
        assertEquals("请勾选用户协议再登录", toastText())
        pwd.findViewById<CheckBox>(R.id.cbClause).performClick()
        pwd.findViewById<View>(R.id.tvLogin).performClick()
        // The wrong password does reach the server, and its refusal shows as a toast while no jwt
        // is stored.
        assertTrue(TestServer.waitUntil { toastText() == "用户名或密码错误" })
        assertNull(CacheUtil.getString(app, "jwt"))
    }

    @Test
    fun refusedCodeRequestShowsTheHttpErrorBody() {
        CacheUtil.putBoolean(app, "grantPermission", true)
        val mobile = "13711000099"
        // One code is asked for this mobile directly through the API, so the app's request becomes
        // a second one within the same minute.
        HttpUtil.getApiService().getAuthCode(mobile, CodeUtil.createMagicCode(mobile)).blockingFirst()
        val sms = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        val button = sms.findViewById<TextView>(R.id.tvGetAuthCode)
        val label = button.text.toString()
        sms.findViewById<EditText>(R.id.etCellphone).setText(mobile)
        button.performClick()
        // the server refuses a second code within a minute with HTTP 429 and a plain-text body
        assertTrue(TestServer.waitUntil { toastText() == "获取验证码太频繁，请一分钟后再试" })
        // An unchanged label shows that no countdown is left running on the button after the
        // refusal.
        assertEquals(label, button.text.toString())
    }
}
