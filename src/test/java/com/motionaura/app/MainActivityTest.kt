/*
 * Drives MainActivity's method-call handler directly under Robolectric and checks the speech,
 * tones and replies it produces. Each test gets a fresh activity from start and sends calls
 * through call. A single MethodResult funnels every reply into the shared replies list. The
 * TextToSpeech and ToneGenerator shadows record what was spoken and played, and each test compares
 * those recordings and the replies in call order.
 */
package com.motionaura.app

import android.media.ToneGenerator
import bridge.MethodResult
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.shadows.ShadowToneGenerator
import support.MethodCall
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private lateinit var activity: MainActivity
    /**
     * Holds replies in arrival order; notImplemented is stored as the string "notImplemented" so
     * both kinds of reply compare in one list.
     */
    private val replies = ArrayList<Any?>()

    private val result = object : MethodResult {
        override fun success(result: Any?) {
            replies.add(result)
        }

        override fun notImplemented() {
            replies.add("notImplemented")
        }
    }

    @Before
    fun start() {
        // setup() takes the activity through its lifecycle before every test, and JUnit's new
        // instance per test gives each one an empty replies list.
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    /**
     * The arguments map is built from the given pairs, so an omitted pair leaves its key absent,
     * which the tests use to check defaults.
     */
    private fun call(method: String, vararg arguments: Pair<String, Any?>) =
        activity.methodCallHandler.onMethodCall(MethodCall(method, mapOf(*arguments)), result)

    /**
     * Reads from the most recently created TextToSpeech, so it relies on the activity having made
     * one.
     */
    private fun spoken() = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).spokenTextList

    /**
     * Pairs each played tone's type with its duration so a whole sequence compares in one
     * assertEquals against pairs built by ms.
     */
    private fun tones() = ShadowToneGenerator.getPlayedTones().map { it.type() to it.duration() }

    private fun ms(type: Int, millis: Long) = type to Duration.ofMillis(millis)

    @Test
    fun speakSpeaksTheTextOrNothing() {
        call("speak", "text" to "Go")
        // With no text argument, the test expects an empty string to be spoken rather than
        // nothing.
        call("speak")
        assertEquals(listOf("Go", ""), spoken())
        assertEquals(listOf(true, true), replies)
    }

    @Test
    fun soundsPlayTheirTonesAndAlwaysSucceed() {
        call("playSetCompletedSound")
        call("playRepSound")
        assertEquals(listOf(ms(ToneGenerator.TONE_PROP_ACK, 250), ms(ToneGenerator.TONE_PROP_BEEP, 120)), tones())
        // With the generator cleared, a rep sound must still reply true.
        activity.toneGenerator = null
        call("playRepSound")
        assertEquals(listOf(true, true, true), replies)
    }

    @Test
    fun countdownBeepsWhileSecondsRemain() {
        call("playCountdownBeep", "seconds" to 3)
        call("playCountdownBeep", "seconds" to 0)
        call("playCountdownBeep")
        val ack = ms(ToneGenerator.TONE_PROP_ACK, 300)
        // Seconds 3 gives an 80 ms beep, while seconds 0 and a missing seconds both give the 300
        // ms ack.
        assertEquals(listOf(ms(ToneGenerator.TONE_PROP_BEEP, 80), ack, ack), tones())
        assertEquals(listOf(true, true, true), replies)
    }

    @Test
    fun repWithCountBeepsAndSpeaksAsAsked() {
        call("playRepWithCount", "count" to 5)
        call("playRepWithCount", "count" to 0)
        call("playRepWithCount", "count" to 6, "speakVoice" to false)
        call("playRepWithCount", "count" to 7, "playBeep" to false)
        // Count 0 speaks nothing and speakVoice false silences 6, while playBeep false drops only
        // 7's tone, leaving beeps for 5, 0 and 6.
        assertEquals(listOf("5", "7"), spoken())
        assertEquals(List(3) { ms(ToneGenerator.TONE_PROP_BEEP, 120) }, tones())
        assertEquals(List(4) { true }, replies)
    }

    @Test
    fun unknownMethodIsNotImplemented() {
        // A method name the handler does not recognise gets notImplemented instead of success.
        call("vibrate")
        assertEquals(listOf("notImplemented"), replies)
    }
}
