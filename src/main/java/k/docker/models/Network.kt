/*
 * Describes a network to create, defaulting to an attachable swarm-scoped bridge with no subnet,
 * gateway, options or labels.
 */
package k.docker.models

import k.serializing.Optional

class Network (
    val name : String,
    @Optional ("true") val attachable : Boolean = true,
    @Optional ("swarm") val scope : String = "swarm",
    @Optional ("bridge") val driver : String = "bridge",
    @Optional val subnet : String = "",
    @Optional val gateway : String = "",
    @Optional val opt : Map<String, String> = emptyMap (),
    @Optional val labels : Map<String, String> = emptyMap ()
) {
    val identifier get () = "Network \"$name\""
}
