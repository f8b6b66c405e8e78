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
import k.docker.models.getImage
import k.ofl.OFL
import org.http4k.core.Method

class Snapshot(private val transport: Transport, private val source: String = "Snapshot") {
    val networks: List<NetworkInstance> by lazy {
        transport
            .enum<NetworkParams>("networks")
            .map {
                val ipam = it.IPAM.config.firstOrNull()
                val subnet = ipam?.subnet ?: ""
                val gateway = ipam?.gateway ?: ""
                NetworkInstance(
                    it.id,
                    Network(
                        it.name,
                        it.attachable,
                        it.scope,
                        it.driver,
                        subnet,
                        gateway,
                        it.options,
                        it.labels
                    ),
                    it.containers.values.map { it.name }
                )
            }
    }

    val images: List<ImageInstance> by lazy {
        transport
            .enum<ImageParams>("images/json")
            .map {
                val imageName = when {
                    it.repoTags.isNotEmpty() -> it.repoTags.first()
                    it.repoDigests.isNotEmpty() -> it.repoDigests.first().substringBefore("@")
                    else -> "unknown"
                }
                ImageInstance(
                    it.id.substringAfter(":"),
                    imageName.getImage(),
                    it.created,
                    it.config.labels
                )
            }
    }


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
                    val labels = params.config.labels
                    val containerName = params.name.drop(1)
                    val serviceName = (labels["com.docker.swarm.service.name"]).or(containerName)
                    val image = images.find {
                        it.id == params.image.substringAfter(":")
                    }?.image

                    val stack = labels["com.docker.stack.namespace"] ?: ""

                    ContainerInstance(params.id,
                        Service(
                            serviceName.minus(stack.and("_")),
                            image?.registry.orEmpty(),
                            image?.name.orEmpty(),
                            image?.tag.or("latest"),
                            params.mounts.associate {
                                it.source.getToWinPath() to it.destination.getToWinPath()
                            },//volumes
                            params.hostConfig.portBindings.entries
                                .associate {
                                    it.key.substringBefore("/").int to it.value.first().hostPort.int
                                },
                            params.config.env.associate { it.pairBy("=") },
                            labels,
                            mapOf(),
                            params.networkSettings.networks.keys.toList(),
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
                            command = item.command,
                            source = source
                        ),
                        params.created,
                        getStatus(params.state.status),
                        if (getStatus(params.state.status) == InstanceStatus.Exited) Duration(params.state.finishedAt) else Duration(
                            params.state.startedAt
                        ),
                        params.state.exitCode
                    )
                }
            }
            .toList()
            .filterNotNull()
    }


    val services: List<ServiceInstance> by lazy {
        transport
            .enum<ServiceParams>("services")
            .map { params ->
                val image = params.spec.taskTemplate.containerSpec.image.substringBefore("@").getImage()
                val labels = params.spec.labels
                val stack = labels["com.docker.stack.namespace"] ?: ""
                val serviceNetworks = networks
                    .filter { network -> network.id in params.spec.taskTemplate.networks.map { it.target } }
                    .map { it.network.name }
                val serviceContainers = containers.filter {
                    it.service.fullName.same(params.spec.name)
                }
                // Without own networks, fall back to the networks of the service's containers
                val networks = serviceNetworks.ifEmpty {
                    serviceContainers.find { it.status == InstanceStatus.Up }?.service?.networks
                        ?: serviceContainers.firstOrNull()?.service?.networks
                        ?: emptyList()
                }
                val logging = params.spec.taskTemplate.logDriver
                val healthCheck = params.spec.taskTemplate.containerSpec.healthcheck
                Service(
                    params.spec.name.minus(stack.and("_")),
                    image.registry,
                    image.name,
                    image.tag,
                    params.spec.taskTemplate.containerSpec.mounts
                        .associate {
                            it.source.getToWinPath() to it.target.getToWinPath()
                        },
                    params.spec.endpointSpec.ports
                        .associate {
                            it.publishedPort to it.targetPort
                        },
                    params.spec.taskTemplate.containerSpec.env
                        .associate { it.pairBy("=") },
                    labels.filter { !it.key.startsWith("k.lib.service") },
                    params.spec.taskTemplate.containerSpec.sysctls,
                    networks.sorted(),
                    params.spec.mode.replicated.replicas,
                    params.spec.updateConfig.delay,
                    stack,
                    params.spec.taskTemplate.containerSpec.secrets.map { secret ->
                        val secretPath = secret.file.name
                        val secretAbsolutePath = absoluteSecretPath(secretPath)
                        // Secret content is only readable from inside a running container
                        val content = serviceContainers.find { it.status == InstanceStatus.Up }?.let { container ->
                            mute { readContainerFile(container.id, secretAbsolutePath) }
                        }.orEmpty()
                        Config(secret.secretName, secret.file.name, content)
                    },
                    params.spec.taskTemplate.containerSpec.configs.map { configSpec ->
                        configs.find { it.name == configSpec.configName }
                            .mustBeFound(configSpec.configName)
                            .let { config ->
                                Config(configSpec.configName, configSpec.file.name, config.content)
                            }
                    },
                    Logging(
                        logging.options.maxFile.ifBlank { "0" }.int,
                        logging.name,
                        logging.options.maxSize.size
                    ).normalized,
                    HealthCheck(
                        healthCheck.test.lastOrNull().orEmpty(),
                        healthCheck.startPeriod,
                        healthCheck.retries,
                        healthCheck.interval,
                        healthCheck.timeout
                    ).normalized,
                    mapOf(),
                    OFL.EMPTY,
                    if (stack.isBlank()) ServiceType.Service else ServiceType.Stack,
                    command = params.spec.taskTemplate.containerSpec.args.cmdLine,
                    generation = labels["k.lib.service.generation"]?.long ?: 0L,
                    source = source,
                ).let { service ->
                    val newStatus = serviceContainers.count { it.status.online }
                    val statusComputed = when {
                        params.spec.mode.replicated.replicas == 0 -> InstanceStatus.Exited
                        newStatus < params.spec.mode.replicated.replicas -> InstanceStatus.Restarting
                        else -> InstanceStatus.Up
                    }
                    ServiceInstance(
                        params.ID,
                        params.version.index,
                        service,
                        params.createdAt,
                        statusComputed,
                        newStatus,
                        Duration(params.updatedAt),
                        serviceContainers
                    )
                }
            }.let { serviceInstances ->
                containers
                    .filter {
                        it.service.labels["com.docker.swarm.service.name"].isNull()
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

    fun service(id: String): ServiceInstance {

        return services.find {
            it.service.name.same(id) || it.id == id
        }.mustBeFound(id)
    }

    val secrets: List<SecretInstance> by lazy {
        transport
            .enum<SecretParams>("secrets")
            .toList()
            .map {
                SecretInstance(it.spec.name, it.spec.labels)
            }
    }
    val configs: List<ConfigInstance> by lazy {
        transport
            .enum<ConfigParams>("configs")
            .toList()
            .map {
                ConfigInstance(it.spec.name, it.spec.labels, it.spec.data.getDeBase64())
            }
    }

    private fun readContainerFile(containerId: String, path: String): String {
        val process = ProcessBuilder("docker", "exec", containerId, "cat", "--", path)
            .redirectError(ProcessBuilder.Redirect.DISCARD)
            .start()
        val output = process.inputStream.bufferedReader().use { it.readText() }
        check(process.waitFor() == 0) { "docker exec failed in $containerId" }
        return output
    }

    private fun getParams(params: String): Map<String,String>{
        return params.split(",").map{it.trim()}.filter{it.length>0}.associate{it.pairBy("=")}
    }

}
