/*
 * Adapts one target object to many callback interfaces by casting it to the type each callback
 * needs, with kind choosing the branch when a callback has several uses. Image delivery flows from
 * forward into fail, which either fails or retries the current capture request. Message handlers
 * release instances, notify a key handler, or turn channel replies into PluginException reports.
 * Future callbacks store or hand off a completer and return a descriptive tag string, and
 * onSuccess routes credential results and generic actions. onMethodCall sends tone and speech
 * requests to MainActivity.
 */
package app.channel

import capture.RequestHolder
import capture.RequestQueue

import camera.VideoBinding
import camera.CameraRepo
import camera.ResultCallback
import camera.CallbackInput
import camera.FrameReleaser

import processing.PendingFuture
import processing.SurfaceOutput
import processing.ReleaseTask

import support.MethodCall
import support.Tracer
import support.Executors

import video.StreamUpdateListener
import video.ContextHolder

import bridge.TaskExceptions
import bridge.MethodResult

import messaging.Completable
import messaging.ResultListener
import messaging.Dispatcher

import provider.Provider

import com.google.android.gms.tasks.OnSuccessListener
import com.motionaura.app.MainActivity

import pigeon.Counter
import pigeon.PluginException
import pigeon.InstanceHolder
import pigeon.ApiHolder
import pigeon.PigeonApi
import pigeon.ReplyCallback

import java.util.concurrent.atomic.AtomicBoolean

import okhttp3.Call
import okhttp3.EventListener

import org.json.JSONException
import org.json.JSONObject

import imaging.ServiceLocator

import core.CameraError
import core.ImageProxy

import android.media.ToneGenerator
import android.os.SystemClock
import android.util.Log

import androidx.credentials.playservices.CredentialProviderPlayServicesImpl

import actions.Action
import handlers.Handler

import replies.Replies
import replies.Failures

import collections.ListUtils

import keyboard.KeyHandler

import fetch.ImageCaptureHolder

import audio.AudioSourceHolder

import futures.Listener
import futures.ResultHolder

import async.Supplier

import functions.ProgressCallback

import mappers.Mapper

import results.ListenableResult

/**
 * Shared callback adapter; [kind] selects which behaviour applies to [target].
 */
