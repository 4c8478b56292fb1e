/*
 * Exercises TaskDispatcher across the argument combinations it is built from. Each test pairs a
 * leading integer with the objects one case needs, then calls that case's entry point:
 * resetAndNotify, updateFormat, resolvePlatformInfo, startTask, apply, onFailure, onComplete or
 * forward. Asynchronous results are awaited with bounded timeouts, so a hang fails the test
 * instead of blocking it. Renderer work is pushed onto the renderer's own thread through
 * onGlThread, and its outcome comes back as a Throwable, which lets the tests check rules bound to
 * that thread.
 */
package dispatch

import android.os.CancellationSignal
import auth.SignInRequest
import camera.CameraConfig
import camera.CaptureProcessor
import camera.DeferredSurface
import camera.Options
import camera.ResultCallback
import camera.SessionSurface
import camera.SurfaceClosedException
import channel.CompletionHandler
import channel.ReplyCallback
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.Status
import com.google.android.gms.tasks.Tasks
import concurrent.TaskContext
import core.CameraCore
import credentials.CredentialException
import credentials.InterruptedCredential
import credentials.NoCredentialException
import gl.Quality
import image.FocusRequest
import image.ImageConfig
import image.ImageInfo
import image.RendererSpec
import info.ProviderInfo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import platform.PlatformInfo
import plugin.Continuation
import plugin.TaskHandler
import processing.RendererHost
import renderer.GlRenderer
import result.Result
import session.CameraSession
import session.CaptureSession
import session.FocusController
import session.SessionOpener
import shared.CoreHolder
import signin.CredentialRequest
import state.SessionState
import util.Futures
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference

@RunWith(RobolectricTestRunner::class)
class TaskDispatcherTest {
    /**
     * Waits up to five seconds and returns the cause of an ExecutionException, or null if the
     * future succeeded; a timeout is not caught and fails the test.
     */
    private fun failure(future: java.util.concurrent.Future<*>) =
        try {
            future.get(5, TimeUnit.SECONDS)
            null
        } catch (e: ExecutionException) {
            e.cause
        }

    /**
     * Runs work through the renderer's submit and stores its exception, or null, in a TaskContext.
     * It then blocks up to five seconds, so failures on the renderer's thread surface on the test
     * thread.
     */
    private fun onGlThread(renderer: GlRenderer, work: () -> Unit): Throwable? {
        val done = TaskContext()
        renderer.submit({ done.set(runCatching(work).exceptionOrNull()) }, session.ExecutionPolicy(0))
        return done.future.get(5, TimeUnit.SECONDS) as Throwable?
    }

    /**
     * Waits for the dispatcher built from the new renderer and spec to finish, so every caller
     * starts from a renderer that has been through that setup.
     */
    private fun initialised(spec: RendererSpec) =
        GlRenderer().also { Futures.getFuture(TaskDispatcher(it, spec)).get(5, TimeUnit.SECONDS) }

    @Test
    fun resetClearsTheSessionBeforeCompleting() {
        val state = SessionState(true)
        val seen = ArrayList<Boolean>()
        // The completer records state.active when it runs, so a single false proves the session
        // was cleared before completion, not after.
        TaskDispatcher(0, state, channel.Completer { seen.add(state.active) }).resetAndNotify(object : CompletionHandler {})
        assertEquals(listOf(false), seen)
    }

    @Test
    fun formatFollowsYuvSupportOnTheGlThread() {
        val spec = RendererSpec()
        val renderer = initialised(spec)
        val yuv = TaskDispatcher(0, renderer, ImageConfig { true })
        // Null means the update ran on the renderer's thread without throwing.
        assertEquals(null, onGlThread(renderer) { yuv.updateFormat(ImageInfo(true)) })
        // Repeating the same YUV update leaves one entry, so an unchanged format is applied only
        // once.
        onGlThread(renderer) { yuv.updateFormat(ImageInfo(true)) }
        assertEquals(listOf(Quality.YUV to spec), renderer.state.appliedFormats)
        // Between a config that rejects YUV and an image without YUV, exactly one DEFAULT entry is
        // added after YUV.
        onGlThread(renderer) { TaskDispatcher(0, renderer, ImageConfig { false }).updateFormat(ImageInfo(true)) }
        onGlThread(renderer) { yuv.updateFormat(ImageInfo(false)) }
        assertEquals(listOf(Quality.YUV, Quality.DEFAULT), renderer.state.appliedFormats.map { it.first })
    }

