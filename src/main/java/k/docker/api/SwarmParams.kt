/*
 * Carries only the ID of a swarm.
 */
package k.docker.api

class SwarmParams(
    val ID: String
)
