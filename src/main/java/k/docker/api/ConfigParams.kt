/*
 * Describes a config by its ID and a spec holding a name, optional labels and optional data.
 */
package k.docker.api

import k.serializing.Optional

class ConfigParams(
        val ID: String,
        val Spec: ConfigSpec
) {

    class ConfigSpec(
            val Name: String,
            @Optional
            val Labels: Map<String, String>,
            @Optional
            val Data: String
    )
}
