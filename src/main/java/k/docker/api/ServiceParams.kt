/*
 * Models a swarm service as nested value classes with no logic of their own: an ID, a version
 * index, creation and update times, and a spec. The spec ties together a task template (container,
 * networks, log driver), a replica mode, optional published ports, labels and an update delay.
 * Annotations from k.serializing mark fields optional, give some of them default text, rename both
 * log options and set the ISO8601-OFFSET format on the two dates.
 */
package k.docker.api

import java.util.Date

import k.common.Duration
import k.serializing.Format
import k.serializing.Name
import k.serializing.Optional

class ServiceParams(
    val ID: String,
    val Version: VersionParams,
    val Spec: ServiceSpec,
    @Format("ISO8601-OFFSET")
    val CreatedAt: Date,
    @Format("ISO8601-OFFSET")
    val UpdatedAt: Date,
) {
    class VersionParams(
        val Index: Long
    )
    class ServiceMode(
        @Optional
        val Replicated: Replicated
    )
    /**
     * Replicas falls back to 1 when a caller leaves it out of the constructor.
     */
    class Replicated(
        val Replicas: Int = 1
    )
    class ServiceSpec(
        val Name: String,
        val TaskTemplate: TaskTemplate,
        @Optional
        val EndpointSpec: EndpointSpecParams,
        val Mode: ServiceMode,
        @Optional
        val Labels: Map<String, String>,
        @Optional
        val UpdateConfig: UpdateConfigParams
    )
    class EndpointSpecParams(
        @Optional
        val Ports: List<PortParams>
    )
    class PortParams(
        val PublishedPort: Int,
        val TargetPort: Int,
        @Optional("tcp")
        val Protocol: String = "tcp"
    )
    class TaskTemplate(
        val ContainerSpec: ContainerSpec,
        @Optional
        val Networks: List<Network>,
        @Optional
        val LogDriver: LogDriverParams,
        @Optional
        val ForceUpdate: Int = 0
    )

    class Mount(
        val Type: String,
        val Source: String,
        val Target: String
    )

    class Network(
        val Target: String
    )

    class ContainerSpec(
        @Optional
        val Image: String,
        @Optional
        val Args: List<String>,
        @Optional
        val Env: List<String>,
        @Optional
        val Mounts: List<Mount>,
        @Optional
        val Sysctls: Map<String, String>,
        @Optional
        val Healthcheck: HealthcheckParams,
        @Optional
        val Secrets: List<SecretParams>,
        @Optional
        val Configs: List<ConfigParams>
    )

    class UpdateConfigParams(
        @Optional("0")
        val Delay: Duration
    )

    class SecretParams(
        val SecretName: String,
        val File: TargetFile,
        @Optional
        val SecretID: String = ""
    )

    class ConfigParams(
        val ConfigName: String,
        val File: TargetFile,
        @Optional
        val ConfigID: String = ""
    )

    /**
     * UID and GID are strings that default to "0", while Mode is a plain Int.
     */
    class TargetFile(
        val Name: String,
        val Mode: Int,
        @Optional("0")
        val UID: String = "0",
        @Optional("0")
        val GID: String = "0"
    )

    class LogDriverParams(
        @Optional
        val Name: String = "",
        @Optional
        val Options: LogDriverOptions = LogDriverOptions()
    )

    class LogDriverOptions(
        @Optional
        @Name("max-file")
        val maxFile: String = "",
        @Optional
        @Name("max-size")
        val maxSize: String = ""
    )

    /**
     * Every field has a Kotlin default, so HealthcheckParams() can be built with no arguments.
     */
    class HealthcheckParams(
        @Optional
        val Test: List<String> = emptyList(),
        @Optional("0")
        val Interval: Duration = Duration.ZERO,
        @Optional("0")
        val Timeout: Duration = Duration.ZERO,
        @Optional("0")
        val Retries: Int = 0,
        @Optional("0")
        val StartPeriod: Duration = Duration.ZERO,
    )

    class SrvEndpoint(
        @Optional
        val Ports: List<Port>
    )

    /**
     * Unlike PortParams, Protocol has no default and TargetPort comes first, so positional calls
     * do not match.
     */
    class Port(
        val TargetPort: Int,
        val PublishedPort: Int,
        val Protocol: String
    )
}
