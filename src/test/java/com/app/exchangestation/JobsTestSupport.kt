package com.app.exchangestation

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Intent
import android.os.Environment
import android.view.View
import android.view.ViewGroup
import android.widget.GridView
import android.widget.TextView
import com.alibaba.fastjson.JSON
import com.app.exchangestation.model.User
import com.app.exchangestation.util.ActivityUtil
import com.app.exchangestation.util.CacheUtil
import com.app.exchangestation.util.CodeUtil
import com.app.exchangestation.util.FastClickUtil
import com.app.exchangestation.util.HttpUtil
import com.hzy.selector.MediaSelectorActivity
import io.reactivex.plugins.RxJavaPlugins
import okhttp3.ResponseBody
import org.greenrobot.eventbus.EventBus
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.net.URL
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.util.Collections

internal val app: Application get() = RuntimeEnvironment.getApplication()

/**
 * Clears what the app keeps in statics, which outlive a test in the one JVM: the last click time (each test's
 * clock starts afresh), the activity stack, and EventBus subscribers (activities left alive would get later events).
 */
internal fun resetAppStatics() {
    FastClickUtil::class.java.getDeclaredField("lastClickTime").apply { isAccessible = true }.setLong(null, 0L)
    ActivityUtil.activityList.clear()
    val subscribers = EventBus::class.java.getDeclaredField("typesBySubscriber").apply { isAccessible = true }
    (subscribers.get(EventBus.getDefault()) as Map<*, *>).keys.toList().forEach { EventBus.getDefault().unregister(it) }
}

/** Stores a login reply as LoginActivity does. */
private fun cacheLogin(reply: ResponseBody): User {
    val json = JSON.parseObject(reply.string())
    check(json.getIntValue("code") == 0) { json.toJSONString() }
    CacheUtil.putString(app, "jwt", json.getString("jwt"))
    CacheUtil.putString(app, "shareCode", json.getString("shareCode"))
    return JSON.parseObject(json.getString("data"), User::class.java).also { CacheUtil.putObject(app, "user", it) }
}

internal fun loginByPwd(mobile: String = "13800138000") =
    cacheLogin(HttpUtil.getApiService().loginByPwd(mobile, "123456").blockingFirst())

/** A fresh user (own mobile per test) logged in by SMS. */
internal fun loginBySms(mobile: String): User {
    val api = HttpUtil.getApiService()
    val reply = JSON.parseObject(api.getAuthCode(mobile, CodeUtil.createMagicCode(mobile)).blockingFirst().string())
    return cacheLogin(api.login(reply.getString("data"), TestServer.smsCode(mobile)).blockingFirst())
}

/** Text of the latest toast, plain or with the custom tv_msg view. */
internal fun toastText(): String? = ShadowToast.getLatestToast()?.view?.findViewById<TextView>(R.id.tv_msg)?.text?.toString()
    ?: ShadowToast.getTextOfLatestToast()

/** Waits (letting the app's time pass) until an activity of [cls] is started; others started meanwhile are dropped. */
internal fun awaitStarted(cls: Class<*>, ms: Long = 10_000): Intent? {
    var found: Intent? = null
    TestServer.waitUntil(ms) {
        while (found == null) {
            val next = shadowOf(app).nextStartedActivity ?: break
            if (next.component?.className == cls.name) found = next
        }
        found != null
    }
    return found
}

/** How often the server has logged [text] so far (e.g. "GET /app/sys/popUp"). */
internal fun serverLogged(text: String) = File(TestServer.state, "server.log").readText().split(text).size - 1

/** Waits until the server has logged [request] (e.g. "GET /app/sys/popUp") more than [before] times; then whether none came over plain HTTP. */
internal fun overHttps(request: String, before: Int = 0) =
    TestServer.waitUntil { serverLogged(request) > before } && serverLogged("http $request") == 0

/** What the app's reply handlers threw while [block] ran (RxJava hands it on; on a phone each ends the app). */
internal fun crashesDuring(block: () -> Unit): List<Throwable> {
    val crashes = Collections.synchronizedList(mutableListOf<Throwable>())
    RxJavaPlugins.setErrorHandler { crashes.add(it) }
    try {
        block()
    } finally {
        RxJavaPlugins.setErrorHandler(null)
    }
    return crashes
}

/** Puts the picture into the phone's DCIM and picks it through [avatar] of [host], as a user does. */
internal fun pickAvatar(host: Activity, avatar: View, picture: File) {
    shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
        Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA)
    val dcim = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).apply { mkdirs() }
    picture.copyTo(File(dcim, picture.name), true)
    avatar.performClick()
    val pick = shadowOf(host).nextStartedActivityForResult.intent
    val picker = Robolectric.buildActivity(MediaSelectorActivity::class.java, pick).setup().get()
    val grid = picker.findViewById<GridView>(R.id.hzy_selector_grid)
    assertTrue(TestServer.waitUntil { grid.childCount > 0 })
    (grid.getChildAt(0) as ViewGroup).findViewById<View>(R.id.hzy_media_image).performClick()
    picker.findViewById<View>(R.id.hzy_selector_done).performClick()
    shadowOf(host).receiveResult(pick, shadowOf(picker).resultCode, shadowOf(picker).resultIntent)
}

/**
 * Picks a damaged picture of [bytes] (nothing in it can be decoded) through [avatar] and hands back what the server
 * then keeps as the avatar. Were the app to retry shrinking it without end (each try logs under "TAG"), a watchdog
 * puts a good picture in its place after 50 tries: the retries then end and the test fails instead of hanging.
 */
internal fun uploadDamagedPicture(host: Activity, avatar: View, bytes: Int): ByteArray {
    val damaged = File(app.cacheDir, "damaged.jpg").apply { writeBytes(ByteArray(bytes) { (it * 31).toByte() }) }
    val dcim = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).apply { mkdirs() }
    val good = File("stubs/server/static/popup.png").copyTo(File(dcim, "damaged.good"), true).toPath()
    val watchdog = Thread {
        try {
            while (ShadowLog.getLogsForTag("TAG").size < 50) Thread.sleep(10)
            Files.move(good, File(dcim, damaged.name).toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
        } catch (e: InterruptedException) {
        }
    }
    watchdog.start()
    try {
        pickAvatar(host, avatar, damaged)
        assertTrue(TestServer.waitUntil { ShadowDialog.getLatestDialog()?.isShowing == false })   // the upload's reply
    } finally {
        watchdog.interrupt()
        Files.deleteIfExists(good)
    }
    val user = JSON.parseObject(HttpUtil.getApiService().loadUserInfomation(CacheUtil.getString(app, "jwt")!!).blockingFirst().string())
    return URL(user.getJSONObject("data").getString("headImgSrc")).readBytes()
}
