/*
 * Exercises the profile edit, interest label, feedback, about and settings screens against the
 * test server. Each test opens screens through ScreenJobs.open, so the close hook can destroy them
 * and none stays subscribed to EventBus. The tests type with setText, click, and then poll toasts,
 * isFinishing or the server's user data. reset starts the server and calls resetAppStatics before
 * each test.
 */
package com.app.exchangestation

import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import com.alibaba.fastjson.JSON
import com.app.exchangestation.activity.*
import com.app.exchangestation.model.InterestLabel
import com.app.exchangestation.util.CacheUtil
import com.app.exchangestation.util.HttpUtil
import com.donkingliang.labels.LabelsView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Profile edit, interest labels, feedback, about, and settings -> log out. */
@RunWith(RobolectricTestRunner::class)
class ProfileJobsTest {
    private fun pass(ms: Long) = ScreenJobs.pass(ms)

    @Before
    fun reset() { TestServer.start(); resetAppStatics() }

    @After
    fun close() = ScreenJobs.closeAll()

    private fun EditText.type(text: String) = setText(text)

    @Test
    fun profileEditSavesFieldsAndRefusesABadEmail() {
        loginBySms("13600000513")
        val screen = ScreenJobs.open(ShippingAddressActivity::class.java)
        screen.findViewById<EditText>(R.id.etUsername).type("小明")
        // The saved values come back without spaces: "wx 123" is stored as "wx123", and the
        // address loses its space too.
        screen.findViewById<EditText>(R.id.etIdcardno).type("wx 123")
        screen.findViewById<EditText>(R.id.etEmail).type("not-an-email")
        screen.findViewById<EditText>(R.id.etAddress).type("示例路 2号")
        screen.findViewById<View>(R.id.tvSave).performClick()
        // A malformed email is refused with a toast, and the screen stays open.
        assertTrue(TestServer.waitUntil { toastText() == "邮箱格式不正确" })
        assertFalse(screen.isFinishing)

        screen.findViewById<EditText>(R.id.etEmail).type("ming@example.com")
        screen.findViewById<View>(R.id.tvSave).performClick()
        assertTrue(TestServer.waitUntil { screen.isFinishing })
        assertEquals("保存成功", toastText())
        val jwt = CacheUtil.getString(screen, "jwt")!!
        // The stored user is read from the "data" key of the server's reply, not from the app's
        // cache.
        val user = JSON.parseObject(HttpUtil.getApiService().loadUserInfomation(jwt).blockingFirst().string()).getJSONObject("data")
        assertEquals(listOf("小明", "wx123", "ming@example.com", "示例路2号"), listOf("name", "wechat", "email", "address").map { user.getString(it) })
    }

    @Test
    fun interestLabelsLoadSaveAndStayChecked() {
        loginBySms("13600000514")
        var screen = ScreenJobs.open(InterestLabelActivity::class.java)
        var labels = screen.findViewById<LabelsView>(R.id.labels)
        // The labels come from the server, so the test waits until the LabelsView has children.
        assertTrue(TestServer.waitUntil { labels.childCount > 0 })
        screen.findViewById<View>(R.id.tvSave).performClick()
        // Saving with no label chosen is refused, and the screen stays open.
        assertEquals("请先选择标签", toastText())
        assertFalse(screen.isFinishing)

        // Clicking children 1 and 3 selects them; getSelectLabelDatas returns their data in the
        // same order as the views' texts.
        labels.getChildAt(1).performClick()
        labels.getChildAt(3).performClick()
        val chosen = labels.getSelectLabelDatas<InterestLabel>().map { it.name }
        assertEquals(listOf((labels.getChildAt(1) as TextView).text, (labels.getChildAt(3) as TextView).text).map { it.toString() }, chosen)
        screen.findViewById<View>(R.id.tvSave).performClick()
        assertTrue(TestServer.waitUntil { screen.isFinishing })
        assertEquals("保存成功", toastText())

        // A fresh screen must load the saved choice back and show the same labels checked, in the
        // same order.
        screen = ScreenJobs.open(InterestLabelActivity::class.java)
        labels = screen.findViewById(R.id.labels)
        assertTrue(TestServer.waitUntil { labels.getSelectLabelDatas<InterestLabel>().isNotEmpty() })
        assertEquals(chosen, labels.getSelectLabelDatas<InterestLabel>().map { it.name })
    }

    @Test
    fun feedbackRefusesEmptyShowsServerMessageAndAcceptsText() {
        loginBySms("13600000515")
        val screen = ScreenJobs.open(FeedbackActivity::class.java)
        val text = screen.findViewById<EditText>(R.id.etSuggest)
        // Text made only of spaces counts as empty.
        text.setText("   ")
        screen.findViewById<View>(R.id.tvCommit).performClick()
        assertEquals("请先填写反馈信息", toastText())

        // with a token the server doesn't know it answers code 401; the screen shows the reply's "message"
        val jwt = CacheUtil.getString(screen, "jwt")
        // The real token was kept above so it can be put back for the successful commit.
        CacheUtil.putString(screen, "jwt", "stale")
        text.setText("签到页面很好用")
        // 600 ms between commits keeps each click outside the 500 ms fast-click window.
        pass(600)
        screen.findViewById<View>(R.id.tvCommit).performClick()
        assertTrue(TestServer.waitUntil { toastText() == "登录已过期，请重新登录" })
        assertFalse(screen.isFinishing)

        CacheUtil.putString(screen, "jwt", jwt)
        pass(600)
        screen.findViewById<View>(R.id.tvCommit).performClick()
        assertTrue(TestServer.waitUntil { screen.isFinishing })
        assertEquals("感谢您的意见，我们会及时处理。", toastText())
    }

    @Test
    fun aboutShowsTheVersion() {
        val screen = ScreenJobs.open(AboutUsActivity::class.java)
        // The about screen shows the version with a V prefix.
        assertEquals("V2.5.1", screen.findViewById<TextView>(R.id.tvVersion).text.toString())
    }

    @Test
    fun settingsLogOutClearsTheUserAndOpensLogin() {
        loginBySms("13600000517")
        // MainActivity is opened first so the test can check that logging out finishes it as well
        // as the settings screen.
        val main = ScreenJobs.open(MainActivity::class.java)
        val settings = ScreenJobs.open(SettingActivity::class.java)
        settings.findViewById<View>(R.id.tvExitLogin).performClick()
        pass(100)
        // The confirmation is a DialogFragment under the exitLogin tag; the 100 ms above lets its
        // view be created.
        val dialog = settings.supportFragmentManager.findFragmentByTag("exitLogin") as DialogFragment
        assertEquals("您确定要退出登录吗？", dialog.requireView().findViewById<TextView>(R.id.tvMessage).text.toString())
        dialog.requireView().findViewById<View>(R.id.tvConfirm).performClick()
        pass(100)
        // Confirming removes both the jwt and the cached user before the login screen starts.
        assertNull(CacheUtil.getString(settings, "jwt"))
        assertNull(CacheUtil.getString(settings, "user"))
        assertEquals(LoginActivity::class.java.name, ScreenJobs.next(settings).component!!.className)
        assertTrue(settings.isFinishing)
        assertTrue(main.isFinishing)
    }
}
