/*
 * Supplies the given deserializer's source text, read at the moment invoke is called.
 */
package k.docker

import k.serializing.DeSerializer

class TransportCallLambdaInlinedDeSerializeClosure3x3(private val deSerializer: DeSerializer<*>) : () -> String {

    override fun invoke(): String {
        return deSerializer.source
    }


}
