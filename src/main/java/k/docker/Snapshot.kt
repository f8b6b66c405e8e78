/*
 * Reads the daemon's state into Snapshot, a set of lazy lists. Each list queries the daemon on
 * first access and is cached afterward, so a Snapshot stays fixed and a new one must be made to
 * see changes. containers inspects each listed container in parallel and resolves its image from
 * images. services turns each swarm service into a ServiceInstance by joining networks, containers
 * and configs, then appends every container without a swarm service label as its own entry.
 * Top-level helpers resolve mount paths, quote command arguments and convert Windows paths.
 */
package k.docker

import k.common.Duration
import k.common.and
import k.common.cmdLine
import k.common.getDeBase64
import k.common.int
import k.common.isNull
import k.common.long
import k.common.minus
import k.common.mustBeFound
import k.common.mute
import k.common.or
import k.common.pairBy
import k.common.same
import k.common.size
import k.docker.api.ConfigParams
import k.docker.api.ImageParams
import k.docker.api.NetworkParams
import k.docker.api.SecretParams
import k.docker.api.ServiceParams
import k.docker.api.container.ContainerItem
import k.docker.api.container.ContainerParams
import k.docker.models.Config
import k.docker.models.ConfigInstance
import k.docker.models.ContainerInstance
import k.docker.models.HealthCheck
import k.docker.models.ImageInstance
import k.docker.models.InstanceStatus
import k.docker.models.Logging
import k.docker.models.Network
import k.docker.models.NetworkInstance
import k.docker.models.SecretInstance
import k.docker.models.Service
import k.docker.models.ServiceInstance
import k.docker.models.ServiceType
import k.docker.models.image
import k.docker.models.kLibServiceGenerationLabel
import k.docker.models.kLibServicePrefix
import k.ofl.OFL
import org.http4k.core.Method

/**
 * Labels Docker sets on swarm task containers and on stack members; Snapshot reads them to group
 * containers into services and to find the stack.
 */
const val swarmServiceLabel = "com.docker.swarm.service.name"
const val swarmStackLabel = "com.docker.stack.namespace"
/**
 * Tag used for a container whose image is not found among images.
 */
const val defaultVersion = "latest"

/**
 * Resolves a secret's target file. A relative name such as "db.pass" becomes
 * "/run/secrets/db.pass", the default secret mount directory, while paths starting with / or ~ are
 * kept.
 */
internal fun absoluteSecretPath(path: String): String {
	return if (path.startsWith('/') || path.startsWith('~')) {
		path
	} else {
		"/run/secrets/$path"
	}
}

/**
 * Same rule for configs, except a relative name goes to the root: "app.conf" becomes "/app.conf".
 */
private fun absoluteConfigPath(path: String): String {
	return if (path.startsWith('/') || path.startsWith('~')) {
		path
	} else {
		"/$path"
	}
}

// Quotes parameters containing a single quote or whitespace
val List<String>.cmdLine get() = this.joinToString(" ") { param ->
	if (param.contains('\'')) "\"$param\"" else if (param.contains("\\s".toRegex())) "'$param'" else param
}

// Converts "C:\dir" to "/C:/dir"
val String.fromWinPath get() = this.replace('\\', '/').replace(Regex("(.):/"), "/$1:/")
// Converts Docker Desktop host mount paths back to drive paths
val String.toWinPath get() = this.replace(Regex("/run/desktop/mnt/host/(.)/"), "$1:/")

/**
 * Each lazy list below is loaded once per Snapshot, and source is copied into every Service built
 * here.
 */
class Snapshot(private val transport: Transport, private val source: String = "Snapshot") {
    val networks: List<NetworkInstance> by lazy {
        transport
            .enum<NetworkParams>("networks")
            .map {
                // Only the first IPAM config is read; without one, subnet and gateway are empty
                // strings.
                val ipam = it.IPAM.Config.firstOrNull()
                val subnet = ipam?.Subnet ?: ""
                val gateway = ipam?.Gateway ?: ""
                NetworkInstance(
                    it.Id,
                    Network(
                        it.Name,
                        it.Attachable,
                        it.Scope,
                        it.Driver,
                        subnet,
                        gateway,
                        it.Options,
                        it.Labels
                    ),
                    it.Containers.values.map { it.Name }
                )
            }
    }

    val images: List<ImageInstance> by lazy {
        transport
            .enum<ImageParams>("images/json")
            .map {
                // Names the image by its first repo tag, else by the part of its first digest
                // before "@", else "unknown".
                val imageName = when {
                    it.RepoTags.isNotEmpty() -> it.RepoTags.first()
                    it.RepoDigests.isNotEmpty() -> it.RepoDigests.first().substringBefore("@")
                    else -> "unknown"
                }
                // The id drops everything up to the first colon, so a "sha256:"-style id keeps
                // only its hash, matching how containers look images up.
                ImageInstance(
                    it.Id.substringAfter(":"),
                    imageName.image,
                    it.Created,
                    it.Labels
                )
            }
    }


