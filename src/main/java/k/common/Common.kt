package k.common

import java.io.File
import java.util.Base64
import kotlin.math.pow

class NotFoundError(message: String) : Exception(message)
class NotSpecifiedError(name: String) : Exception("$name is not specified")

// a + b when both are non-blank, else ""
infix fun String.and(other: String) = if (isNotBlank() && other.isNotBlank()) this + other else ""
// x unless it is null or blank
infix fun String?.or(other: String) = if (isNullOrBlank()) other else this
/**
 * Removes every occurrence: "a-b-c" - "-" is "abc".
 */
operator fun String.minus(removed: String) = replace(removed, "")
infix fun Boolean.accept(text: String) = if (this) text else ""
val String.n get() = this + "\n"

/**
 * Null reads as "".
 */
val Any?.str get() = this?.toString().orEmpty()
val String.low get() = lowercase()
val String.int get() = toInt()
val String.long get() = toLong()
val Double.long get() = toLong()
val String.quoted get() = "\"$this\""
fun String.same(other: String) = equals(other, ignoreCase = true)
/**
 * The regex must have a group; null when it does not match.
 */
fun String.extract(regex: String) = Regex(regex).find(this)?.groupValues?.get(1)
/**
 * Without the delimiter the second part is "": "a".pairBy("=") is ("a", "").
 */
fun String.pairBy(delimiter: String) = substringBefore(delimiter) to substringAfter(delimiter, "")
fun Any?.isNull() = this == null
fun Long.isZero() = this == 0L
fun <T> T?.mustBeFound(name: String): T = this ?: throw NotFoundError("${name.quoted} not found")

val String.base64: String get() = Base64.getUrlEncoder().encodeToString(toByteArray())
/**
 * Maps the URL-safe '-' and '_' back, so both URL-safe and standard text decode.
 */
fun String.getDeBase64() = String(Base64.getDecoder().decode(replace('-', '+').replace('_', '/')))

// Dotted numbers padded so that they compare as numbers: "20.10.24+dfsg1" >= "19.3"
val String.version get() = split(".").joinToString(".") { it.takeWhile(Char::isDigit).padStart(10, '0') }

private const val sizeUnits = " kmgtp"
// "10m" -> 10485760, "" -> 0
val String.size: Long get() {
    // Lowercased first, so "10M" also works; text with no number gives 0.
    val (number, unit) = Regex("""([\d.]+)\s*([kmgtp]?)""").find(low)?.destructured ?: return 0
    // No unit maps to index 0, the space, so the factor is 1: "1.5k" is 1536.
    return (number.toDouble() * 1024.0.pow(sizeUnits.indexOf(unit.ifEmpty { " " }))).toLong()
}
val Int.mb get() = this * 1024L * 1024L

// A byte count in its largest binary unit: 10485760 -> "10 MiB"
val Long.amount: String get() {
    var value = toDouble()
    var unit = 0
    // Stops at "p", so larger counts stay in PiB.
    while (value >= 1024 && unit < sizeUnits.length - 1) { value /= 1024; unit++ }
    // Two decimals: 1000000 is 976.5625 KiB, shown as "976.56 KiB".
    val rounded = Math.round(value * 100) / 100.0
    // Whole values drop ".0": 10.0 prints as "10".
    return (if (rounded % 1 == 0.0) rounded.toLong().str else rounded.str) +
        if (unit == 0) " B" else " ${sizeUnits[unit].uppercase()}iB"
}
val Int.amount get() = toLong().amount

// The block's value, or null (or onError's value) when it throws
inline fun <T> mute(block: () -> T): T? = mute({ null }, block)

inline fun <T> mute(onError: (Throwable) -> T, block: () -> T): T = try {
    block()
} catch (e: Throwable) {
    // These two are rethrown; every other Throwable, assertion errors too, goes to onError.
    if (e is OutOfMemoryError || e is UninitializedPropertyAccessException) throw e
    onError(e)
}

inline fun <T> useTmpFile(block: (File) -> T): T {
    // The file is deleted once the block ends, even when it throws.
    val file = File.createTempFile("k.docker", ".tmp")
    try {
        return block(file)
    } finally {
        file.delete()
    }
}

// A command line split into its arguments: the reverse of k.docker's List<String>.cmdLine
val String.cmdParams get() = Regex(""""([^"]*)"|'([^']*)'|(\S+)""").findAll(this).map { match ->
    (match.groups[1] ?: match.groups[2] ?: match.groups[3])!!.value
}.toList()

// Runs a command line and gives back its output; throws when it fails
fun cmdLine(line: String): String {
    // No shell runs the line: quotes only group words, and pipes, variables and globs pass on as
    // text.
    val process = ProcessBuilder(line.cmdParams).redirectErrorStream(true).start()
    // Stderr is merged, and the output is read fully before waitFor, so a filled pipe cannot stall
    // the process.
    val output = process.inputStream.bufferedReader().use { it.readText() }.trim()
    if (process.waitFor() != 0) error("\"$line\" failed with exit code ${process.exitValue()}:\n$output")
    return output
}

/**
 * Both cmdLine functions take one String on the JVM, so this one needs another name there.
 */
@JvmName("cmdLineOf")
fun String.cmdLine() = cmdLine(this)
