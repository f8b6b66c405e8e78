/*
 * Every invoke hands the stored source string to JsonNode.parse and returns the resulting tree.
 */
package k.docker

import k.serializing.json.JsonNode

class TransportCallLambdaInlinedDeSerializeClosure1x2(private val source: String) : () -> JsonNode {
    override fun invoke(): JsonNode = JsonNode.parse(source)
}
