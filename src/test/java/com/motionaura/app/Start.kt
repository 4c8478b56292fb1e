/*
 * Sends a fixed script of five method calls to a set-up MainActivity and prints each outcome
 * instead of asserting on it. Each call gets its own MethodResult, so every printed line pairs the
 * method and arguments with success or notImplemented. The last call, vibrate, shows the
 * notImplemented path.
 */
package com.motionaura.app

import bridge.MethodResult
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import support.MethodCall

/** The README's start: MainActivity under Robolectric, sent the Dart side's method calls. */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun start() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val calls = listOf(
            "speak" to mapOf("text" to "Go"),
            "playCountdownBeep" to mapOf("seconds" to 3),
            "playRepWithCount" to mapOf("count" to 5, "speakVoice" to false),
            "playSetCompletedSound" to emptyMap(),
            "vibrate" to emptyMap(),
        )
        // Calls run one after another on the test thread, so the output follows the list order.
        for ((method, arguments) in calls) {
            activity.methodCallHandler.onMethodCall(MethodCall(method, arguments), object : MethodResult {
                override fun success(result: Any?) = println("$method $arguments -> success($result)")
                override fun notImplemented() = println("$method $arguments -> notImplemented()")
            })
        }
    }
}
