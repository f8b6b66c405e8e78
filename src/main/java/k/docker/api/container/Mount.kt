/*
 * Pairs a mount's source with its destination, both as plain strings.
 */
package k.docker.api.container

class Mount(
        val Source: String,
        val Destination: String
)