class ChannelHandler(val target: Any, val kind: Int) :
    OnSuccessListener<Any?>, ResultCallback, Listener, Completable, EventListener.Factory, Supplier,
    ResultListener, ProgressCallback, Dispatcher {

    /**
     * context is not used. Fixing kind at 16 routes onFutureComplete to the video stream branch.
     */
    constructor(context: ContextHolder, binding: VideoBinding) : this(binding, 16)

    /**
     * Ignores the call and returns the target, so every call shares one EventListener instance.
     */
    override fun create(call: Call): EventListener = target as EventListener

    /**
     * arg must be a Long, which is passed unchanged to the Provider target's lookup.
     */
    override fun get(arg: Any?): Any? = (target as Provider).lookup(arg as Long)

    /**
     * The Mapper result is cast to ListenableResult, so a mapper returning any other type throws
     * ClassCastException here.
     */
    override fun apply(arg: Any?): ListenableResult<*> = (target as Mapper).invoke(arg) as ListenableResult<*>

    /**
     * A null image, or an IllegalStateException thrown while acquiring or processing the image, is
     * routed to fail; other exceptions propagate to the caller.
     */
    override fun forward(input: CallbackInput) {
        val locator = target as ServiceLocator
        try {
            val image: ImageProxy? = input.acquireLatestImage()

            if (image != null) {
                locator.process(image)
            } else {
                // A null image is not an exception, so the CameraError is built with a null cause.
                fail(locator, null)
            }
        } catch (e: IllegalStateException) {
            fail(locator, e)
        }
    }

    private fun fail(locator: ServiceLocator, cause: IllegalStateException?) {
        // Returns early when no request is current; the id captured here is what the later re-read
        // of currentRequest is compared against.
        val request = locator.currentRequest ?: return
        val id = request.id
        val error = CameraError(2, "Failed to acquire latest image", cause)
        Tracer.check()
        // Only report if the same request is still the current one.
        val current = locator.currentRequest
        if (current != null && current.id == id) {
            val holder: RequestHolder = current.holder
            val queue: RequestQueue = holder.queue
            Tracer.check()
            if (!holder.aborted) {
                Tracer.check()
                // A positive retry budget is used up one at a time: retries 2 leaves 1 and sets
                // retrying, while retries 0 stays 0 and does not.
                val retries = queue.retries
                val retrying: Boolean
                if (retries > 0) {
                    queue.retries = retries - 1
                    retrying = true
                } else {
                    retrying = false
                }
                // The error is handed to the queue's executor, as a Job built with 7, only when no
                // retry remains.
                if (!retrying) {
                    Tracer.check()
                    queue.executor.execute(Job(7, queue, error))
                }
                // The holder is finished and its completer failed in both cases, and a retry is
                // dispatched only afterwards, so the failed attempt's future already holds the
                // error when the retry starts.
                holder.finish()
                holder.completer.setException(error)
                if (retrying) {
                    holder.dispatcher.retry(queue)
                }
            }
        }
    }

    /**
     * message must be a list whose first element is the Long id of the instance to release.
     */
    override fun handleMessage(message: Any?, call: MethodCall) {
        val api = target as PigeonApi
        val pigeon_instanceArg = (message as List<Any?>)[0] as Long
        var reply: List<Any?>
        try {
            api.registrar.instanceManager.release(pigeon_instanceArg, ReplyCallback(api))
            // A successful release is answered with a wrapped null.
            reply = Replies.wrap(null)
        } catch (t: Throwable) {
            // Errors become a three-element list: code, message and details for a PluginException,
            // otherwise the simple class name, toString and a string that joins the cause and the
            // stack trace.
            reply = when (t) {
                is PluginException -> {
                    ListUtils.fromArray(arrayOf(t.code, t.errorMessage, t.details))
                }
                else -> {
                    ListUtils.fromArray(
                        arrayOf(
                            t::class.java.simpleName,
                            t.toString(),
                            "Cause: " + t.cause + ", Stacktrace: " + Log.getStackTraceString(t),
                        )
                    )
                }
            }
        }
        // The reply is sent after the try, so each message gets exactly one reply whether or not
        // the release threw.
        call.reply(reply)
    }

    override fun onMessageReply(o: Any?) {
        when (kind) {
            18 -> {
                val b = target as ChannelHandler
                // handled stays false when the reply is null, or when it cannot be read as JSON
                // with a boolean handled field.
                var handled = false
                if (o != null) {
                    try {
                        handled = (o as JSONObject).getBoolean("handled")
                    } catch (e: JSONException) {
                        Log.e("KeyEventChannel", "Unable to unpack JSON message: " + e)
                    }
                }
                (b.target as KeyHandler).onKeyEventHandled(handled)
            }

            23 -> {
                val b = (target as Counter).identifier
                // A list with more than one element is an error of code, message and details; a
                // shorter list counts as success and nothing is done.
                if (o is List<*>) {
                    if (o.size > 1) {
                        val error = o[0] as String
                        val errorMessage = o[1] as String
                        val errorDetail = o[2] as String?
                        Failures.create(PluginException(error, errorMessage, errorDetail))
                        Log.e(
                            "PigeonProxyApiRegistrar",
                            "Failed to remove Dart strong reference with identifier: " + b
                        )
                    }
                } else {
                    // Any reply that is not a list, null included, means the removeStrongReference
                    // channel could not be reached; it is recorded as a channel-error with empty
                    // details and logged with the identifier.
                    Failures.create(
                        PluginException(
                            "channel-error",
                            "Unable to establish connection on channel: 'dev.flutter.pigeon.camera_android_camerax.PigeonInternalInstanceManager.removeStrongReference'.",
                            ""
                        )
                    )
                    Log.e(
                        "PigeonProxyApiRegistrar",
                        "Failed to remove Dart strong reference with identifier: " + b
                    )
                }
            }

            // Kinds 25 to 28 and the default branch follow the same reply rules and differ only in
            // the type name reported and whether the owner or the registrar is taken from the
            // target.
            25 -> {
                val b = (target as InstanceHolder).owner
                // Error lists go to reportWithType with the type name; a non-list reply goes to
                // reportChannelError with that type's pigeon_newInstance channel name.
                if (o is List<*>) {
                    if (o.size > 1) {
                        val error = o[0] as String
                        val errorMessage = o[1] as String
                        val errorDetail = o[2] as String?
                        TaskExceptions.reportWithType(
                            PluginException(error, errorMessage, errorDetail),
                            "AspectRatioStrategy",
                            b
                        )
                    }
                } else {
                    TaskExceptions.reportChannelError(
                        "channel-error",
                        "Unable to establish connection on channel: 'dev.flutter.pigeon.camera_android_camerax.AspectRatioStrategy.pigeon_newInstance'.",
                        "",
                        "AspectRatioStrategy",
                        b
                    )
                }
            }

            26 -> {
                val b = (target as InstanceHolder).owner
                if (o is List<*>) {
                    if (o.size > 1) {
                        val error = o[0] as String
                        val errorMessage = o[1] as String
                        val errorDetail = o[2] as String?
                        TaskExceptions.reportWithType(
                            PluginException(error, errorMessage, errorDetail),
                            "Camera",
                            b
                        )
                    }
                } else {
                    TaskExceptions.reportChannelError(
                        "channel-error",
                        "Unable to establish connection on channel: 'dev.flutter.pigeon.camera_android_camerax.Camera.pigeon_newInstance'.",
                        "",
                        "Camera",
                        b
                    )
                }
            }

            27 -> {
                val b = (target as InstanceHolder).owner
                if (o is List<*>) {
                    if (o.size > 1) {
                        val error = o[0] as String
                        val errorMessage = o[1] as String
                        val errorDetail = o[2] as String?
                        TaskExceptions.reportWithType(
                            PluginException(error, errorMessage, errorDetail),
                            "Camera2CameraControl",
                            b
                        )
                    }
                } else {
                    TaskExceptions.reportChannelError(
                        "channel-error",
                        "Unable to establish connection on channel: 'dev.flutter.pigeon.camera_android_camerax.Camera2CameraControl.pigeon_newInstance'.",
                        "",
                        "Camera2CameraControl",
                        b
                    )
                }
            }

            28 -> {
                val b = (target as ApiHolder).registrar
                if (o is List<*>) {
                    if (o.size > 1) {
                        val error = o[0] as String
                        val errorMessage = o[1] as String
                        val errorDetail = o[2] as String?
                        TaskExceptions.reportWithType(
                            PluginException(error, errorMessage, errorDetail),
                            "Camera2CameraInfo",
                            b
                        )
                    }
                } else {
                    TaskExceptions.reportChannelError(
                        "channel-error",
                        "Unable to establish connection on channel: 'dev.flutter.pigeon.camera_android_camerax.Camera2CameraInfo.pigeon_newInstance'.",
                        "",
                        "Camera2CameraInfo",
                        b
                    )
                }
            }

            else -> {
                // Any kind other than 18, 23 and 25 to 28 is reported as CameraCharacteristics,
                // with the registrar taken from an ApiHolder target.
                val b = (target as ApiHolder).registrar
                if (o is List<*>) {
                    if (o.size > 1) {
                        val error =
                            o[0] as String
                        val errorMessage =
                            o[1] as String
                        val errorDetail =
                            o[2] as String?
                        TaskExceptions.reportWithType(
                            PluginException(
                                error,
                                errorMessage,
                                errorDetail
                            ),
                            "CameraCharacteristics",
                            b
                        )
                    }
                } else {
                    TaskExceptions.reportChannelError(
                        "channel-error",
                        "Unable to establish connection on channel: 'dev.flutter.pigeon.camera_android_camerax.CameraCharacteristics.pigeon_newInstance'.",
                        "",
                        "CameraCharacteristics",
                        b
                    )
                }
            }
        }
    }

    /**
     * Each branch takes charge of the completer for its kind of target and returns a string tag
     * describing the future.
     */
    override fun onFutureComplete(future: ResultHolder): Any? {
        when (kind) {
            // Kind 4 stores the completer as the repository's deinit completer while holding the
            // repository's lock.
            4 -> {
                val repository = target as CameraRepo
                synchronized(repository.lock) {
                    repository.deinitCompleter = future
                    return "CameraRepository-deinit"
                }
            }

            5 -> {
                val holder = target as ImageCaptureHolder
                // The fetch runs later on the high-priority executor as a Job built with 16; the
                // tag records the uptime in milliseconds at scheduling, as in "holder
                // [fetch@12345]".
                Executors.highPriority().execute(
                    Job(16, holder, future)
                )
                return holder.toString() + " [fetch@" + SystemClock.uptimeMillis() + "]"
            }

            10 -> {
                val pending = target as PendingFuture
                // Kinds 10 and 11 only store the completer; completing it is left to whoever holds
                // the target.
                pending.completer = future
                return "SettableFuture hashCode: " + pending.hashCode()
            }

            11 -> {
                val output = target as SurfaceOutput
                output.closeCompleter = future
                return "SurfaceOutputImpl close future complete"
            }

            16 -> {
                val binding = target as VideoBinding
                // The future's hash code identifies this stream update both in the session options
                // and in the returned tag.
                val hash = future.hashCode()
                binding.session.config.options.put(
                    "androidx.camera.video.VideoCapture.streamUpdate",
                    hash
                )
                // The same flag is given to both the listener and the FrameReleaser attached to
                // the future, so both read and write one shared state.
                val flag = AtomicBoolean(false)
                val listener = StreamUpdateListener(flag, future, binding)
                future.addListener(
                    FrameReleaser(flag, binding, listener, 10),
                    Executors.direct()
                )
                // The listener is registered with the session only after the releaser has been
                // attached to the future.
                binding.session.register(listener)
                // A hash of 255 gives the tag
                // androidx.camera.video.VideoCapture.streamUpdate[0xff].
                return String.format(
                    "%s[0x%x]",
                    "androidx.camera.video.VideoCapture.streamUpdate",
                    hash
                )
            }

            else -> {
                // Any other kind treats the target as an audio source and schedules a ReleaseTask
                // built with 17 on the source's executor.
                val source = target as AudioSourceHolder
                source.executor.execute(
                    ReleaseTask(
                        17,
                        source,
                        future,
                    )
                )
                return "AudioSource-release"
            }
        }
    }

    override fun onSuccess(result: Any?) {
        // Kinds 0 to 2 pass the result to the credential provider's static callbacks, kinds 6 and
        // 7 invoke an Action, and any other kind invokes a Handler.
        when (kind) {
            0 -> {
                CredentialProviderPlayServicesImpl.onClientSuccess(target as ClientCallback, result)
            }

            1 -> {
                CredentialProviderPlayServicesImpl.onRequestSuccess(target as RequestCallback, result)
            }

            2 -> {
                CredentialProviderPlayServicesImpl.onSignInSuccess(target as SignInCallback, result)
            }

            6 -> {
                (target as Action).invoke(result)
            }

            7 -> {
                (target as Action).invoke(result)
            }
            else -> {
                (target as Handler).invoke(result)
            }
        }
    }

    /**
     * Every recognised method replies success true once its work has been tried, even if a tone
     * fails or no tone generator exists; unrecognised names reply notImplemented.
     */
    override fun onMethodCall(call: MethodCall, result: MethodResult) {
        val activity = target as MainActivity

        when (call.method) {

            "speak" -> {
                // A missing text argument is spoken as an empty string.
                val text =
                    call.argument("text") as String? ?: ""
                activity.speak(text)
                result.success(true)
            }

            "playSetCompletedSound" -> {
                try {
                    // A null toneGenerator skips the tone without error, and an exception from
                    // startTone is printed rather than returned; durations are in milliseconds.
                    activity.toneGenerator?.startTone(ToneGenerator.TONE_PROP_ACK, 250)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                result.success(true)
            }

            "playRepSound" -> {
                try {
                    activity.toneGenerator?.startTone(ToneGenerator.TONE_PROP_BEEP, 120)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                result.success(true)
            }

            "playCountdownBeep" -> {
                // A missing seconds argument becomes 0, so it and any non-positive value play the
                // 300 ms acknowledgement tone, while seconds 3 plays an 80 ms beep.
                val seconds =
                    call.argument("seconds") as Int? ?: 0

                try {
                    if (seconds > 0) {
                        activity.toneGenerator?.startTone(ToneGenerator.TONE_PROP_BEEP, 80)
                    } else {
                        activity.toneGenerator?.startTone(ToneGenerator.TONE_PROP_ACK, 300)
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }

                result.success(true)
            }

            "playRepWithCount" -> {

                // count has no default, and a null or non-positive count is never spoken.
                val count =
                    call.argument("count") as Int?

                val speakVoice =
                    call.argument("speakVoice") as Boolean? ?: true

                // Voice and beep both default to true, so count 4 with no flags plays a 120 ms
                // beep and then speaks "4".
                val playBeep =
                    call.argument("playBeep") as Boolean? ?: true

                if (playBeep) {
                    try {
                        activity.toneGenerator?.startTone(ToneGenerator.TONE_PROP_BEEP, 120)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }

                if (speakVoice) {
                    if (count != null && count > 0) {
                        activity.speak(count.toString())
                    }
                }

                result.success(true)
            }

            else -> result.notImplemented()
        }

    }
}
