/*
 * Describes a secret by ID and a spec with a name and optional labels; unlike a config spec, it
 * carries no data field.
 */
package k.docker.api

import k.serializing.Optional

class SecretParams(
        val ID: String,
        val Spec: SecretParams.SecretSpec
) {
    class SecretSpec(
            val Name: String,
            @Optional
            val Labels: Map<String, String>)
}
