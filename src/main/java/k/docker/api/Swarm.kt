/*
 * Swarm settings whose listen address has a default when omitted.
 */
package k.docker.api

class Swarm(
    val ListenAddr: String = "0.0.0.0:2377"
)
