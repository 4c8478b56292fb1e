/*
 * Creates the tone generator, speech engine and method-call handler in onCreate. Releases the
 * speech engine and tone generator in onDestroy, before the superclass call.
 */
package com.motionaura.app

import android.app.Activity
import android.media.AudioManager
import android.media.ToneGenerator
import android.os.Bundle
import android.speech.tts.TextToSpeech

import app.channel.ChannelHandler

import messaging.Dispatcher

/**
 * The app's start. Its method-call handler answers the Dart side's speech and tone calls.
 */
class MainActivity : Activity() {
    var toneGenerator: ToneGenerator? = null
    private var textToSpeech: TextToSpeech? = null

    /** Where the Dart side's messenger hands each method call. */
    lateinit var methodCallHandler: Dispatcher

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A volume of 100 is the ToneGenerator maximum, on the music stream.
        toneGenerator = ToneGenerator(AudioManager.STREAM_MUSIC, 100)
        textToSpeech = TextToSpeech(this) { }
        methodCallHandler = ChannelHandler(this, 0)
    }

    fun speak(text: String) {
        // QUEUE_FLUSH drops any speech still queued, and the text doubles as the utterance id.
        textToSpeech?.speak(text, TextToSpeech.QUEUE_FLUSH, null, text)
    }

    override fun onDestroy() {
        textToSpeech?.shutdown()
        toneGenerator?.release()
        super.onDestroy()
    }
}
