/*
 * Extracts values from a parsed JSON tree for the generic DeSerializer. Keys are looked up on
 * objects, leaf properties yield their text, and containers are walked item by item through a
 * builder. A property whose text is "null" means there is no collection.
 */
package k.docker

import k.serializing.DeSerializer
import k.serializing.json.JsonArray
import k.serializing.json.JsonContainer
import k.serializing.json.JsonNode
import k.serializing.json.JsonObject
import k.serializing.json.JsonProperty

class JsonDeSerializer(source: String): DeSerializer<JsonNode>(source) {
    /**
     * Throws if obj is not a JsonObject; a missing key, or a key holding a leaf property, gives
     * null.
     */
    override fun getObj(obj: JsonNode, name: String): JsonContainer? = (obj as JsonObject).get(name) as? JsonContainer

    override fun getValue(obj: JsonNode, path: String): String? = ((obj as JsonObject).get(path) as? JsonProperty)?.value

    fun getValue(item: Any): String = when(item) {
        is JsonProperty -> item.value
        is JsonNode -> item.name
        else -> error("Unexpected item type ${item.javaClass}")
    }

    /**
     * Array items get a null name and object items get the object's own name; a property "null"
     * gives null, and any other value such as "5" throws.
     */
    override fun getList(container: JsonNode, itemBuilder: (String?, Any) -> Any?): List<*>? = when(container) {
        is JsonArray -> container.items.map { itemBuilder(null, it) }
        is JsonObject -> container.items.map { itemBuilder(container.name, it) }
        is JsonProperty -> if(container.value != "null") {
            error("List cannot be extracted from ${container.javaClass}")
        } else null
        else -> error("List extraction: Unexpected item type ${container.javaClass}")
    }

    /**
     * When keys repeat, associate keeps the builder result of the last item.
     */
    override fun getMap(container: JsonNode, itemBuilder: (Any) -> Any?): Map<String, Any?>? = when(container) {
        is JsonContainer -> container.items.associate { it.key to itemBuilder(it) }
        is JsonProperty -> if(container.value != "null") {
            error("Map cannot be extracted from ${container.javaClass}")
        } else null
        else -> error("Map extraction: Unexpected item type ${container.javaClass}")
    }
}