    @Test
    fun formatNeedsAnInitialisedRendererAndItsThread() {
        val renderer = initialised(RendererSpec())
        val update = { TaskDispatcher(0, renderer, ImageConfig { true }).updateFormat(ImageInfo(true)) }
        // Called from the test thread instead of the renderer's, the update throws
        // IllegalStateException.
        assertTrue(runCatching(update).exceptionOrNull() is IllegalStateException)
        renderer.state.initialized.set(false)
        // On the right thread but with initialized cleared it still throws, and neither attempt
        // applies a format.
        assertTrue(onGlThread(renderer, update) is IllegalStateException)
        assertTrue(renderer.state.appliedFormats.isEmpty())
    }

    @Test
    fun platformInfoByProviderType() {
        val context = RuntimeEnvironment.getApplication()
        val packages = shadowOf(context.packageManager)
        // Builds a dispatcher for one provider type and reads its PlatformInfo, with the supplier
        // handing over the Robolectric application.
        fun info(type: Int) = TaskDispatcher(0, "name", ProviderInfo(type))
            .resolvePlatformInfo { context } as PlatformInfo
        // Type 7 reports the target SDK and type 8 the minimum SDK.
        assertEquals(PlatformInfo("name", context.applicationInfo.targetSdkVersion.toString()), info(7))
        assertEquals(context.applicationInfo.minSdkVersion.toString(), info(8).value)
        // Type 9 is empty with no feature declared, "auto" once automotive is declared, and
        // "watch" once watch is added too, so watch wins over automotive.
        assertEquals("", info(9).value)
        packages.setSystemFeature("android.hardware.type.automotive", true)
        assertEquals("auto", info(9).value)
        packages.setSystemFeature("android.hardware.type.watch", true)
        assertEquals("watch", info(9).value)
        // Type 3 is empty with no installer set; once one is set, its space and slash become
        // underscores.
        assertEquals("", info(3).value)
        context.packageManager.setInstallerPackageName(context.packageName, "store app/1")
        assertEquals("store_app_1", info(3).value)
    }

    @Test
    fun startTaskRunsEachStepAndCompletesIt() {
        val spec = RendererSpec()
        val host = RendererHost(GlRenderer())
        // Waiting on the host-based dispatcher yields null and leaves spec as the renderer's
        // current config.
        assertEquals(null, Futures.getFuture(TaskDispatcher(host, spec)).get(5, TimeUnit.SECONDS))
        assertSame(spec, host.renderer.state.currentConfig)

        val flashes = ArrayList<String>()
        val flash = TaskContext()
        val camera = CameraSession(Executors.newSingleThreadScheduledExecutor())
        val onScreen = AtomicReference(Runnable { flashes.add("on") })
        // startTask returns the name of the step it started; the flash runs asynchronously, so
        // flashes is checked only after the context completes.
        assertEquals("OnScreenFlashStart", TaskDispatcher(23, camera, onScreen).startTask(flash))
        flash.future.get(5, TimeUnit.SECONDS)
        assertEquals(listOf("on"), flashes)

        val focus = TaskContext()
        // The controller runs submitted work inline, so the focus result is ready without waiting.
        val controller = FocusController { it.run() }
        assertEquals("startFocusAndMetering", TaskDispatcher(25, controller, FocusRequest(listOf(0.5f))).startTask(focus))
        assertEquals(true, focus.future.get())

        val zoomed = TaskContext()
        // The zoom callback's 2.5 is the value that completes the context.
        assertEquals("setZoomRatio", TaskDispatcher(3, zoom.ZoomControl { it.run() }, zoom.Callback { 2.5f }).startTask(zoomed))
        assertEquals(2.5f, zoomed.future.get())
    }

    @Test
    fun pictureUsesTheConfiguredQualityAndRotation() {
        val spec = RendererSpec()
        val processor = CaptureProcessor(CoreHolder(CameraCore(CameraCore.ImageCapture(initialised(spec)))))
        val plain = CameraConfig(Options())
        val set = CameraConfig(Options().apply { put(CameraConfig.OPTION_QUALITY, 80); put(CameraConfig.OPTION_ROTATION, 90) })
        // Empty options give quality 100 and rotation 0; set options pass through as 80 and 90.
        assertEquals(GlRenderer.Snapshot(spec, 100, 0), TaskDispatcher(6, processor, arrayListOf(plain)).apply(null).get(5, TimeUnit.SECONDS))
        assertEquals(GlRenderer.Snapshot(spec, 80, 90), TaskDispatcher(6, processor, arrayListOf(set)).apply(null).get(5, TimeUnit.SECONDS))
        // A core without an ImageCapture makes the returned future fail with a not-ready message
        // instead of apply throwing.
        val notReady = CaptureProcessor(CoreHolder(CameraCore(null)))
        assertEquals("Failed to take picture: pipeline is not ready.",
            failure(TaskDispatcher(6, notReady, arrayListOf(plain)).apply(null))!!.message)
    }

