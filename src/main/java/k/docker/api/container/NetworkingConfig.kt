/*
 * Map of NetDesc values under EndpointsConfig; unlike NetSettings, it has no default.
 */
package k.docker.api.container

class NetworkingConfig(
        val EndpointsConfig: Map<String, NetDesc>
)
