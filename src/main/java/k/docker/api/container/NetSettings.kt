/*
 * Map of NetDesc values under Networks, empty when not supplied.
 */
package k.docker.api.container

import k.serializing.Optional

class NetSettings(
        @Optional
        val Networks: Map<String, NetDesc> = mapOf()
)
