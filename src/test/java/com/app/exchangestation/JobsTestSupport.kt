package com.app.exchangestation

import android.app.Application
import android.content.Intent
import android.widget.TextView
import com.alibaba.fastjson.JSON
import com.app.exchangestation.model.User
import com.app.exchangestation.util.ActivityUtil
import com.app.exchangestation.util.CacheUtil
import com.app.exchangestation.util.CodeUtil
import com.app.exchangestation.util.FastClickUtil
import com.app.exchangestation.util.HttpUtil
import okhttp3.ResponseBody
import org.greenrobot.eventbus.EventBus
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File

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
