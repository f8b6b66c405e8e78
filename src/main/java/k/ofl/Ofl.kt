package k.ofl

// An OFL object: its entries in order, each a text value or an OflObject (an object, a map, or a list by index)
data class OflObject(val items: Map<String, Any> = mapOf()) {
    // One plain form: "name value" lines, and "name {" ... "}" blocks; an empty block is "name {}"
    val fmt: String get() = lines("")

    /**
     * Each nested block is indented two more spaces.
     */
    private fun lines(indent: String): String = items.entries.joinToString("") { (name, value) ->
        indent + name.ofl + when {
            // Quoting keeps a value such as "}" or "{" from reading back as a block mark.
            value !is OflObject -> " " + value.toString().ofl + "\n"
            value.items.isEmpty() -> " {}\n"
            else -> " {\n" + value.lines("$indent  ") + "$indent}\n"
        }
    }
}

// Quoted when it must be
private val String.ofl get() =
    if (isNotEmpty() && none { it.isWhitespace() || it in "\"{}\\" }) this
    else "\"" + replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "\\r") + "\""

/**
 * A quoted token with escapes, or a run of non-space characters.
 */
private val token = Regex(""""((?:[^"\\]|\\.)*)"|(\S+)""")

/**
 * \n and \r come back; any other escaped character stands for itself, so \" is " and \\ is \.
 */
private fun String.unquoted(quoted: Boolean) =
    if (quoted) replace(Regex("""\\(.)""")) { when (it.groupValues[1]) { "n" -> "\n"; "r" -> "\r"; else -> it.groupValues[1] } } else this

object OFL {
    val EMPTY = OflObject()

    // Reads an OFL text
    operator fun invoke(text: String): OflObject {
        // Open blocks, the root at the bottom; names holds the name of each open block.
        val stack = mutableListOf(linkedMapOf<String, Any>())
        val names = mutableListOf<String>()
        text.lines().map { it.trim() }.filter { it.isNotEmpty() }.forEach { line ->
            if (line == "}") {
                // An extra "}" at the top removes the root, and stack.last() then throws.
                val block = OflObject(stack.removeLast())
                stack.last()[names.removeLast()] = block
                return@forEach
            }
            // A trimmed, non-empty line always has a token.
            val nameToken = token.find(line)!!
            val name = (nameToken.groups[1]?.value ?: nameToken.value).unquoted(nameToken.groups[1] != null)
            val rest = line.substring(nameToken.range.last + 1).trim()
            // A repeated name keeps its last value.
            when (rest) {
                "{}" -> stack.last()[name] = EMPTY
                "{" -> { stack += linkedMapOf(); names += name }
                else -> stack.last()[name] = if (rest.length > 1 && rest.startsWith('"') && rest.endsWith('"'))
                    // An unquoted value is the rest of the line, inner spaces included.
                    rest.substring(1, rest.length - 1).unquoted(true) else rest
            }
        }
        // A block left open leaves more than one map, and single() throws.
        return OflObject(stack.single())
    }
}
