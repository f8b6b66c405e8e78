package k.docker

import k.common.cmdParams
import k.common.str
import k.docker.api.CreateResponse
import k.docker.api.container.Bind
import k.docker.api.container.ContainerCreateParams
import k.docker.api.container.HostCfg
import k.docker.api.container.NetDesc
import k.docker.api.container.NetworkingConfig
import k.docker.models.Service
import org.http4k.core.Method

class Docker(private val transport: Transport) {

    fun createContainer(service: Service, mode: ContainerRunMode = ContainerRunMode.Default): String {
        val path = "containers/create?name=" + service.name
        val fullImageName = service.fullImageName
        val labels = service.labels
        val env = service.environment.map { "${it.key}=${it.value}" }
        val cmdParams = service.cmd.cmdParams
        val volumes = emptyList<String>()
        val networkingConfig = NetworkingConfig(service.networks.associate { it to NetDesc() })
        // Each exposed port is published as "<port>/tcp" bound to the same host port
        val portBindings = service.ports.entries.associate { "${it.key}/tcp" to listOf(Bind(it.value.str)) }
        val binds = service.mounts.entries.map { it.key.fromWinPath + ":" + it.value.fromWinPath }
        val hostConfig = HostCfg(portBindings, binds, service.sysCtl)
        val params = ContainerCreateParams(
            hostConfig,
            fullImageName,
            env,
            labels,
            networkingConfig,
            volumes,
            cmdParams
        )
        return transport.call<CreateResponse>(
            operation = "Create",
            name = "Container",
            method = Method.POST,
            path = path,
            params = params
        ).ID
    }
}
