package com.app.exchangestation

import android.app.Activity
import android.content.Intent
import com.alibaba.fastjson.JSON
import android.os.Looper
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import org.robolectric.Robolectric
import org.robolectric.android.controller.ActivityController
import java.time.Duration
import org.robolectric.Shadows.shadowOf
import java.io.File

/** Shared steps of the screen tests: screens opened and closed again, fragments hosted, the server's visit counts. */
object ScreenJobs {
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

    fun next(activity: Activity): Intent = shadowOf(activity).nextStartedActivity

    /** How often the server counted a visit of this product (its state file). */
    fun visits(productId: String): Int {
        val state = File(TestServer.state, "state.json")
        return JSON.parseObject(state.readText()).getJSONObject("visits").getIntValue(productId)
    }
}
