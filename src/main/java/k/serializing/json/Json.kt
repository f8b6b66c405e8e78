/*
 * Parses JSON text into a tree of JsonNodes. Objects and arrays are containers, and scalars keep
 * their text. One JsonParser holds a single cursor, position, that value, items and string move
 * forward; each call starts by skipping whitespace.
 */
package k.serializing.json

// A JSON value under its name (an array's items are named by their index); scalars keep their text
sealed class JsonNode(val name: String) {
    val key get() = name

    companion object {
        // A text of several values, such as a stream of objects, reads as an array of them
        fun parse(source: String): JsonNode = JsonParser(source).run {
            // Top-level values are named "0", "1", ... in order, and the sequence ends once skip
            // reaches the end of the text.
            val values = generateSequence { if (skip() < source.length) value("${index++}") else null }.toList()
            // A single value is returned as it is; no value or several become an array named "",
            // so an empty text gives an empty array.
            values.singleOrNull() ?: JsonArray("", values)
        }
    }
}

sealed class JsonContainer(name: String, val items: List<JsonNode>) : JsonNode(name)

class JsonObject(name: String, items: List<JsonNode>) : JsonContainer(name, items) {
    // As the daemon's own decoder does, a key matches regardless of case ("Id" for "ID") when none matches exactly
    fun get(name: String) = items.find { it.name == name } ?: items.find { it.name.equals(name, ignoreCase = true) }
}

class JsonArray(name: String, items: List<JsonNode>) : JsonContainer(name, items)

/**
 * Numbers, true, false and null keep their literal text, so a null and the string "null" read the
 * same.
 */
class JsonProperty(name: String, val value: String) : JsonNode(name)

private class JsonParser(val source: String) {
    var position = 0
    var index = 0

    fun skip(): Int {
        while (position < source.length && source[position].isWhitespace()) position++
        return position
    }

    private fun expect(char: Char) {
        if (source.getOrNull(skip()) != char) error("'$char' expected at $position")
        position++
    }

    /**
     * After each item one character is consumed, whether it is a comma or not. The last consumed
     * character must then be end, so "[1 2]" fails at the '2'.
     */
    private fun <T> items(end: Char, item: (Int) -> T): List<T> {
        val items = mutableListOf<T>()
        // An empty container is closed at once, with no items.
        if (source.getOrNull(skip()) == end) position++
        else do { items += item(items.size); val more = source.getOrNull(skip()) == ','; position++ } while (more)
        if (source[position - 1] != end) error("'$end' expected at ${position - 1}")
        return items
    }

    /**
     * An unquoted scalar runs up to whitespace, a comma, ']' or '}'.
     */
    fun value(name: String): JsonNode = when (source.getOrNull(skip())) {
        '{' -> { position++; JsonObject(name, items('}') { string().let { key -> expect(':'); value(key) } }) }
        '[' -> { position++; JsonArray(name, items(']') { value("$it") }) }
        '"' -> JsonProperty(name, string())
        null -> error("Unexpected end of JSON")
        else -> JsonProperty(name, Regex("""[^\s,\]}]+""").find(source, position)!!.value.also { position += it.length })
    }

    private fun string(): String {
        expect('"')
        val text = StringBuilder()
        while (source[position] != '"') {
            val char = source[position++]
            text.append(if (char != '\\') char else when (val escaped = source[position++]) {
                'n' -> '\n'
                't' -> '\t'
                'r' -> '\r'
                'b' -> '\b'
                'f' -> '\u000c'
                'u' -> source.substring(position, position + 4).toInt(16).toChar().also { position += 4 }
                else -> escaped
            })
        }
        // Steps past the closing quote.
        position++
        return text.toString()
    }
}