    @Test
    fun reopeningClosesTheSurfaceFirst() {
        val opener = SessionOpener()
        val surface = SessionSurface()
        // Once the opened session is returned, the surface is already closed, and the session is
        // the opener's own.
        val opened = TaskDispatcher(22, opener, surface).apply(null).get()
        assertTrue(surface.closed)
        assertSame(opener.session, opened)
    }

    @Test
    fun delayedCallableCompletesAfterThreeSeconds() {
        val camera = CameraSession(Executors.newSingleThreadScheduledExecutor())
        val start = System.nanoTime()
        // The scheduler's value arrives only after at least three seconds, measured with nanoTime
        // so wall-clock changes cannot skew the check.
        val future = TaskDispatcher(24, camera, concurrent.Scheduler { "timed out" }).apply(null)
        assertEquals("timed out", future.get(10, TimeUnit.SECONDS))
        assertTrue(TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - start) >= 3000)
    }

    @Test
    fun captureSessionNeedsEverySurface() {
        val deferred = arrayListOf(DeferredSurface(), DeferredSurface(), DeferredSurface())
        val open = TaskDispatcher(0, CaptureSession(), deferred)
        // With every surface present, the future yields the list unchanged.
        assertEquals(listOf("s0", "s1"), open.apply(listOf("s0", "s1")).get())
        val empty = failure(open.apply(emptyList<Any>()))!!
        assertTrue(empty is IllegalArgumentException)
        assertEquals("Unable to open capture session without surfaces", empty.message)
        // Nulls at indexes 1 and 2 fail with a SurfaceClosedException naming deferred[1], the
        // first missing surface.
        val closed = failure(open.apply(listOf("s0", null, null))) as SurfaceClosedException
        assertSame(deferred[1], closed.surface)
    }

    @Test
    fun signInFailuresReachTheRequestUnlessCanceled() {
        val errors = ArrayList<CredentialException>()
        // The executor runs inline, and the handler collects every exception that reaches the
        // request.
        val request = CredentialRequest({ it.run() }) { errors.add(it) }
        TaskDispatcher(1, request, CancellationSignal()).onFailure(ApiException(Status(7, "network")))
        TaskDispatcher(2, request, CancellationSignal()).onFailure(ApiException(Status(16, "canceled")))
        // A cancelled signal drops the failure, so only two errors arrive.
        TaskDispatcher(1, request, CancellationSignal().apply { cancel() }).onFailure(RuntimeException("late"))
        // Status 7 under 1 becomes InterruptedCredential and status 16 under 2 becomes
        // NoCredentialException, each message naming the step, the status code and the message.
        assertTrue(errors[0] is InterruptedCredential)
        assertEquals("During begin sign in, failure response from one tap: 7: network", errors[0].message)
        assertTrue(errors[1] is NoCredentialException)
        assertEquals("During get sign-in intent, failure response from one tap: 16: canceled", errors[1].message)
        assertEquals(2, errors.size)
    }

    @Test
    fun completedTasksAreForwarded() {
        val got = ArrayList<Any?>()
        val continuation = Continuation { got.add(it.value) }
        val reply = ReplyCallback { got.add(it.value) }
        val failed = IllegalStateException("failed")
        val handler = TaskHandler()
        TaskDispatcher(8, handler, continuation).onComplete(Tasks.forResult("value"))
        TaskDispatcher(9, handler, reply).onComplete(Tasks.forResult("value"))
        TaskDispatcher(12, handler, reply).onComplete(Tasks.forException(failed))
        TaskDispatcher(15, handler, continuation).onComplete(Tasks.forException(failed))
        // A continuation receives the task's result while a reply callback gets Unit on success;
        // both receive the exception on failure.
        assertEquals(listOf("value", Unit, failed, failed), got)
    }

    @Test
    fun signInCompletionGivesTheConvertedRequestOrTheFailure() {
        val got = ArrayList<Result>()
        val request = SignInRequest(mapOf("serverClientId" to "id"))
        val failed = IllegalStateException("failed")
        TaskDispatcher(0, Continuation { got.add(it) }, request).onComplete(Tasks.forResult(null))
        TaskDispatcher(0, Continuation { got.add(it) }, request).onComplete(Tasks.forException(failed))
        // Success hands on request.options and ignores the task's null result, while failure hands
        // on the exception.
        assertEquals(listOf(request.options, failed), got.map { it.value })
    }

    @Test
    fun forwardHandsOnThePipeline() {
        val pipeline = pipeline.Pipeline { null }
        val got = ArrayList<Any>()
        // The callback receives the pipeline itself, not the null that the lambda returns.
        TaskDispatcher(0, pipeline, ResultCallback { got.add(it) }).forward { null }
        assertEquals(listOf(pipeline), got)
        assertFalse(got.isEmpty())
    }
}
