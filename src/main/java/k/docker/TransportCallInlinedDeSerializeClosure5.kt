/*
 * Parses the stored source via JsonNode.parse anew on every invoke, so nothing is cached here.
 */
package k.docker

import k.serializing.json.JsonNode

class TransportCallInlinedDeSerializeClosure5(private val source: String) : () -> JsonNode {
    override fun invoke(): JsonNode = JsonNode.parse(source)
}
