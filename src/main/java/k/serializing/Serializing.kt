/*
 * Maps objects to and from JSON by reflection. serialize writes a value, or an object's primary
 * constructor fields under their keys. deSerialize parses the text into JsonNodes and hands them
 * to read through a JsonDeSerializer. Within read, build calls a class's primary constructor with
 * what it finds, value turns scalar texts into typed values, and empty supplies a value for a
 * missing or null node. Name, Optional and Format change the key, the fallback and the date form.
 */
package k.serializing

import java.time.OffsetDateTime
import java.util.Date
import k.common.Duration
import k.docker.JsonDeSerializer
import k.serializing.json.JsonNode
import kotlin.reflect.KClass
import kotlin.reflect.KParameter
import kotlin.reflect.KType
import kotlin.reflect.full.findAnnotation
import kotlin.reflect.full.memberProperties
import kotlin.reflect.full.primaryConstructor
import kotlin.reflect.jvm.isAccessible
import kotlin.reflect.typeOf

// The text read as the type when the key is missing or null; "" for an empty value
annotation class Optional(val value: String = "")
// The key of the property
annotation class Name(val value: String)
// The form of a date: "ISO8601-OFFSET" (RFC 3339); without it a date is epoch seconds
annotation class Format(val value: String)

// The primary constructor's properties with their values
val Any.fields: List<Pair<KParameter, Any?>> get() = this::class.primaryConstructor?.parameters.orEmpty().map { parameter ->
    parameter to this::class.memberProperties.first { it.name == parameter.name }.also { it.isAccessible = true }.getter.call(this)
}

/**
 * The Name annotation's key replaces the parameter name, both when writing and when reading.
 */
private val KParameter.key get() = findAnnotation<Name>()?.value ?: name!!

private val String.json get() = "\"" + replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n")
    .replace("\r", "\\r").replace("\t", "\\t") + "\""

/**
 * A Duration is written as its nanoseconds, an enum as its quoted name, and map keys through
 * toString. Any other object becomes a JSON object of its primary constructor's fields, in
 * parameter order, with null fields written as null.
 */
fun serialize(obj: Any?): String = when (obj) {
    null -> "null"
    is String -> obj.json
    is Number, is Boolean -> obj.toString()
    is Duration -> obj.nanos.toString()
    is Enum<*> -> obj.name.json
    is Map<*, *> -> obj.entries.joinToString(",", "{", "}") { it.key.toString().json + ":" + serialize(it.value) }
    is Iterable<*> -> obj.joinToString(",", "[", "]") { serialize(it) }
    else -> obj.fields.joinToString(",", "{", "}") { (parameter, value) -> parameter.key.json + ":" + serialize(value) }
}

/**
 * A String target gets the text back unparsed. Any other type is read from the whole parsed text,
 * so a stream of several objects reads as a list.
 */
inline fun <reified T> String.deSerialize(): T = JsonDeSerializer(this).let { reader ->
    if (typeOf<T>().classifier == String::class) this
    else reader.read(typeOf<T>(), JsonNode.parse(this), reader::getValue)
} as T

/**
 * These types, and any enum, are read from a single text value rather than from a child node.
 */
private val valueClasses = setOf(String::class, Int::class, Long::class, Boolean::class, Double::class, Date::class, Duration::class)

private val KClass<*>.isScalar get() = this in valueClasses || java.isEnum

private fun KType.arg(index: Int) = arguments[index].type!!

// Reads a text as the type
private fun value(text: String, type: KType, format: String? = null): Any = when (val cls = type.classifier as KClass<*>) {
    String::class -> text
    // An empty text reads as zero, and the same holds for Long and Double; a non-numeric text
    // throws NumberFormatException.
    Int::class -> text.ifEmpty { "0" }.toInt()
    Long::class -> text.ifEmpty { "0" }.toLong()
    Double::class -> text.ifEmpty { "0" }.toDouble()
    // toBoolean is true only for "true", ignoring case, so "" and "1" both read as false.
    Boolean::class -> text.toBoolean()
    // Without the ISO8601-OFFSET format the text is epoch seconds, multiplied by 1000 for Date's
    // milliseconds: "1700" gives 1700000 ms.
    Date::class -> if (format == "ISO8601-OFFSET") Date.from(OffsetDateTime.parse(text).toInstant())
        else Date(text.ifEmpty { "0" }.toLong() * 1000)
    // Duration's text constructor takes plain nanoseconds or unit text such as "1h 30m".
    Duration::class -> Duration(text)
    else -> cls.java.enumConstants.first { (it as Enum<*>).name == text }
}

// "", 0, false, an empty list or map, or the class from its no-argument constructor or its own optional fields
private fun <N : Any> DeSerializer<N>.empty(type: KType, text: (Any) -> String): Any = when (val cls = type.classifier as KClass<*>) {
    // A missing list or map reads as empty rather than null.
    List::class -> emptyList<Any>()
    Map::class -> emptyMap<String, Any>()
    else -> if (cls.isScalar) value("", type) else cls.constructors.find { it.parameters.isEmpty() }?.call() ?: build(cls, null, text)
}

// Reads the node as the type, through the reader's getObj, getValue, getList and getMap
@Suppress("UNCHECKED_CAST")
fun <N : Any> DeSerializer<N>.read(type: KType, node: N, text: (Any) -> String): Any? = when (val cls = type.classifier as KClass<*>) {
    // Each item is read as the list's first type argument, so a List<Service> reads every item as
    // a Service.
    List::class -> getList(node) { _, item -> read(type.arg(0), item as N, text) }
    // Map values are read as the second type argument; the reader supplies the keys.
    Map::class -> getMap(node) { item -> read(type.arg(1), item as N, text) }
    else -> if (cls.isScalar) text(node).takeIf { it != "null" }?.let { value(it, type) } else build(cls, node, text)
} ?: empty(type, text)

/**
 * Builds the class from the node's keys; with a null node every parameter is missing, and so gets
 * its fallback.
 */
private fun <N : Any> DeSerializer<N>.build(cls: KClass<*>, node: N?, text: (Any) -> String): Any {
    val constructor = cls.primaryConstructor ?: error("${cls.simpleName} has no primary constructor")
    return constructor.callBy(constructor.parameters.mapNotNull { parameter ->
        val type = parameter.type
        val isScalar = (type.classifier as KClass<*>).isScalar
        // raw is looked up even for non-scalar parameters, where it serves only to tell an absent
        // key from a present one.
        val raw = node?.let { getValue(it, parameter.key) }
        // Format applies only to scalar values; an object or list is read from the child node
        // getObj finds.
        val found = if (isScalar) raw?.takeIf { it != "null" }?.let { value(it, type, parameter.findAnnotation<Format>()?.value) }
            else node?.let { getObj(it, parameter.key) }?.let { read(type, it, text) }
        val optional = parameter.findAnnotation<Optional>()
        // The fallbacks, in order: the found value; the Optional text read as the type; the
        // constructor's own default; an error when the key is absent and there is no Optional;
        // otherwise empty. A key present as null with no Optional still gets empty, such as "" or
        // 0.
        parameter to when {
            found != null -> found
            !optional?.value.isNullOrEmpty() -> value(optional!!.value, type)
            // Leaving the parameter out of the map lets callBy use the constructor's default.
            parameter.isOptional -> return@mapNotNull null
            optional == null && raw == null -> error("\"${parameter.key}\" is missing in ${cls.simpleName}")
            else -> empty(type, text)
        }
    }.toMap())
}
