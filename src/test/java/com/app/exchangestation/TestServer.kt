package com.app.exchangestation

import android.os.Looper
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.net.Socket
import java.time.Duration

/** Starts the stub server (stubs/server) once for the test JVM, with a fresh state, and lets the app's time pass. */
object TestServer {
    val state = File(System.getProperty("server.state", "target/server-state"))
    private val log = File(state, "server.log")

    fun start() {
        // a JVM-wide mark: each Robolectric sandbox loads this object anew
        if (System.getProperty("testserver.started") != null) return
        check(!isUp()) { "port 8089 is taken by a server these tests did not start: stop it first" }
        state.deleteRecursively()
        state.mkdirs()
        val java = File(System.getProperty("java.home"), "bin/java").path
        val process = ProcessBuilder(java, "-Dserver.state=" + state.absolutePath, "stubs/server/Server.java")
            .redirectErrorStream(true).redirectOutput(log).start()
        Runtime.getRuntime().addShutdownHook(Thread { process.destroy() })
        val end = System.currentTimeMillis() + 60_000
        while (!log.readText().contains("ready")) {
            check(process.isAlive && System.currentTimeMillis() < end) { "stub server did not start: " + log.readText() }
            Thread.sleep(100)
        }
        System.setProperty("testserver.started", "true")
    }

    private fun isUp() = try { Socket("127.0.0.1", 8089).close(); true } catch (e: Exception) { false }

    /** The last SMS code the server printed for this mobile. */
    fun smsCode(mobile: String): String =
        Regex("SMS to $mobile: (\\d+)").findAll(log.readText()).last().groupValues[1]

    /** Runs the main looper in small steps, giving the app's background threads real time, until [done] or the timeout. */
    fun waitUntil(timeoutMs: Long = 10_000, done: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            if (done()) return true
            Thread.sleep(20)
        }
        return done()
    }
}
