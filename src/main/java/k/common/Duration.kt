package k.common

import java.util.Date

// A span of time in nanoseconds, written in Go's units (h, m, s, ms, us, ns)
data class Duration(val nanos: Long) {
    // The time since the given date
    constructor(date: Date) : this((System.currentTimeMillis() - date.time) * 1_000_000)

    // "1h 30m", "1s", or the daemon's nanoseconds such as "5000000000"
    constructor(text: String) : this(
        if (text.trim().all { it.isDigit() }) text.trim().ifEmpty { "0" }.toLong()
        else Regex("""([\d.]+)\s*(ns|us|ms|h|m|s)""").findAll(text).sumOf { (it.groupValues[1].toDouble() * units.getValue(it.groupValues[2])).toLong() }
    )

    /**
     * Truncates: 1_500_000 ns is 1 ms.
     */
    val millis get() = nanos / 1_000_000

    operator fun times(count: Int) = Duration(nanos * count)
    operator fun plus(other: Duration) = Duration(nanos + other.nanos)

    /**
     * Largest unit first, each taking what it can: 5400 s prints "1h 30m"; zero prints "0s".
     */
    val str: String get() {
        var rest = nanos
        return units.entries.mapNotNull { (unit, size) ->
            (rest / size).takeIf { it > 0 }?.let { rest %= size; "$it$unit" }
        }.joinToString(" ").ifEmpty { "0s" }
    }

    override fun toString() = str

    companion object {
        val ZERO = Duration(0)
        /**
         * The order, largest to smallest, is what str relies on.
         */
        private val units = linkedMapOf("h" to 3_600_000_000_000L, "m" to 60_000_000_000L, "s" to 1_000_000_000L,
            "ms" to 1_000_000L, "us" to 1_000L, "ns" to 1L)
    }
}

/**
 * Multiplied as Long, so 3.sec is 3_000_000_000 without Int overflow.
 */
val Int.sec get() = Duration(this * 1_000_000_000L)
/**
 * 1.w is 604_800_000_000_000 ns.
 */
val Int.w get() = Duration(this * 7 * 24 * 3_600_000_000_000L)
