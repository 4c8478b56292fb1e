/*
 * Adapts one object to several callback interfaces. The integer kind picks the branch each
 * callback runs, and first and second are cast to the types that branch expects. Each method casts
 * the two stored arguments and hands work to renderers, executors, futures or task handlers.
 * resetAndNotify, updateFormat, resolvePlatformInfo and forward never read kind. All three fields
 * are fixed at construction, so a caller must pair each kind with arguments of the matching types;
 * otherwise the casts throw ClassCastException.
 */
package dispatch

import android.content.Context
import android.os.CancellationSignal

import auth.SignInRequest

import camera.CallbackInput
import camera.CameraConfig
import camera.CaptureProcessor
import camera.DeferredSurface
import camera.ResultCallback
import camera.SessionSurface
import camera.SurfaceClosedException
import camera.TaskRunnable

import channel.Completer
import channel.CompletionHandler
import channel.ReplyCallback

import com.google.android.gms.common.api.ApiException
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.Task
import com.google.firebase.FirebaseCommonRegistrar

import components.Interceptor

import concurrent.Listener
import concurrent.Scheduler
import concurrent.TaskContext

import core.CameraCore

import credentials.CanceledCredential
import credentials.CredentialException
import credentials.GetCredentialException
import credentials.InterruptedCredential
import credentials.NoCredentialException

import errors.TaskExceptions

import futures.DelayedCallable
import futures.FailedFuture
import futures.ImmediateFutures
import futures.Supplier

import gl.Quality
import gl.ThreadUtils

import image.FocusRequest
import image.ImageConfig
import image.ImageInfo
import image.ImageListener
import image.RendererSpec

import info.ProviderInfo

import intent.PendingRequest
import intent.PendingRunnable

import java.util.Objects
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference

import listenable.ListenableResult

import pipeline.Pipeline

import platform.PlatformInfo

import plugin.Continuation
import plugin.TaskHandler

import processing.RendererHost

import renderer.GlRenderer
import renderer.PictureTask

import result.Result

import retry.RetryableCodes

import session.CameraSession
import session.CaptureSession
import session.ExecutionPolicy
import session.FocusController
import session.ServiceLocator
import session.SessionOpener

import app.channel.CancellationUtils

import signin.CredentialRequest
import signin.RequestRunnable

import state.SessionState

import support.ExecutorProvider
import support.TaskConverter

import util.Futures
import util.Logger

import zoom.Callback
import zoom.ZoomControl

/**
 * TaskDispatcher routes each callback it receives to one of several operations.
 *
 * @param kind selects which operation is performed
 * @param first holds the operation specific first argument
 * @param second holds the operation specific second argument.
 */
