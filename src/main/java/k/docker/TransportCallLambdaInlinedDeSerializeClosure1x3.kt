/*
 * Each invoke reads source from the held DeSerializer, so the string is looked up lazily.
 */
package k.docker

import k.serializing.DeSerializer
import k.serializing.json.JsonNode

class TransportCallLambdaInlinedDeSerializeClosure1x3(private val deSerializer: DeSerializer<JsonNode>): () -> String {
    override fun invoke(): String = deSerializer.source
}
