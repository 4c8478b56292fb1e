/*
 * Tests the channel handler by building it around one target, usually with a kind, then driving
 * one entry point and checking what reaches the target. Each test wires small real objects with
 * inline executors, so work finishes before the assertions run.
 */
package app.channel

import actions.Action
import android.os.CancellationSignal
import audio.AudioSourceHolder
import camera.CameraRepo
import camera.ConfigHolder
import camera.Options
import camera.StreamSession
import camera.VideoBinding
import capture.ActiveRequest
import capture.RequestHolder
import capture.RequestQueue
import core.CameraError
import core.ImageProxy
import credentials.Request
import futures.ResultHolder
import handlers.Handler
import imaging.ServiceLocator
import keyboard.KeyHandler
import okhttp3.EventListener
import okhttp3.OkHttpClient
import okhttp3.Request as HttpRequest
import options.Marker
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import pigeon.ApiHolder
import pigeon.Counter
import pigeon.InstanceHolder
import pigeon.PigeonApi
import pigeon.PluginException
import pigeon.Registrar
import processing.PendingFuture
import processing.SurfaceOutput
import results.ListenableResult
import support.MethodCall
import video.ContextHolder
import java.io.IOException
import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeUnit

/**
 * Robolectric provides the Android classes used here, such as Log and CancellationSignal, and
 * captures log output for ShadowLog.
 */
@RunWith(RobolectricTestRunner::class)
class ChannelHandlerTest {
    /**
     * Gives the messages logged under tag during the test, in logging order.
     */
    private fun logged(tag: String) = ShadowLog.getLogsForTag(tag).map { it.msg }

    /**
     * Gives the exception that failed a completer, or null if it succeeded. A future still pending
     * after five seconds throws TimeoutException and fails the test.
     */
    private fun failure(holder: ResultHolder) =
        try {
            holder.future.get(5, TimeUnit.SECONDS)
            null
        } catch (e: ExecutionException) {
            e.cause
        }

    @Test
    fun getLooksUpTheIdAndApplyMaps() {
        // get passes the id to the provider, so id 7 gives "item 7". apply hands back the mapper's
        // own result object.
        assertEquals("item 7", ChannelHandler(provider.Provider { "item $it" }, 0).get(7L))
        val future = ListenableResult<Any?>()
        assertSame(future, ChannelHandler(mappers.Mapper { if (it == "a") future else null }, 0).apply("a"))
    }

    /**
     * Builds one request with the given retry count. The queue runs tasks inline, caller errors
     * and dispatcher retries are recorded, and the locator's current request, id 1, holds the
     * request.
     */
    private class Capture(retries: Int, aborted: Boolean = false) {
        val errors = ArrayList<Exception>()
        val retried = ArrayList<RequestQueue>()
        val queue = RequestQueue(retries, { it.run() }, { errors.add(it) })
        val holder = RequestHolder(queue) { retried.add(it) }.also { it.aborted = aborted }
        val locator = ServiceLocator(ActiveRequest(1, holder))
    }

    @Test
    fun acquiredImageGoesToTheCurrentRequest() {
        val capture = Capture(2)
        val image = ImageProxy()
        // The pipeline yields an image, so that same image completes the current request.
        ChannelHandler(capture.locator, 0).forward { image }
        assertSame(image, capture.holder.completer.future.get())
    }

    @Test
    fun missingImageSpendsOneRetry() {
        val capture = Capture(2)
        // With a null image and 2 retries, one retry is spent, leaving 1. The request is finished
        // and failed with a code 2 error, and the queue is dispatched again without the caller
        // being told.
        ChannelHandler(capture.locator, 0).forward { null }
        assertEquals(1, capture.queue.retries)
        assertTrue(capture.holder.finished)
        val error = failure(capture.holder.completer) as CameraError
        assertEquals(2, error.code)
        assertEquals("Failed to acquire latest image", error.message)
        assertNull(error.cause)
        assertEquals(listOf(capture.queue), capture.retried)
        assertTrue(capture.errors.isEmpty())
    }

    @Test
    fun failedAcquireWithoutRetriesReportsToTheCaller() {
        val capture = Capture(0)
        val thrown = IllegalStateException("closed")
        // With 0 retries, a throwing acquire reaches the caller as a CameraError caused by the
        // thrown exception. The same error fails the completer, and no retry is dispatched.
        ChannelHandler(capture.locator, 0).forward { throw thrown }
        val error = capture.errors.single() as CameraError
        assertSame(thrown, error.cause)
        assertSame(error, failure(capture.holder.completer))
        assertTrue(capture.holder.finished)
        assertTrue(capture.retried.isEmpty())
    }

