/*
 * Host-side settings. ContainerCreateParams exposes each PortBindings key by default. AutoRemove
 * defaults to false and RestartPolicy.Name to empty.
 */
package k.docker.api.container

import k.serializing.Optional

class HostCfg(
        @Optional
        val PortBindings: Map<String, List<Bind>>,
        @Optional
        val Binds: List<String>,
        @Optional
        val Sysctls: Map<String, String>,
        @Optional
        val AutoRemove: Boolean = false,
        @Optional
        val RestartPolicy: RestartPolicy = RestartPolicy()
)

class RestartPolicy(
        @Optional
        val Name: String = ""
)
