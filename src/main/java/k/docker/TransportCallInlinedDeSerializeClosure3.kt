/*
 * On each invoke, returns the wrapped DeSerializer's source string, read at call time rather than
 * at construction.
 */
package k.docker

import k.serializing.DeSerializer
import k.serializing.json.JsonNode

class TransportCallInlinedDeSerializeClosure3(private val deSerializer: DeSerializer<JsonNode>): () -> String {
    override fun invoke(): String = deSerializer.source
}