    @Test
    fun failedAcquireIsDroppedWithoutALiveRequest() {
        val aborted = Capture(2, aborted = true)
        // An aborted request and a locator with no current request both leave the retries at 2,
        // and the request unfinished and pending.
        ChannelHandler(aborted.locator, 0).forward { null }
        val gone = Capture(2).also { it.locator.currentRequest = null }
        ChannelHandler(gone.locator, 0).forward { null }
        for (capture in listOf(aborted, gone)) {
            assertEquals(2, capture.queue.retries)
            assertFalse(capture.holder.finished)
            assertFalse(capture.holder.completer.future.isDone)
        }
    }

    @Test
    fun handleMessageReleasesTheInstanceAndReplies() {
        val registrar = Registrar()
        val closed = ArrayList<Long>()
        // Id 3 closes normally and id 4 throws on close, while id 9 is never stored.
        registrar.instanceManager.instances[3L] = AutoCloseable { closed.add(3L) }
        registrar.instanceManager.instances[4L] = AutoCloseable { throw IOException("busy") }
        val replies = ArrayList<Any?>()
        val handler = ChannelHandler(PigeonApi(registrar), 0)
        for (id in listOf(3L, 9L, 4L)) handler.handleMessage(listOf(id), MethodCall("release") { replies.add(it) })
        assertEquals(listOf(3L), closed)
        // Success replies with a list holding null. The unknown id replies with the plug-in
        // exception's code, message and details.
        assertEquals(listOf(null), replies[0])
        assertEquals(listOf("missing-instance", "No instance with identifier: 9", null), replies[1])
        val other = replies[2] as List<*>
        // An exception from close is replied as its simple class name, its toString, and a text
        // that starts with its cause and stack trace.
        assertEquals(listOf("IOException", "java.io.IOException: busy"), other.take(2))
        assertTrue((other[2] as String).startsWith("Cause: null, Stacktrace: java.io.IOException: busy"))
        assertTrue(registrar.instanceManager.instances.isEmpty())
    }

    @Test
    fun keyReplyTellsWhetherTheKeyWasHandled() {
        val handled = ArrayList<Boolean>()
        // The key handler is wrapped in a kind 0 handler, which is wrapped in the kind 18 handler
        // whose replies are tested.
        val reply = ChannelHandler(ChannelHandler(KeyHandler { handled.add(it) }, 0), 18)
        reply.onMessageReply(JSONObject("""{"handled": true}"""))
        reply.onMessageReply(null)
        reply.onMessageReply(JSONObject("{}"))
        // A reply with handled true gives true, while a null reply or one without the field gives
        // false.
        assertEquals(listOf(true, false, false), handled)
        assertEquals(1, logged("KeyEventChannel").size)
    }

    @Test
    fun removeReferenceReplyLogsFailures() {
        val reply = ChannelHandler(Counter(12L), 23)
        // A one-element list holding null logs nothing.
        reply.onMessageReply(listOf(null))
        assertTrue(logged("PigeonProxyApiRegistrar").isEmpty())
        reply.onMessageReply(listOf("code", "message", null))
        reply.onMessageReply("unreachable")
        // An error list and a reply that is not a list each log the same line, naming identifier
        // 12.
        assertEquals(List(2) { "Failed to remove Dart strong reference with identifier: 12" }, logged("PigeonProxyApiRegistrar"))
    }

    @Test
    fun newInstanceRepliesReportFailuresUnderTheirType() {
        val types = mapOf(25 to "AspectRatioStrategy", 26 to "Camera", 27 to "Camera2CameraControl",
            28 to "Camera2CameraInfo", 40 to "CameraCharacteristics")
        for ((kind, type) in types) {
            val registrar = Registrar()
            // Kinds below 28 are built on an InstanceHolder and the rest on an ApiHolder, each
            // sharing its own registrar.
            val reply = ChannelHandler(if (kind < 28) InstanceHolder(registrar) else ApiHolder(registrar), kind)
            // The success reply records nothing, while the error list and the null reply are each
            // recorded under the kind's type name.
            reply.onMessageReply(listOf(null))
            reply.onMessageReply(listOf("code", "message", "details"))
            reply.onMessageReply(null)
            assertEquals(listOf(type, type), registrar.failures.map { it.first })
            // The error list becomes a plug-in exception with its code, message and details
            // unchanged. The null reply becomes a channel-error naming the type's new-instance
            // channel.
            val (sent, channel) = registrar.failures.map { it.second as PluginException }
            assertEquals(listOf("code", "message", "details"), listOf(sent.code, sent.errorMessage, sent.details))
            assertEquals("channel-error", channel.code)
            assertEquals(
                "Unable to establish connection on channel: 'dev.flutter.pigeon.camera_android_camerax.$type.pigeon_newInstance'.",
                channel.errorMessage
            )
        }
    }

