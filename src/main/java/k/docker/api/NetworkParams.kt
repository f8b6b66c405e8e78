/*
 * Describes a network through required identity, driver and scope fields plus optional address
 * management settings, labels, attached containers and driver options. Nested classes model the
 * address config entries, each with an optional subnet and gateway, and each attached container,
 * known only by name.
 */
package k.docker.api

import k.serializing.Optional

class NetworkParams(
    val Id: String,
    val Name: String,
    val Attachable: Boolean,
    val Driver: String,
    val Scope: String,

    @Optional
    val IPAM: Ipam,

    @Optional
    val Labels: Map<String, String>,

    @Optional
    val Containers: Map<String, Container>,

    @Optional
    val Options: Map<String, String>
) {

    class Ipam(
            @Optional
            val Config: List<IpamConfigItem>
    )

    class IpamConfigItem(
            @Optional
            val Subnet: String,
            @Optional
            val Gateway: String)

    class Container(
        val Name: String)

}
