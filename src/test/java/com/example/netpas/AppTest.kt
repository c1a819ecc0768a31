/*
 * Base for Robolectric tests that drive the real app against a BackendServer started before each
 * test on the api_url port; activities opened through launch are torn down after. Async work is
 * awaited by polling: waitFor advances the main looper in small steps until a condition holds or
 * 15 s pass. call folds an HttpUtils call's two callbacks into one returned value, so tests read
 * results in order.
 */
package com.example.netpas

import android.os.Looper
import android.view.View
import backend.BackendServer
import com.example.netpas.data.bean.UserBean
import com.example.netpas.http.HttpConstant
import com.example.netpas.http.HttpUtils
import com.example.netpas.ui.activity.MainActivity
import java.io.IOException
import java.net.URL
import java.time.Duration
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast
import rxhttp.RxHttpPlugins

/** Runs the app in Robolectric against a fresh backend stand-in on the port of the app's api_url. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    /**
     * Marks an answer that came through the error callback; message is what that callback
     * received.
     */
    class Failure(val message: String?)

    protected lateinit var backend: BackendServer
    /**
     * Every controller launch creates is kept, so closeActivities can pause, stop and destroy each
     * one.
     */
    private val controllers = ArrayList<ActivityController<*>>()

    @Before
    fun startBackend() {
        // The port comes from API_URL, so the app's requests reach this server without changing
        // its address.
        backend = BackendServer.start(URL(HttpConstant.API_URL).port)
    }

    @After
    fun closeActivities() {
        controllers.forEach { it.pause().stop().destroy() }
        controllers.clear()
    }

    /** Lets the main looper run (its clock moving 20 ms a turn) until [done] holds. */
    protected fun waitFor(done: () -> Boolean) {
        // The limit is 15 s of real time, not looper time; on failure the message carries the
        // latest toast to show what went wrong.
        val end = System.currentTimeMillis() + 15000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out; last toast: " + ShadowToast.getTextOfLatestToast() }
            // The short real sleep lets background network threads progress between looper turns.
            Thread.sleep(5)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        }
    }

    /** Makes an HttpUtils call and gives what reached its success callback, or a [Failure]. */
    protected fun <T> call(start: (success: (T) -> Unit, error: (String?) -> Unit) -> Unit): Any? {
        // The test instance itself marks "not answered yet", since no callback can deliver it; a
        // null success still counts as answered.
        val result = AtomicReference<Any?>(this)
        start({ result.set(it) }, { result.set(Failure(it)) })
        waitFor { result.get() !== this }
        return result.get()
    }

    /** Makes calls to [path] fail as if the network were down, and counts them. */
    protected fun failCalls(path: String) = AtomicInteger().also { count ->
        RxHttpPlugins.client = RxHttpPlugins.client.newBuilder().addInterceptor {
            // Requests to other paths pass through, and each one to path throws, with the running
            // count as its message. The interceptor stays on the shared client until something
            // rebuilds it.
            if (it.request().url.encodedPath != path) it.proceed(it.request()) else throw IOException("${count.incrementAndGet()}")
        }.build()
    }

    protected fun userInfo() = call<UserBean> { ok, error -> HttpUtils.userInfo(ok, error) }

    protected fun receive() = call<Unit> { ok, error -> HttpUtils.receive({ ok(Unit) }, error) }

    protected fun toastShown(text: String) = waitFor { ShadowToast.getTextOfLatestToast() == text }

    protected fun <T : android.app.Activity> launch(controller: ActivityController<T>): T {
        controllers += controller
        // setup creates, starts, resumes and makes the activity visible, so it is ready when
        // returned.
        return controller.setup().get()
    }

    /** Starts the app and waits for the home screen. */
    protected fun launchMain(): MainActivity = launch(Robolectric.buildActivity(MainActivity::class.java)).also {
        // tv_marquee exists only once the startup chain has shown the home fragment.
        waitFor { it.findViewById<View>(R.id.tv_marquee) != null }
    }

    /**
     * performClick runs the listener at once; anything it starts over the network still needs
     * waitFor.
     */
    protected fun android.app.Activity.click(id: Int) = findViewById<View>(id).performClick()
}
