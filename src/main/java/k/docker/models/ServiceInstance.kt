/*
 * Groups a service definition with its id, version, creation date, status, count and containers.
 */
package k.docker.models

import k.common.Duration
import java.util.Date

data class ServiceInstance (
    val id : String,
    val version : Long,
    val service : Service,
    val created : Date,
    val status : InstanceStatus,
    val count : Int,
    val statusDuration : Duration,
    val containers : List<ContainerInstance>
) {
    /**
     * Combines the instance id with the service's full name.
     */
    val identifier get () = "Service \"$id\" (${service.fullName})"
}
