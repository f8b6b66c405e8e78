/*
 * Pairs a network definition with its id and a list of container entries.
 */
package k.docker.models

class NetworkInstance (
    val id : String,
    val network : Network,
    val containers : List<String>
)
