package k.docker

import k.docker.api.CreateResponse
import k.docker.api.NetworkParams
import k.docker.models.Network
import org.http4k.core.Method

class Docker internal constructor(
    private val transport: Transport
) {

constructor(daemon: String, ssh: SshRemoteExecution? = null, tlsCertPath: String? = null) :
    this(
        if (daemon.contains("https://"))
            HttpTransport(daemon, ssh, tlsCertPath)
        else
            UnixSocketTransport(daemon, ssh)
    )

    fun createNetwork(
        network: Network,
        labels: Map<String, String>
    ): CreateResponse =
            transport.call(
                "Create",
                network.identifier,
                Method.POST,
                "networks/create",
                NetworkParams(
                    "", network.name, network.attachable, network.driver, network.scope,
                        NetworkParams.Ipam(listOf()), network.labels, mapOf(), mapOf()
                ),
                mapOf()
            )
}