    // Lists all containers, stopped ones included, and inspects each in a parallel stream, one
    // request per container. Where mute yields null for a container, filterNotNull drops it.
    val containers: List<ContainerInstance> by lazy {
        transport.enum<ContainerItem>("containers/json?all=true")
            .parallelStream()
            .map { item ->
                mute {
                    val params = transport.call<ContainerParams>(
                        "Inspect",
                        "Container ${item.ID}",
                        Method.GET,
                        "containers/${item.ID}/json"
                    )
                    val labels = params.Config.Labels
                    // Docker reports container names with a leading "/", which drop(1) removes.
                    val containerName = params.Name.drop(1)
                    // Swarm task containers take their service name from the label; standalone
                    // ones use their own name.
                    val serviceName = labels[swarmServiceLabel].or(containerName)
                    // Reading images here loads that lazy list on first use, from inside the
                    // parallel stream. An unmatched image leaves registry and name empty and the
                    // tag at defaultVersion.
                    val image = images.find {
                        it.id == params.Image.substringAfter(":")
                    }?.image

                    val stack = labels[swarmStackLabel] ?: ""

                    // The status duration counts from FinishedAt for exited containers and from
                    // StartedAt otherwise; scale is fixed at 1, and the stack comes from its label
                    // or is empty.
                    ContainerInstance(params.Id,
                        Service(
                            serviceName.minus(stack.and("_")),
                            image?.registry.orEmpty(),
                            image?.name.orEmpty(),
                            image?.tag.or(defaultVersion),
                            params.Mounts.associate {
                                // Paths are mapped back with toWinPath, so a path under
                                // /run/desktop/mnt/host/c/ becomes c:/.
                                it.Source.toWinPath to it.Destination.toWinPath
                            },//volumes
                            params.HostConfig.PortBindings.entries
                                .associate {
                                    // Reverses the daemon's binding into the host-to-container
                                    // order that createContainer uses: key "80/tcp" with host port
                                    // 8080 gives 8080 to 80. Only the first binding per port is
                                    // read.
                                    it.value.first().HostPort.int to it.key.substringBefore("/").int
                                },
                            params.Config.Env.associate { it.pairBy("=") },
                            labels,
                            mapOf(),
                            params.NetworkSettings.Networks.keys.toList(),
                            1,
                            Duration.ZERO,
                            stack,
                            emptyList(),
                            emptyList(),
                            Logging(),
                            HealthCheck(),
                            mapOf(),
                            OFL.EMPTY,
                            ServiceType.Container,
                            cmd = item.Command,
                            source = source
                        ),
                        params.Created,
                        params.State.Status.status,
                        if (params.State.Status.status == InstanceStatus.Exited) Duration(params.State.FinishedAt) else Duration(
                            params.State.StartedAt
                        ),
                        params.State.ExitCode
                    )
                }
            }
            .toList()
            .filterNotNull()
    }


