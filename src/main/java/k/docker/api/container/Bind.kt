/*
 * Host IP and port for one entry of HostCfg.PortBindings; HostIp defaults to empty.
 */
package k.docker.api.container

class Bind(
        val HostPort: String,
        val HostIp: String = ""
)
