/*
 * Holds one container's id, owning service, creation time, status with its duration, and exit
 * code.
 */
package k.docker.models

import java.util.Date

import k.common.Duration

data class ContainerInstance (
    val id: String,
    val service: Service,
    val created: Date,
    val status: InstanceStatus,
    val statusDuration: Duration,
    val exitCode: Int
)
