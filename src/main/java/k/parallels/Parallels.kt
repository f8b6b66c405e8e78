package k.parallels

import java.util.concurrent.TimeoutException
import k.common.Duration

// Polls until the condition holds; fails, naming the operation, once the timeout has passed
fun waitFor(timeout: Duration, name: String, condition: () -> Boolean) {
    // The condition runs at least once, even with a zero timeout.
    val end = System.currentTimeMillis() + timeout.millis
    while (!condition()) {
        if (System.currentTimeMillis() > end) throw TimeoutException("$name is not done after $timeout")
        // The timeout is checked only after a failed poll, so the last check can run up to half a
        // second past it.
        Thread.sleep(500)
    }
}
