package com.app.exchangestation

import android.app.Activity
import android.content.Intent
import com.alibaba.fastjson.JSON
import com.app.exchangestation.model.User
import com.app.exchangestation.util.CacheUtil
import com.app.exchangestation.util.CodeUtil
import com.app.exchangestation.util.FastClickUtil
import com.app.exchangestation.util.HttpUtil
import android.os.Looper
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import java.time.Duration
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File

/** Shared steps of the screen job tests (helper B): a fresh SMS user, the latest toast, the server's visit counts. */
object ScreenJobs {
    /** Logs a fresh user in by SMS through the real API and caches jwt/shareCode/user as LoginActivity does. */
    fun login(mobile: String): User {
        TestServer.start()
        val api = HttpUtil.getApiService()
        val biz = JSON.parseObject(api.getAuthCode(mobile, CodeUtil.createMagicCode(mobile)).blockingFirst().string())
        val reply = JSON.parseObject(api.login(biz.getString("data"), TestServer.smsCode(mobile)).blockingFirst().string())
        val app = RuntimeEnvironment.getApplication()
        val user = JSON.parseObject(reply.getString("data"), User::class.java)
        CacheUtil.putString(app, "jwt", reply.getString("jwt"))
        CacheUtil.putString(app, "shareCode", reply.getString("shareCode"))
        CacheUtil.putObject(app, "user", user)
        return user
    }

    /** Before each test: FastClickUtil keeps its last tap across tests while the clock starts again, so forget it. */
    fun reset() = FastClickUtil::class.java.getDeclaredField("lastClickTime").apply { isAccessible = true }.setLong(null, 0L)

    private val opened = mutableListOf<ActivityController<*>>()

    /** Starts an activity as Android would (created, started, resumed, visible); closeAll() ends it. */
    fun <T : Activity> open(screen: Class<T>, intent: Intent? = null): T =
        Robolectric.buildActivity(screen, intent).also { opened.add(it) }.setup().get()

    /** Destroys what open() started, so no screen of this test stays subscribed to EventBus for the next. */
    fun closeAll() {
        opened.reversed().forEach { runCatching { it.pause().stop().destroy() } }
        opened.clear()
    }

    /** Shows a fragment in a plain activity, as a host of the app would. */
    fun host(fragment: Fragment): AppCompatActivity =
        open(AppCompatActivity::class.java).also { it.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow() }

    fun pass(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    fun toast(): String? = ShadowToast.getTextOfLatestToast()

    fun next(activity: Activity): Intent = shadowOf(activity).nextStartedActivity

    /** How often the server counted a visit of this product (its state file). */
    fun visits(productId: String): Int {
        val state = File(TestServer.state, "state.json")
        return JSON.parseObject(state.readText()).getJSONObject("visits").getIntValue(productId)
    }
}
