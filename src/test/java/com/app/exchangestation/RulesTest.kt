/*
 * Checks the small rules the screens rest on: cache defaults and round trips, the fast-click
 * window, the magic code and starDisplay masking. It also covers the start-up dialogs: a pop-up
 * that can be dismissed for good, an update dialog that replaces it when the installed version is
 * older, and the server's message on an unknown token. setUp starts the test server and calls
 * resetAppStatics, and tearDown calls it again. Dialogs are looked up by tag through the fragment
 * manager, and background work is awaited with TestServer.waitUntil.
 */
package com.app.exchangestation

import android.Manifest

import android.os.Looper
import android.view.View
import android.widget.CheckBox
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import com.app.exchangestation.activity.MainActivity
import com.app.exchangestation.activity.ScoreRecordActivity
import com.app.exchangestation.model.User
import com.app.exchangestation.util.CacheUtil
import com.app.exchangestation.util.CodeUtil
import com.app.exchangestation.util.FastClickUtil
import com.app.exchangestation.util.starDisplay
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import java.io.File
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** The rules, branches and error paths the app's screens rest on. */
@RunWith(RobolectricTestRunner::class)
class RulesTest {

    @Before
    fun setUp() {
        TestServer.start()
        resetAppStatics()
    }

    @After
    fun tearDown() = resetAppStatics()

    private fun main() = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    /**
     * Returns null when no fragment has the tag, so a test can poll for a dialog or check that it
     * never appears.
     */
    private fun MainActivity.dialog(tag: String) = supportFragmentManager.findFragmentByTag(tag) as DialogFragment?

    @Test
    fun cacheRoundTripAndAbsentKeys() {
        // Absent keys read back as null, 0 and false, and as null for objects.
        assertNull(CacheUtil.getString(app, "jwt"))
        assertEquals(0, CacheUtil.getInt(app, "loadPageFrom"))
        assertFalse(CacheUtil.getBoolean(app, "grantPermission"))
        assertNull(CacheUtil.getObject(app, "user", User::class.java))
        CacheUtil.putString(app, "jwt", "j")
        CacheUtil.putInt(app, "loadPageFrom", 20)
        CacheUtil.putBoolean(app, "grantPermission", true)
        CacheUtil.putObject(app, "user", User(userId = "U1", mobile = "13800138000", score = 7, showWealth = 1))
        assertEquals("j", CacheUtil.getString(app, "jwt"))
        assertEquals(20, CacheUtil.getInt(app, "loadPageFrom"))
        assertTrue(CacheUtil.getBoolean(app, "grantPermission"))
        // The User read back equals the one written, so all four set fields survive storage.
        assertEquals(User(userId = "U1", mobile = "13800138000", score = 7, showWealth = 1), CacheUtil.getObject(app, "user", User::class.java))
        // clearStringData removes a single key; clearAllData then resets the rest, returning the
        // int to its default of 0.
        CacheUtil.clearStringData(app, "jwt")
        assertNull(CacheUtil.getString(app, "jwt"))
        CacheUtil.clearAllData(app)
        assertNull(CacheUtil.getObject(app, "user", User::class.java))
        assertEquals(0, CacheUtil.getInt(app, "loadPageFrom"))
    }