    // Built on networks, containers and configs, so first access loads those too.
    val services: List<ServiceInstance> by lazy {
        transport
            .enum<ServiceParams>("services")
            .map { params ->
                val image = params.Spec.TaskTemplate.ContainerSpec.Image.substringBefore("@").image
                val labels = params.Spec.Labels
                val stack = labels[swarmStackLabel] ?: ""
                // Network names are those whose id appears among the task template's network
                // targets.
                val serviceNetworks = networks
                    .filter { network -> network.id in params.Spec.TaskTemplate.Networks.map { it.Target } }
                    .map { it.network.name }
                // A container belongs to this service when its service fullName matches the spec
                // name by same.
                val serviceContainers = containers.filter {
                    it.service.fullName.same(params.Spec.Name)
                }
                // Without own networks, fall back to the networks of the service's containers
                val networks = serviceNetworks.ifEmpty {
                    serviceContainers.find { it.status == InstanceStatus.Up }?.service?.networks
                        ?: serviceContainers.firstOrNull()?.service?.networks
                        ?: emptyList()
                }
                val logging = params.Spec.TaskTemplate.LogDriver
                val healthCheck = params.Spec.TaskTemplate.ContainerSpec.Healthcheck
                Service(
                    params.Spec.Name.minus(stack.and("_")),
                    image.registry,
                    image.name,
                    image.tag,
                    params.Spec.TaskTemplate.ContainerSpec.Mounts
                        .associate {
                            it.Source.toWinPath to it.Target.toWinPath
                        },
                    params.Spec.EndpointSpec.Ports
                        .associate {
                            it.PublishedPort to it.TargetPort
                        },
                    params.Spec.TaskTemplate.ContainerSpec.Env
                        .associate { it.pairBy("=") },
                    labels.filter { !it.key.startsWith(kLibServicePrefix) },
                    params.Spec.TaskTemplate.ContainerSpec.Sysctls,
                    networks.sorted(),
                    params.Spec.Mode.Replicated.Replicas,
                    params.Spec.UpdateConfig.Delay,
                    stack,
                    params.Spec.TaskTemplate.ContainerSpec.Secrets.map { secret ->
                        val secretPath = secret.File.Name
                        // Secret files are read at their resolved absolute path; empty content
                        // means there was no running container or the read failed.
                        val secretAbsolutePath = absoluteSecretPath(secretPath)
                        // Secret content is only readable from inside a running container
                        val content = serviceContainers.find { it.status == InstanceStatus.Up }?.let { container ->
                            mute { readContainerFile(container.id, secretAbsolutePath) }
                        }.orEmpty()
                        Config(secret.SecretName, secret.File.Name, content)
                    },
                    params.Spec.TaskTemplate.ContainerSpec.Configs.map { configSpec ->
                        configs.find { it.name == configSpec.ConfigName }
                            .mustBeFound(configSpec.ConfigName)
                            .let { config ->
                                Config(configSpec.ConfigName, configSpec.File.Name, config.content)
                            }
                    },
                    Logging(
                        logging.Options.maxFile.ifBlank { "0" }.int,
                        logging.Name,
                        logging.Options.maxSize.size
                    ).normalized,
                    HealthCheck(
                        healthCheck.Test.lastOrNull().orEmpty(),
                        healthCheck.StartPeriod,
                        healthCheck.Retries,
                        healthCheck.Interval,
                        healthCheck.Timeout
                    ).normalized,
                    mapOf(),
                    OFL.EMPTY,
                    if (stack.isBlank()) ServiceType.Service else ServiceType.Stack,
                    cmd = params.Spec.TaskTemplate.ContainerSpec.Args.cmdLine,
                    generation = labels[kLibServiceGenerationLabel]?.long ?: 0L,
                    source = source,
                ).let { service ->
                    val newStatus = serviceContainers.count { it.status.online }
                    // Zero replicas counts as Exited, and fewer online containers than replicas as
                    // Restarting. With 3 replicas and 2 online containers, the status is
                    // Restarting and the running count is 2.
                    val statusComputed = when {
                        params.Spec.Mode.Replicated.Replicas == 0 -> InstanceStatus.Exited
                        newStatus < params.Spec.Mode.Replicated.Replicas -> InstanceStatus.Restarting
                        else -> InstanceStatus.Up
                    }
                    ServiceInstance(
                        params.ID,
                        params.Version.Index,
                        service,
                        params.CreatedAt,
                        statusComputed,
                        newStatus,
                        Duration(params.UpdatedAt),
                        serviceContainers
                    )
                }
            }.let { serviceInstances ->
                containers
                    .filter {
                        // Containers with a swarm service label already sit inside their service.
                        // Only standalone containers become extra entries, with version 0 and a
                        // running count of 1 or 0.
                        it.service.labels[swarmServiceLabel].isNull()
                    }.map {
                        ServiceInstance(
                            it.id,
                            0,
                            it.service,
                            it.created,
                            it.status,
                            if (it.status.online) 1 else 0,
                            it.statusDuration,
                            listOf(it)
                        )

                    }.let { items ->
                        serviceInstances + items
                    }
            }

    }

    // Returns the first instance whose service name matches id by same or whose id equals it.
    // Swarm services come before standalone containers in that order, and no match ends in
    // mustBeFound.
    fun service(id: String): ServiceInstance {

        return services.find {
            it.service.name.same(id) || it.id == id
        }.mustBeFound(id)
    }

    // Secrets carry only name and labels, because the listing gives no secret data.
    val secrets: List<SecretInstance> by lazy {
        transport
            .enum<SecretParams>("secrets")
            .toList()
            .map {
                SecretInstance(it.Spec.Name, it.Spec.Labels)
            }
    }
    val configs: List<ConfigInstance> by lazy {
        transport
            .enum<ConfigParams>("configs")
            .toList()
            .map {
                // Config data is decoded from base64 with getDeBase64 into the content.
                ConfigInstance(it.Spec.Name, it.Spec.Labels, it.Spec.Data.getDeBase64())
            }
    }

    // Reads a file inside a container with docker exec cat, discarding stderr; "--" keeps a path
    // that starts with "-" from being taken as an option.
    private fun readContainerFile(containerId: String, path: String): String {
        val process = ProcessBuilder("docker", "exec", containerId, "cat", "--", path)
            .redirectError(ProcessBuilder.Redirect.DISCARD)
            .start()
        // stdout is read to the end before waitFor, so a large file cannot fill the pipe and stall
        // the process.
        val output = process.inputStream.bufferedReader().use { it.readText() }
        // A non-zero exit throws IllegalStateException through check.
        check(process.waitFor() == 0) { "docker exec failed in $containerId" }
        return output
    }

    private fun getParams(params: String): Map<String,String>{
        // Splits "a=1, b=2" at commas, trims each item, drops empty ones and pairs each by pairBy
        // on "=".
        return params.split(",").map{it.trim()}.filter{it.length>0}.associate{it.pairBy("=")}
    }

}
