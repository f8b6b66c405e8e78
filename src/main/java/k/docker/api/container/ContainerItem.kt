/*
 * Holds one container's ID together with its command as one string.
 */
package k.docker.api.container

class ContainerItem(
        val ID: String,
        val Command: String
)
