package k.docker.api.container

/**
 * ExposedPorts copies every PortBindings key, so binding "80/tcp" also exposes "80/tcp" unless
 * overridden.
 */
data class ContainerCreateParams(
        val HostConfig: HostCfg,
        val Image: String,
        val Env: List<String>,
        val Labels: Map<String, String>,
        val NetworkingConfig: NetworkingConfig,
        val Cmd: List<String>,
        val Entrypoint: List<String>,
        // The daemon publishes only the bound ports that are exposed
        val ExposedPorts: Map<String, NetDesc> = HostConfig.PortBindings.mapValues { NetDesc() }
)
