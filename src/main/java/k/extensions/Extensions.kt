/*
 * Turns any object into OFL text. ofl maps scalars to strings, and maps, lists and other objects
 * (through their constructor fields) to nested OflObjects, dropping nulls; OflObject.fmt then
 * writes them.
 */
package k.extensions

import k.common.Duration
import k.ofl.OflObject
import k.serializing.fields

// The object written as OFL text
val Any.fmt: String get() = (ofl(this) as OflObject).fmt

/**
 * A list is indexed after its nulls are dropped, so [a, null, b] becomes "0 a" and "1 b".
 */
private fun ofl(value: Any): Any = when (value) {
    is OflObject -> value
    is String, is Number, is Boolean, is Enum<*>, is Duration -> value.toString()
    is Map<*, *> -> OflObject(value.entries.filter { it.value != null }.associate { it.key.toString() to ofl(it.value!!) })
    is Iterable<*> -> OflObject(value.filterNotNull().withIndex().associate { "${it.index}" to ofl(it.value) })
    else -> OflObject(value.fields.filter { it.second != null }.associate { it.first.name!! to ofl(it.second!!) })
}