    @Test
    fun fastClickWindowIs500ms() {
        // The first call isn't fast. A call 499 ms later is. One more ms, 500 ms after the first
        // call but 1 ms after the second, is not, so a fast call doesn't restart the window.
        assertFalse(FastClickUtil.isFastClick())
        // idleFor moves Robolectric's clock forward, and the window in this test is measured on
        // that clock.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(499))
        assertTrue(FastClickUtil.isFastClick())
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1))
        assertFalse(FastClickUtil.isFastClick())
    }

    @Test
    fun magicCodeMatchesItsMobileOnly() {
        val mobile = "13912345678"
        val code = CodeUtil.createMagicCode(mobile)
        assertTrue(CodeUtil.isMagicCode(mobile, code))
        // Raising any single digit at positions 2, 3, 5 or 6 by one (a 9 wraps to 0) must make the
        // code fail, as must dropping its last digit.
        for (i in listOf(2, 3, 5, 6)) {
            val changed = code.substring(0, i) + ((code[i] - '0' + 1) % 10) + code.substring(i + 1)
            assertFalse(changed, CodeUtil.isMagicCode(mobile, changed))
        }
        assertFalse(CodeUtil.isMagicCode(mobile, code.dropLast(1)))
    }

    @Test
    fun starDisplayMasksOnlyInRange() {
        // Indices 3 to 6 inclusive are masked, four stars in all. Range (0, 9) masks ten of the
        // eleven digits. An end of 11 or a start of -1 is out of range and leaves the string
        // unchanged.
        assertEquals("138****8000", "13800138000".starDisplay(3, 6))
        assertEquals("**********0", "13800138000".starDisplay(0, 9))
        assertEquals("13800138000", "13800138000".starDisplay(3, 11))
        assertEquals("13800138000", "13800138000".starDisplay(-1, 6))
    }

    @Test
    fun popUpShowsUntilClosedWithDontShowAgain() {
        loginByPwd()
        val first = main()
        assertTrue(TestServer.waitUntil { first.dialog("pop") != null })
        assertNull("same version: no update dialog", first.dialog("updateDialog"))
        val pop = first.dialog("pop")!!.dialog!!
        assertTrue("shown once its image loads", TestServer.waitUntil { pop.findViewById<View>(R.id.popDialog).visibility == View.VISIBLE })
        // Ticking the checkbox before closing is what sets closedPopId. The second MainActivity
        // then fetches the pop-up again but doesn't show it.
        pop.findViewById<CheckBox>(R.id.cbClause).isChecked = true
        pop.findViewById<View>(R.id.ivCancel).performClick()
        assertTrue(CacheUtil.getBoolean(app, "closedPopId"))

        val asked = serverLogged("GET /app/sys/popUp")
        val second = main()
        // Waits for the second activity's pop-up request to reach the server, then allows up to
        // 1.5 s for a dialog that must not appear.
        assertTrue(TestServer.waitUntil { serverLogged("GET /app/sys/popUp") > asked })
        TestServer.waitUntil(1_500) { second.dialog("pop") != null }
        assertNull(second.dialog("pop"))
    }

    @Test
    fun olderInstalledVersionShowsTheUpdateInsteadOfThePopUp() {
        loginByPwd()
        // A versionCode of 250 makes the installed app older than the version the server offers,
        // so the update dialog is shown and the pop-up is held back.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).versionCode = 250
        val main = main()
        assertTrue(TestServer.waitUntil { main.dialog("updateDialog") != null })
        val update = main.dialog("updateDialog")!!.dialog!!
        assertEquals("2.5.1", update.findViewById<TextView>(R.id.tvVersion).text)
        assertEquals("1. 签到中心改版\n2. 修复已知问题", update.findViewById<TextView>(R.id.tvUpdateInfo).text)
        TestServer.waitUntil(1_500) { main.dialog("pop") != null }
        assertNull(main.dialog("pop"))

        // Both storage permissions are granted before the tap, so this run follows the granted
        // branch.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        update.findViewById<View>(R.id.tvUpdate).performClick()
        var install: android.content.Intent? = null
        // The download runs in the background, so the next started activity is polled for; it is
        // the hand-off to the installer.
        assertTrue("downloaded, then handed to the installer", TestServer.waitUntil { install = shadowOf(app).nextStartedActivity; install != null })
        val apk = install!!
        assertEquals("application/vnd.android.package-archive", apk.type)
        // The file named by the intent's last path segment sits in the app's external files
        // directory and isn't empty.
        assertTrue(File(app.getExternalFilesDir(null), apk.data!!.lastPathSegment!!).length() > 0)
    }

    @Test
    fun unknownJwtShowsTheServersMsg() {
        // With a token the server doesn't know, the record screen's first request is refused and
        // the screen toasts the server's message.
        CacheUtil.putString(app, "jwt", "expired")
        Robolectric.buildActivity(ScoreRecordActivity::class.java).setup()
        assertTrue(TestServer.waitUntil { toastText() == "登录已过期，请重新登录" })
    }
}
