/*
 * Defers parsing, so each invoke parses the held source text anew into a fresh tree.
 */
package k.docker

import k.serializing.json.JsonNode

class TransportCallLambdaInlinedDeSerializeClosure3x2(private val source: String) : () -> JsonNode {

    override fun invoke(): JsonNode {
        return JsonNode.parse(source)
    }
}