    @Test
    fun futureCompletersAreStoredOrCompleted() {
        val completer = ResultHolder()
        val repo = CameraRepo()
        // Kinds 4, 10 and 11 store the completer on their target and return a fixed label, except
        // that kind 10's label holds the pending future's hash code.
        assertEquals("CameraRepository-deinit", ChannelHandler(repo, 4).onFutureComplete(completer))
        assertSame(completer, repo.deinitCompleter)

        val pending = PendingFuture()
        assertEquals("SettableFuture hashCode: ${pending.hashCode()}", ChannelHandler(pending, 10).onFutureComplete(completer))
        assertSame(completer, pending.completer)

        val output = SurfaceOutput()
        assertEquals("SurfaceOutputImpl close future complete", ChannelHandler(output, 11).onFutureComplete(completer))
        assertSame(completer, output.closeCompleter)

        val holder = fetch.ImageCaptureHolder { "capture" }
        // Kind 5 fetches at once and completes the completer with the capture, and its label
        // begins with the holder's own string.
        assertTrue((ChannelHandler(holder, 5).onFutureComplete(completer) as String).startsWith("$holder [fetch@"))
        assertEquals("capture", completer.future.get(5, TimeUnit.SECONDS))

        val closed = ArrayList<String>()
        // The inline executor runs the release before onFutureComplete returns, so the source is
        // already closed and cleared and the completer done.
        val audio = AudioSourceHolder({ it.run() }, AutoCloseable { closed.add("mic") })
        val released = ResultHolder()
        assertEquals("AudioSource-release", ChannelHandler(audio, 0).onFutureComplete(released))
        assertEquals(listOf("mic"), closed)
        assertNull(audio.source)
        assertTrue(released.future.isDone)
    }

    @Test
    fun streamUpdateCompletesTheFutureOnce() {
        val config = ConfigHolder(Options())
        val binding = VideoBinding(StreamSession(config))
        val completer = ResultHolder()
        val label = ChannelHandler(ContextHolder(), binding).onFutureComplete(completer)
        val key = "androidx.camera.video.VideoCapture.streamUpdate"
        // The label is the option key followed by the completer's hash code in hex inside
        // brackets, and the option maps the key to that hash code.
        assertEquals(String.format("%s[0x%x]", key, completer.hashCode()), label)
        assertEquals(completer.hashCode(), config.options[key])
        binding.session.update("first")
        // Only the first update completes the future. The listener is then off the session, so the
        // second update reaches no listener.
        binding.session.update("second")
        assertEquals("first", completer.future.get())
        assertTrue(binding.session.listeners.isEmpty())
    }

    @Test
    fun streamListenerLeavesWhenTheFutureEndsOtherwise() {
        val binding = VideoBinding(StreamSession(ConfigHolder(Options())))
        val completer = ResultHolder()
        ChannelHandler(binding, 16).onFutureComplete(completer)
        // Failing the completer, with no stream update, still leaves the session with no listener.
        completer.setException(IllegalStateException("unbound"))
        assertTrue(binding.session.listeners.isEmpty())
    }

    @Test
    fun successGoesToTheKindsCallback() {
        val got = ArrayList<Any?>()
        // Kinds 0, 1, 2, 6, 7 and 9 each pass the success value unchanged to the callback they
        // wrap.
        ChannelHandler(ClientCallback { got.add("client $it") }, 0).onSuccess(1)
        ChannelHandler(RequestCallback { got.add("request $it") }, 1).onSuccess(2)
        ChannelHandler(SignInCallback { got.add("sign-in $it") }, 2).onSuccess(3)
        ChannelHandler(Action { got.add("action $it") }, 6).onSuccess(4)
        ChannelHandler(Action { got.add("action $it") }, 7).onSuccess(5)
        ChannelHandler(Handler { got.add("handler $it") }, 9).onSuccess(6)
        assertEquals(listOf("client 1", "request 2", "sign-in 3", "action 4", "action 5", "handler 6"), got)
    }

    @Test
    fun createGivesTheTargetListener() {
        val listener = object : EventListener() {}
        val call = OkHttpClient().newCall(HttpRequest.Builder().url("http://localhost/").build())
        // The built call is only an argument, and create hands back the wrapped listener itself.
        assertSame(listener, ChannelHandler(listener, 0).create(call))
    }

    @Test
    fun cancellationAndVideoSource() {
        val signal = CancellationSignal()
        // A signal reads as canceled only after cancel, and a null signal reads as not canceled.
        assertFalse(CancellationUtils.isCanceled(signal))
        signal.cancel()
        assertTrue(CancellationUtils.isCanceled(signal))
        assertFalse(CancellationUtils.isCanceled(null))
        // The canceled check and the null check each log one line in call order, while the
        // uncanceled check logs nothing.
        assertEquals(listOf("the flow has been canceled", "No cancellationSignal found"), logged("PlayServicesImpl"))
        // A request has a video source when any part is a Marker, so no Marker or no parts at all
        // gives false.
        assertTrue(CancellationUtils.hasVideoSource(Request(listOf("audio", Marker()))))
        assertFalse(CancellationUtils.hasVideoSource(Request(listOf("audio"))))
        assertFalse(CancellationUtils.hasVideoSource(Request(emptyList())))
    }
}
