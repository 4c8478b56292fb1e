/*
 * Input quality formats, and checks that throw IllegalStateException on an unexpected flag value
 * or on the wrong thread.
 */
package gl

import java.util.concurrent.atomic.AtomicBoolean

enum class Quality { YUV, DEFAULT }

object ThreadUtils {
    fun checkFlag(flag: AtomicBoolean, expected: Boolean) {
        check(flag.get() == expected) { "Expected the flag to be $expected" }
    }

    fun checkThread(thread: Thread) {
        check(Thread.currentThread() === thread) { "Not on thread ${thread.name}" }
    }
}
