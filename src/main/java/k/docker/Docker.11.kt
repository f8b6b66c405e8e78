package k.docker

import k.docker.api.OperationResult
import org.http4k.core.Method.GET

class Docker(private val transport: Transport) {

    // Asks the daemon for the state of an update operation and turns that state into a result or an error.
    private fun checkStatus(path: String, id: String): Boolean = transport.call<OperationResult>(
        operation = "Get update status of",
        id = id,
        method = GET,
        path = path,
        headers = emptyMap()
    ).updateStatus.run {
        when (state) {
            "completed" -> true
            "paused" -> true
            "rollback" -> throw DockerError("Operation was rollback")
            "failed" -> throw DockerError(message)
            else -> false
        }
    }
}
