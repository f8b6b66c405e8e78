package k.docker

import org.http4k.core.Method

class Docker(private val transport: Transport) {

    /**
     * Removes a container
     * @param id - ID of the container to remove
     * @return String - the deserialized response body
     * @throws DockerError if operation not successful
     */
    fun removeContainer(id: String)
            = transport.call<String>(
        operation = "Remove",
        name = "container \"$id\"",
        method = Method.DELETE,
        path = "containers/$id"
    )

    /**
     * Stops a container
     * @param id - ID of the container to stop
     * @return String - the deserialized response body
     * @throws DockerError if operation not successful
     */
    fun stopContainer(id: String)
            = transport.call<String>(
        operation = "Stop",
        name = "Container \"$id\"",
        method = Method.POST,
        path = "containers/$id/stop"
    )
}
