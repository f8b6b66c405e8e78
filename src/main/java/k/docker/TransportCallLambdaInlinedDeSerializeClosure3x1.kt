/*
 * Adapts a parsed JSON tree to the generic DeSerializer by reading child containers, scalar
 * values, lists and maps out of JsonNode instances. Named lookups treat the node as an object and
 * return null for an absent or mismatched child. List and map extraction dispatch on node type: a
 * scalar holding null yields null, and any other mismatch throws IllegalStateException.
 */
package k.docker

import k.serializing.DeSerializer
import k.serializing.json.JsonArray
import k.serializing.json.JsonContainer
import k.serializing.json.JsonNode
import k.serializing.json.JsonObject
import k.serializing.json.JsonProperty

class TransportCallLambdaInlinedDeSerializeClosure3x1(source: String) : DeSerializer<JsonNode>(source) {

    override fun getObj(obj: JsonNode, name: String): JsonContainer? {
        // Class.cast throws ClassCastException when obj is not an object node; the safe cast gives
        // null when the child is missing or is a scalar.
        return JsonObject::class.java.cast(obj).get(name) as? JsonContainer
    }

    override fun getValue(obj: JsonNode, path: String): String? {
        return (JsonObject::class.java.cast(obj).get(path) as? JsonProperty)?.value
    }


    /**
     * A property reduces to its text and any other node to its own name, so a container item is
     * represented by its key.
     */
    fun getValue(item: Any): String {
        return when (item) {
            is JsonProperty -> item.value
            is JsonNode -> item.name
            else -> throw IllegalStateException("Unexpected item type ${item.javaClass}")
        }
    }

    override fun getList(container: JsonNode, itemBuilder: (name: String?, item: Any?) -> Any?): List<Any?>? {

        // Array items get a null name, while object items all get the object's own name rather
        // than each entry's key.
        return when (container) {
            is JsonArray -> (container as JsonArray).items.map { itemBuilder.invoke(null, it) }
            is JsonObject -> (container as JsonObject).items.map { itemBuilder.invoke(container.name, it) }
            // Only a JSON null literal may stand in for a missing list
            is JsonProperty -> {
                if ((container as JsonProperty).value == "null")
                    null
                else
                    throw IllegalStateException("List cannot be extracted from ${container.javaClass}")
            }
            else -> throw IllegalStateException("List extraction: Unexpected item type ${container.javaClass}")
        }
    }

    override fun getMap(container: JsonNode, itemBuilder: (k: Any?) -> Any?): Map<String, Any?>? {
        // Keys come from each item's key while itemBuilder receives the whole item; with a
        // repeated key, associate keeps the last value.
        return when (container) {
            is JsonContainer ->
                (container as JsonContainer).items.associate { it.key to itemBuilder.invoke(it) }
            is JsonProperty -> {
                if ((container as JsonProperty).value == "null")
                    null
                else
                    throw IllegalStateException("Map cannot be extracted from ${container.javaClass}")
            }
            else -> throw IllegalStateException("Map extraction: Unexpected item type ${container.javaClass}")
        }
    }

}