class TaskDispatcher(val kind: Int, val first: Any?, val second: Any?) :
    ResultCallback,
    OnFailureListener,
    ImageListener,
    Listener,
    Supplier,
    OnCompleteListener<Any?>,
    Interceptor {

    /**
     * Clears the session flag and passes the handler on to the completer.
     */
    fun resetAndNotify(handler: CompletionHandler) {
        // Any kind works here as long as first is a SessionState and second a Completer. The flag
        // is cleared before complete is called, so anything the completer runs on this thread
        // already sees the session as inactive.
        val sessionState = first as SessionState
        val completer = second as Completer
        sessionState.active = false
        completer.complete(handler)
    }

    /**
     * Switches the renderer's input format between YUV and the default
     * based on the provided ImageInfo.
     */
    override fun updateFormat(info: ImageInfo) {
        val renderer = first as GlRenderer
        val config = second as ImageConfig

        // YUV is chosen only when the capabilities support it and the ImageInfo asks for it. For
        // example, yuvRequested true on a configuration without YUV support still yields DEFAULT.
        val format: Quality = if (config.capabilities.supportsYuv() && info.yuvRequested) {
            Quality.YUV
        } else {
            Quality.DEFAULT
        }

        val state = renderer.state
        // The format is changed only after these checks on the initialised flag and on the GL
        // thread, so the state is only written after both checks have run.
        ThreadUtils.checkFlag(state.initialized, true)
        ThreadUtils.checkThread(state.glThread as Thread)

        // Reapplying is skipped when the format is unchanged, so repeated calls with the same
        // ImageInfo do no work beyond the checks.
        if (state.inputFormat != format) {
            state.inputFormat = format
            state.applyFormat(state.currentConfig)
        }
    }

    /**
     * Any kind works here. provider.type picks which value is read, and name is paired with that
     * value in the returned PlatformInfo. Every branch yields an empty string rather than null
     * when the value is missing.
     */
    override fun resolvePlatformInfo(container: ServiceLocator): Any {
        val name = first as String
        val provider = second as ProviderInfo

        // The Context comes from the locator, so the container passed in must be able to supply
        // one.
        val context = container.get(Context::class.java) as Context

        val value = when (provider.type) {
            // Type 7 gives the app's target SDK level as text; for example, 34 becomes "34".
            7 -> {
                val applicationInfo = context.applicationInfo
                applicationInfo?.targetSdkVersion?.toString() ?: ""
            }

            // Type 8 gives the app's minimum SDK level as text in the same way.
            8 -> {
                val applicationInfo = context.applicationInfo
                applicationInfo?.minSdkVersion?.toString() ?: ""
            }

            // Device type derived from the system features
            9 -> {
                // Features are tested in this order, so a device that reports more than one of
                // them gets the first match, for example television before watch.
                if (context.packageManager.hasSystemFeature("android.hardware.type.television")) {
                    "tv"
                } else if (context.packageManager.hasSystemFeature("android.hardware.type.watch")) {
                    "watch"
                } else if (context.packageManager.hasSystemFeature("android.hardware.type.automotive")) {
                    "auto"
                } else if (context.packageManager.hasSystemFeature("android.hardware.type.embedded")) {
                    "embedded"
                } else {
                    ""
                }
            }

            else -> {
                // Every other type reports the installing package, and an app with no recorded
                // installer yields an empty string.
                val installerPackageName = context.packageManager.getInstallerPackageName(context.packageName)
                if (installerPackageName != null) FirebaseCommonRegistrar.safeValue(installerPackageName) else ""
            }
        }
        return PlatformInfo(name, value)
    }

    /**
     * Each branch queues work that receives taskContext and then returns a fixed label string. The
     * return value is that label, not the work's result, so the queued work finishes later on its
     * executor.
     */
    override fun startTask(taskContext: TaskContext): Any {
        when (kind) {
            4 -> {
                val renderer = first as GlRenderer
                val spec = second as RendererSpec

                // Kinds 4 and 5 differ only in the target, a GlRenderer or a RendererHost. Both
                // submit with ExecutionPolicy(0) and return the same label.
                renderer.submit(TaskRunnable(renderer, spec, taskContext), ExecutionPolicy(0))
                return "Init GlRenderer"
            }

            5 -> {
                val host = first as RendererHost
                val spec = second as RendererSpec
                val policy = ExecutionPolicy(0)
                host.submit(TaskRunnable(host, spec, taskContext), policy)
                return "Init GlRenderer"
            }

            23 -> {
                val session = first as CameraSession
                val reference = second as AtomicReference<*>

                // This runs on the executor from ExecutorProvider rather than on one taken from
                // the session.
                ExecutorProvider.executor().execute(TaskRunnable(session, reference, taskContext, 17))
                return "OnScreenFlashStart"
            }

            25 -> {
                val controller = first as FocusController
                val request = second as FocusRequest

                // Focus requests, like the zoom requests below, run on their controller's own
                // executor.
                controller.executor.execute(TaskRunnable(controller, taskContext, request, 18))
                return "startFocusAndMetering"
            }

            else -> {
                // Any kind not matched above ends up here and must carry a ZoomControl and a
                // Callback.
                val zoomControl = first as ZoomControl
                val callback = second as Callback
                zoomControl.executor.execute(TaskRunnable(zoomControl, taskContext, callback, 19))
                return "setZoomRatio"
            }
        }
    }

    /**
     * Most failures are returned as FailedFuture values instead of being thrown; a cast failure on
     * mismatched arguments still throws.
     */
    override fun apply(input: Any?): ListenableResult {
        when (kind) {
            6 -> {
                val processor = first as CaptureProcessor
                val configs = second as ArrayList<*>

                val holder = processor.holder
                // Only the first CameraConfig is read, so an empty list makes configs[0] throw.
                // requireNonNull throws if retrieve yields null.
                val quality = (configs[0] as CameraConfig).options.retrieve(CameraConfig.OPTION_QUALITY, 100) as Int?
                val qualityValue: Int = Objects.requireNonNull<Int>(quality)
                val rotation = (configs[0] as CameraConfig).options.retrieve(CameraConfig.OPTION_ROTATION, 0) as Int?
                val rotationValue: Int = Objects.requireNonNull<Int>(rotation)
                val imageCapture = (holder.core as CameraCore).imageCapture

                // With no image capture on the core, no picture is attempted and the returned
                // future fails with the pipeline-not-ready message.
                val result: ListenableResult = if (imageCapture != null) {
                    val renderer = imageCapture.renderer
                    val pictureTask = PictureTask(renderer, qualityValue, rotationValue)
                    ImmediateFutures.wrap(Futures.getFuture(pictureTask))
                } else {
                    val e = Exception("Failed to take picture: pipeline is not ready.")
                    FailedFuture(e, 1)
                }
                return result
            }

            22 -> {
                val opener = first as SessionOpener
                val surface: DeferredSurface = second as SessionSurface

                // The opener is reset and the surface closed before openSession runs, and the
                // future from openSession is returned as is.
                opener.reset()
                surface.close()
                return opener.openSession()
            }

            24 -> {
                val session = first as CameraSession
                val scheduler = second as Scheduler

                // Three seconds converts to 3000 ms, which is the delay handed to DelayedCallable
                // along with the session's scheduled executor.
                val timeoutMillis = TimeUnit.SECONDS.toMillis(3L)
                val executor: ScheduledExecutorService = session.scheduler
                val delayedCallable = DelayedCallable(scheduler, executor, timeoutMillis, 1)
                return Futures.getFuture(delayedCallable)
            }

            else -> {
                val session = first as CaptureSession
                val deferredSurfaces = second as ArrayList<*>

                // input is the list of resolved surfaces, indexed the same way as
                // deferredSurfaces, so a null at index i is blamed on deferredSurfaces[i].
                val list = input as List<*>
                Logger.debug(
                    "SyncCaptureSessionBase",
                    "[$session] getSurface done with results: $list"
                )

                // An empty list is rejected first. Otherwise the first null is reported; for
                // example, results [s0, null, null] fail with deferredSurfaces[1] attached to the
                // SurfaceClosedException.
                val result: ListenableResult = if (list.isEmpty()) {
                    val e = IllegalArgumentException("Unable to open capture session without surfaces")
                    FailedFuture(e, 1)
                } else if (list.contains(null)) {
                    val index = list.indexOf(null)
                    val surface = deferredSurfaces[index] as DeferredSurface
                    val exception = SurfaceClosedException(
                        "Surface closed",
                        surface
                    )
                    FailedFuture(exception, 1)
                } else {
                    // Only a non-empty list with no null entries succeeds, and it is passed on
                    // unchanged.
                    ImmediateFutures.immediate(list)
                }
                return result
            }
        }
    }

    /**
     * Kind 1 handles begin sign-in failures and every other kind handles sign-in intent failures.
     * Both turn the exception into a CredentialException and deliver it on the request's executor.
     */
    override fun onFailure(e: Exception) {
        when (kind) {
            1 -> {
                val request = this.first as CredentialRequest
                val signal = this.second as CancellationSignal

                // Only an ApiException whose status code is in RetryableCodes maps to an interrupted
                // error. Any other exception, including other types, maps to no credentials.
                val type: String = if (e is ApiException &&
                    RetryableCodes.codes.contains(e.statusCode)
                ) {
                    "GET_INTERRUPTED"
                } else {
                    "GET_NO_CREDENTIALS"
                }

                // The caught exception's message is kept in the text; if it has none, the text
                // ends with "null".
                val message = "During begin sign in, failure response from one tap: ${e.message}"

                val exception: CredentialException = when (type) {
                    "GET_NO_CREDENTIALS" -> NoCredentialException(message)
                    "GET_INTERRUPTED" -> InterruptedCredential(message)
                    "GET_CANCELED_TAG" -> CanceledCredential(message)
                    else -> GetCredentialException(message)
                }

                // If the cancellation signal has already fired, the error is dropped and nothing
                // is delivered.
                if (!CancellationUtils.isCanceled(signal)) {
                    val executor = request.executor()
                    executor.execute(RequestRunnable(request, exception, 0))
                }
            }
            else -> {
                val request = this.first as PendingRequest
                val signal = this.second as CancellationSignal

                // For example, an ApiException whose status code is outside RetryableCodes and a
                // plain IOException both end up as NoCredentialException here.
                val type: String = if (e is ApiException &&
                    RetryableCodes.codes.contains(e.statusCode)
                ) {
                    "GET_INTERRUPTED"
                } else {
                    "GET_NO_CREDENTIALS"
                }

                val message = "During get sign-in intent, failure response from one tap: ${e.message}"

                val exception: CredentialException = when (type) {
                    "GET_NO_CREDENTIALS" -> NoCredentialException(message)
                    "GET_INTERRUPTED" -> InterruptedCredential(message)
                    "GET_CANCELED_TAG" -> CanceledCredential(message)
                    else -> GetCredentialException(message)
                }

                if (!CancellationUtils.isCanceled(signal)) {
                    val executor = request.executor()
                    // This differs from kind 1 only in the message prefix and in the runnable that
                    // carries the exception to the executor.
                    executor.execute(PendingRunnable(request, exception, 1))
                }
            }
        }
    }

    /**
     * Forwards the completed task to the matching handler, or for any other kind
     * converts the sign-in request into a result for the continuation.
     */
    override fun onComplete(task: Task<Any?>) {
        // Kinds 8 to 20 pass the task straight to TaskHandler. Kinds 9, 10, 11, 15, 19 and 20 use
        // forwardCompletion and the rest use forwardResult. The receiver is a Continuation for 8,
        // 15 and 16 and a ReplyCallback for the others.
        when (kind) {
            8 -> {
                val handler = first as TaskHandler
                val continuation = second as Continuation

                TaskHandler.forwardResult(task, continuation)
            }

            9 -> {
                val handler = first as TaskHandler
                val callback = second as ReplyCallback

                TaskHandler.forwardCompletion(task, callback)
            }

            10 -> {
                val handler = first as TaskHandler
                val callback = second as ReplyCallback
                TaskHandler.forwardCompletion(task, callback)
            }

            11 -> {
                val handler = first as TaskHandler
                val callback = second as ReplyCallback
                TaskHandler.forwardCompletion(task, callback)
            }

            12 -> {
                val handler = first as TaskHandler
                val callback = second as ReplyCallback
                TaskHandler.forwardResult(task, callback)
            }

            13 -> {
                val handler = first as TaskHandler
                val callback = second as ReplyCallback
                TaskHandler.forwardResult(task, callback)
            }

            14 -> {
                val handler = first as TaskHandler
                val callback = second as ReplyCallback
                TaskHandler.forwardResult(task, callback)
            }

            15 -> {
                val handler = first as TaskHandler
                val continuation = second as Continuation
                TaskHandler.forwardCompletion(task, continuation)
            }

            16 -> {
                val handler = first as TaskHandler
                val continuation = second as Continuation
                TaskHandler.forwardResult(task, continuation)
            }

            17 -> {
                val handler = first as TaskHandler
                val callback = second as ReplyCallback
                TaskHandler.forwardResult(task, callback)
            }

            18 -> {
                val handler = first as TaskHandler
                val callback = second as ReplyCallback
                TaskHandler.forwardResult(task, callback)
            }

            19 -> {
                val handler = first as TaskHandler
                val callback = second as ReplyCallback
                TaskHandler.forwardCompletion(task, callback)
            }

            20 -> {
                val handler = first as TaskHandler
                val callback = second as ReplyCallback
                TaskHandler.forwardCompletion(task, callback)
            }

            else -> {
                // For any kind outside 8 to 20 the roles change: first is the Continuation and
                // second is a SignInRequest.
                val continuation = first as Continuation
                val request = second as SignInRequest

                if (task.isSuccessful) {
                    // On success the result is built from the request rather than from the task's
                    // value, and the !! throws if the converter returns null.
                    val holder = TaskConverter.convert(request)!!
                    continuation.invoke(Result(holder))
                } else {
                    // On failure the task's failure is wrapped instead, so either way the
                    // continuation is invoked once with a Result.
                    val failure = TaskExceptions.failureOf(task)
                    continuation.invoke(Result(failure))
                }
            }
        }
    }

    /**
     * This never reads kind or input. It calls the stored callback's forward with the stored
     * Pipeline, so the Pipeline becomes that callback's input.
     */
    override fun forward(input: CallbackInput) {
        val pipeline = this.first as Pipeline
        val callback = this.second as ResultCallback

        callback.forward(pipeline)
    }

    /**
     * Fixes kind at 4, so startTask submits an initialisation task to this renderer and returns
     * its label.
     */
    constructor(
        renderer: GlRenderer,
        spec: RendererSpec,
    ) : this(4, renderer, spec)

    /**
     * Fixes kind at 5, the RendererHost counterpart of the constructor above.
     */
    constructor(
        host: RendererHost,
        spec: RendererSpec,
    ) : this(5, host, spec)
}
