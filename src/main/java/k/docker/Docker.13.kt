package k.docker

import k.common.Duration
import k.parallels.waitFor
import org.http4k.core.Method

class Docker(
    private val defaultTimeOut: Duration,
    private val transport: Transport
) {

    fun removeNetwork(id: String) {
        transport.call<String>(
            operation = "Remove",
            name = "Network \"$id\"",
            method = Method.DELETE,
            path = "networks/$id"
        )
        // Wait until the network is listed neither by name nor by id
        waitFor(defaultTimeOut, "Check operation") {
            !snapshot.networks.any { it.network.name == id || it.id == id }
        }
    }
}
