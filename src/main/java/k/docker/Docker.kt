/*
 * Drives a Docker daemon in two ways: Docker holds a Transport and sends Engine API requests
 * through transport.call, while image builds, file copies, stacks, secrets and pruning run the
 * docker command through cmdLine. Service and Network models are turned into API parameter objects
 * on the way out, and state comes back through Snapshot objects built on the same transport.
 * Network removal and service restart finish asynchronously, so they poll with waitFor for up to
 * defaultTimeOut. Top-level helpers parse dates and status words from daemon responses.
 */
package k.docker

import java.io.File
import java.time.OffsetDateTime
import java.time.format.DateTimeFormatter
import java.util.Date
import java.util.concurrent.atomic.AtomicReference
import k.common.Duration
import k.common.accept
import k.common.amount
import k.common.and
import k.common.base64
import k.common.cmdLine
import k.common.cmdParams
import k.common.long
import k.common.low
import k.common.minus
import k.common.sec
import k.common.mute
import k.common.n
import k.common.str
import k.common.useTmpFile
import k.common.version
import k.common.w
import k.docker.api.CreateResponse
import k.docker.api.NetworkParams
import k.docker.api.ModifyResponse
import k.docker.api.OperationResult
import k.docker.api.SecretParams
import k.docker.api.ServiceParams
import k.docker.api.Version
import k.docker.api.container.RestartPolicy
import k.docker.api.container.Bind
import k.docker.api.container.ContainerCreateParams
import k.docker.api.container.HostCfg
import k.docker.api.container.NetDesc
import k.docker.api.container.NetworkingConfig
import k.docker.models.Image
import k.docker.models.InstanceStatus
import k.docker.models.Network
import k.docker.models.Service
import k.docker.models.ServiceInstance
import k.docker.models.kLibServiceGenerationLabel
import k.parallels.waitFor
import k.serializing.serialize
import k.docker.api.ConfigParams
import org.http4k.core.Method
import org.http4k.core.Method.GET

/**
 * Parses ISO-8601 text with an offset into a Date with millisecond precision; text in any other
 * form makes OffsetDateTime.parse throw.
 */
val String.date: Date get() {
	return Date(OffsetDateTime.parse(this, DateTimeFormatter.ISO_OFFSET_DATE_TIME).toInstant().toEpochMilli())
}

/**
 * Maps the first word of a state text, after low, to InstanceStatus. substringBefore keeps the
 * whole text when there is no space, so both a bare state and an "Up ..." summary resolve. The
 * terminal words dead, removing, failed and complete all count as Exited, and any word outside the
 * list throws IllegalStateException from error, which aborts the caller.
 */
val String.status: InstanceStatus get() = this.low.substringBefore(" ").let { statusStr ->
	when (statusStr) {
		"exited" -> InstanceStatus.Exited
		"created" -> InstanceStatus.Created
		"running" -> InstanceStatus.Up
		"dead" -> InstanceStatus.Exited
		"restarting" -> InstanceStatus.Restarting
		"removing" -> InstanceStatus.Exited
		"failed" -> InstanceStatus.Exited
		"up" -> InstanceStatus.Up
		"complete" -> InstanceStatus.Exited
		"notexist" -> InstanceStatus.NotExist
		else -> error("Unknown status [$statusStr]")
	}
}

/**
 * Docker-facing text of a duration: its str form with the minus operator applied to a single
 * space, the same step cleanUp applies to its period.
 */
val Duration.dockerVal get() = this.str - " "
/**
 * Docker-facing text of an amount, built from amount and low with the same minus step; the Long
 * variant below does the same.
 */
val Int.dockerAmount get() = this.amount.low - " "
val Long.dockerAmount get() = this.amount.low - " "

/**
 * All API requests go through transport, and defaultTimeOut bounds each waitFor poll loop in this
 * class.
 */
class Docker internal constructor(
    private val transport: Transport,
    private val defaultTimeOut: Duration = 120.sec
) {

constructor(daemon: String, ssh: SshRemoteExecution? = null, tlsCertPath: String? = null) :
    this(
        if (daemon.contains("https://"))
            HttpTransport(daemon, ssh, tlsCertPath)
        else
            UnixSocketTransport(daemon, ssh)
    )

    /**
     * Thrown by checkStatus. It is a separate type from the top-level k.docker.DockerError, so a
     * catch must name Docker.DockerError to see these.
     */
    data class DockerError(val msg: String) : Exception(msg)

    /**
     * A getter, not a stored value: each read builds a new Snapshot whose lazy lists are not
     * loaded yet, so every access re-queries the daemon, and removeNetwork's poll depends on this
     * to see fresh state.
     */
    val snapshot get() = Snapshot(transport)

    /**
     * Translates a Service into a create request and returns the new container's ID without
     * starting it; startContainer must follow. The volumes list is always empty, mounts travel as
     * host binds, and ports map host to container port, so 8080 to 80 publishes "80/tcp" on host
     * port 8080.
     */
    fun createContainer(service: Service, mode: ContainerRunMode = ContainerRunMode.Default): String {
        val path = "containers/create?name=" + service.name
        val fullImageName = service.fullImageName
        val labels = service.labels
        val env = service.environment.map { "${it.key}=${it.value}" }
        val cmdParams = service.cmd.cmdParams
        val volumes = emptyList<String>()
        val networkingConfig = NetworkingConfig(service.networks.associate { it to NetDesc() })
        // Each exposed port is published as "<port>/tcp" bound to the same host port
        val portBindings = service.ports.entries.associate { "${it.value}/tcp" to listOf(Bind(it.key.str)) }
        // Each mount becomes "host:container" after fromWinPath, so a mount from C:\data to /data
        // yields "/C:/data:/data".
        val binds = service.mounts.entries.map { it.key.fromWinPath + ":" + it.value.fromWinPath }
        // AutoRemove sets the auto-remove flag, AutoRestart sets the restart policy "always", and
        // Default leaves the policy name empty.
        val hostConfig = HostCfg(portBindings, binds, service.sysCtl, mode == ContainerRunMode.AutoRemove,
            RestartPolicy(if (mode == ContainerRunMode.AutoRestart) "always" else ""))
        val params = ContainerCreateParams(
            hostConfig,
            fullImageName,
            env,
            labels,
            networkingConfig,
            volumes,
            cmdParams
        )
        // The two type arguments are the parameter and response types; only ID of the decoded
        // CreateResponse is returned.
        return transport.call<_, CreateResponse>(
            operation = "Create",
            name = "Container",
            method = Method.POST,
            path = path,
            params = params
        ).ID
    }

    /**
     * Starts a created container and returns the raw response body; the String result type drives
     * the inferred response type of call.
     */
    fun startContainer(id: String): String =
        transport.call("Start", "Container \"$id\"", Method.POST, "containers/$id/start")

    // Prunes all unused docker data older than the given period
    fun cleanUp(period: Duration = 1.w): String = "docker system prune -a -f --filter until=${period.str - " "}".cmdLine()

  /** Builds the image based on the given docker file. */
  fun buildImage(dockerFile: File, fullImageName: String, labels: Map<String, String> = emptyMap()): String {
    // The docker command sends the folder of the docker file as the build context
    return cmdLine("docker build -f ${dockerFile.absolutePath} -t $fullImageName " +
      labels.map { "--label=${it.key}=${it.value}" }.cmdLine + " " + dockerFile.absoluteFile.parent)
  }

    /**
     * Tags source as target through POST images/{source}/tag. The repo parameter is
     * target.registry joined to "/" by and, followed by the name, and source enters the path
     * through its string form.
     */
    fun tag(source: Image, target: Image): String =
        transport.call<String>("Push", "Image", Method.POST, "images/$source/tag?repo=${target.registry.and("/")}${target.name}&tag=${target.tag}")

  /**
   * Pulls an image by name and tag with POST images/create; without a registry no auth header is
   * sent. The response is decoded as a list of status entries and discarded.
   */
  fun pull(image: Image, registry: Registry? = null) {
    // Registry credentials travel as base64-encoded JSON in the X-Registry-Auth header
    transport.call<List<k.docker.api.StatusResponse>>(operation = "Pull", name = image.identifier, method = Method.POST, path =
        "images/create?fromImage=${image.registry.and("/")}${image.name}&tag=${image.tag}", headers = registry?.let {
        // The auth body has an empty email and uses the registry url as server address; it is
        // serialized, then base64-encoded.
        mapOf("X-Registry-Auth" to serialize(k.docker.api.Auth(username =
        it.login, password = it.password, email = "", serveraddress = it.url)).base64)
    } ?: emptyMap())
  }

    /**
     * Removes a container
     * @param id - ID of the container to remove
     * @return String - the deserialized response body
     * @throws DockerError if operation not successful
     */
    fun removeContainer(id: String)
            = transport.call<String>(
        operation = "Remove",
        name = "container \"$id\"",
        method = Method.DELETE,
        path = "containers/$id?force=true"
    )

    /**
     * Stops a container
     * @param id - ID of the container to stop
     * @return String - the deserialized response body
     * @throws DockerError if operation not successful
     */
    fun stopContainer(id: String)
            = transport.call<String>(
        operation = "Stop",
        name = "Container \"$id\"",
        method = Method.POST,
        path = "containers/$id/stop"
    )

    
    /**
     * Renames through POST containers/{id}/rename, passing newName as the name query parameter.
     */
    fun renameContainer(id: String, newName: String): String = transport.call<String>(operation = "Rename",
        name = "Container \"$id\"",
        method = Method.POST,
        path = "containers/$id/rename?name=$newName")
    
    /**
     * Copies a host file into a container with docker cp. canonicalPath turns a relative hostFile
     * into an absolute path first, and the container side is written as id:path.
     */
    fun putToContainer(id: String, hostFile: File, containerPath: String): String {
        return cmdLine("docker cp ${hostFile.canonicalPath} $id:$containerPath")
    }
    
    /**
     * Reverse of putToContainer: the container path is the source and the canonical host path is
     * the destination.
     */
    fun getFromContainer(id: String, hostFile: File, containerPath: String): String {
        return cmdLine("docker cp $id:$containerPath ${hostFile.canonicalPath}")
    }

  fun restartContainer(id: String): String =
    transport.call<String>(
      operation = "Restart",
      name = "Container \"$id\"",
      method = Method.POST,
      path = "containers/$id/restart"
    )

    /**
     * Reads logs from the services/{id}/logs endpoint with both stdout and stderr requested, and
     * returns the body as one String.
     */
    fun getOutput(id: String): String {
        transport.call<String>(
            "Get log",
            "Service \"$id\"",
            Method.GET,
            "services/$id/logs?stdout=true&stderr=true"
        ).let {
            return it
        }
    }

    /**
     * Posts the spec from createServiceParams and returns the new service ID. Building that spec
     * inspects each referenced secret and config by name, so they must exist before this call.
     */
    fun createService(service: Service): String {
        transport.call<_, CreateResponse>(
            "Create",
            service.fullName,
            Method.POST,
            "services/create",
            createServiceParams(service)
        ).let {
            return it.ID
        }
    }

    // Asks the daemon for the state of an update operation and turns that state into a result or an error.
    private fun checkStatus(path: String, id: String): Boolean = transport.call<OperationResult>(
        operation = "Get update status of",
        name = id,
        method = GET,
        path = path,
        headers = emptyMap()
    ).UpdateStatus.run {
        // completed ends the wait with true. paused, failed and rollback throw DockerError, which
        // stops waitFor at once. Any other state returns false, so polling continues.
        when (State) {
            "completed" -> true
            "paused" -> throw DockerError(Message)
            "rollback" -> throw DockerError("Operation was rollback")
            "failed" -> throw DockerError(Message)
            else -> false
        }
    }

    /**
     * Creates a network from its model. Extra labels are added after the network's own labels, so
     * on a duplicate key the value from labels wins. The IPAM config list is sent empty.
     */
    fun createNetwork(
        network: Network,
        labels: Map<String, String>
    ): CreateResponse =
            transport.call(
                "Create",
                network.identifier,
                Method.POST,
                "networks/create",
                NetworkParams(
                    "", network.name, network.attachable, network.driver, network.scope,
                        NetworkParams.Ipam(listOf()), network.labels + labels, mapOf(), mapOf()
                ),
                mapOf()
            )

    /**
     * Removes a network by name or id, then returns only once a fresh snapshot no longer lists it
     * or waitFor runs out of defaultTimeOut.
     */
    fun removeNetwork(id: String) {
        transport.call<String>(
            operation = "Remove",
            name = "Network \"$id\"",
            method = Method.DELETE,
            path = "networks/$id"
        )
        // Wait until the network is listed neither by name nor by id
        waitFor(defaultTimeOut, "Check operation") {
            // snapshot builds a new Snapshot on each poll, so each check reads the current network
            // list.
            !snapshot.networks.any { it.network.name == id || it.id == id }
        }
    }

    fun removeStack(
        id: String
    ): String {
        // There is no stack endpoint: a stack is the docker command's notion
        return cmdLine("docker stack rm $id")
    }

    /**
     * Creates or replaces a secret so that it carries kLibServiceGenerationLabel=generation, and
     * returns the command output, or "" when nothing was done. Example: an existing label of 3
     * with generation 5 removes and recreates the secret, while an existing 5 or 7 returns ""
     * untouched. An existing secret without the label reads as Long.MAX_VALUE and is never
     * replaced.
     */
    fun createSecret(name: String, content: String, generation:Long): String {
        // -1 if the secret can't be inspected or parsed, Long.MAX_VALUE if it carries no generation label
        val actualGeneration = mute {
            cmdLine(
                "docker secret inspect $name",
            )
                .run {
                    """"$kLibServiceGenerationLabel":\s*"(.*?)"""".toRegex().find(this)?.groups?.get(1)?.value?.let {
                        it.trim {
                            it !in "-0123456789."
                        }.replace(',', '.').toDouble().long
                    } ?: Long.MAX_VALUE
                }
        } ?: -1L

        // A generation on the daemon that is equal or newer leaves the secret alone.
        if (actualGeneration>=generation) return ""
        // Only a secret that was found is removed, since -1 means inspect gave no result.
        if (actualGeneration>=0L) cmdLine("docker secret rm $name")

        // The content goes through a temporary file from useTmpFile because docker secret create
        // reads it from a file; the command output is printed and returned.
        return useTmpFile { contentFile ->
            contentFile.writeText(content)
            cmdLine("docker secret create --label $kLibServiceGenerationLabel=$generation $name $contentFile")
        }.also { println(it) }
    }

    fun removeSecret(name:String) =
        cmdLine("docker secret rm $name")

    /**
     * Runs code only when minVersion is not above actualVersion, as ordered by their version
     * values. Otherwise it returns the fallback o without running code.
     */
    fun <T> apiCheck(actualVersion:String, minVersion:String, o:T, code:()->T) =
        if (minVersion.version <= actualVersion.version) code() else o

    /**
     * Emits one compose block. The key sits at four spaces, which places it beside image and
     * deploy under the service, with one "      - key=value" item per entry at six spaces.
     */
    private fun makeParamList(prefix: String, list: Map<String, String>) =
        "    $prefix:\n" and list.entries.joinToString("\n") {
            "      - ${it.key}=${it.value}"
        }.n

    /**
     * Same block layout as makeParamList, for plain strings; used for volumes and networks.
     */
    private fun makeList(prefix: String, list: List<String>) =
        "    $prefix:\n" and list.joinToString("\n") {
            "      - $it"
        }.n

    /**
     * Writes a single-service compose file and deploys it with docker stack deploy under the
     * service's stack name, storing the command output in res. Networks are declared external:
     * true, so each must already exist, and replicas come from scale.
     */
    private fun deployStack(compatibleService: Service, res: AtomicReference<String?>, file: File) {
        res.set(
            """version: '3.9'
services:
  ${compatibleService.name}:
    image: ${compatibleService.fullImageName}
    deploy:
      replicas: ${compatibleService.scale}
${
                makeParamList("labels", compatibleService.fixedLabels)
            }${
                makeList("volumes", compatibleService.mounts.map { "${it.key}:${it.value}" })
            }${
                makeParamList("environment", compatibleService.environment)
            }${
                makeParamList("sysctls", compatibleService.sysCtl)
            }${
                makeList("networks", compatibleService.networks)
            }${
                compatibleService.networks.isNotEmpty() accept """networks:
${
                compatibleService.networks.joinToString("\n") {
                    """  $it:
    external: true
"""
                }
            }"""
            }""".also {
                // The text must be on disk before the deploy command below reads file.
                file.writeText(it)
            }.run {
                cmdLine("docker stack deploy --compose-file=$file ${compatibleService.stack}")
            }
        )
    }

    // The spec of the service; secrets and configs are referenced by their ids
    private fun createServiceParams(service: Service, forceUpdate: Int = 0) = ServiceParams.ServiceSpec(
        service.fullName,
        ServiceParams.TaskTemplate(
            ServiceParams.ContainerSpec(
                service.fullImageName,
                service.cmd.cmdParams,
                service.environment.map { "${it.key}=${it.value}" },
                service.mounts.map { ServiceParams.Mount("bind", it.key.fromWinPath, it.value.fromWinPath) },
                service.sysCtl,
                service.healthCheck.run {
                    // An enabled check runs its cmd through CMD-SHELL, and a disabled one sends
                    // ["NONE"]; the timing fields are passed in both cases.
                    ServiceParams.HealthcheckParams(if (enabled) listOf("CMD-SHELL", cmd) else listOf("NONE"), interval, timeout, retries, startPeriod)
                },
                service.secrets.map {
                    // Each secret reference needs the secret's ID, so one inspect request per
                    // secret is sent while the spec is built.
                    ServiceParams.SecretParams(it.name, ServiceParams.TargetFile(it.path, 292),
                        transport.call<SecretParams>("Inspect", "Secret \"${it.name}\"", GET, "secrets/${it.name}").ID)
                },
                service.configs.map {
                    // Configs follow the same pattern, with one inspect request per config.
                    ServiceParams.ConfigParams(it.name, ServiceParams.TargetFile(it.path, 292),
                        transport.call<ConfigParams>("Inspect", "Config \"${it.name}\"", GET, "configs/${it.name}").ID)
                }
            ),
            service.networks.map { ServiceParams.Network(it) },
            service.logging.run {
                // Enabled logging sends the driver with maxFile and maxSize as strings; disabled
                // logging selects the "none" driver.
                if (enabled) ServiceParams.LogDriverParams(driver, ServiceParams.LogDriverOptions("$maxFile", "$maxSize"))
                else ServiceParams.LogDriverParams("none")
            },
            forceUpdate
        ),
        ServiceParams.EndpointSpecParams(service.ports.map { ServiceParams.PortParams(it.key, it.value) }),
        ServiceParams.ServiceMode(ServiceParams.Replicated(service.scale)),
        service.fixedLabels,
        ServiceParams.UpdateConfigParams(service.updateDelay)
    )

    // The tasks are restarted only when force is asked for: the spec keeps the service's ForceUpdate otherwise
    fun updateService(instance: ServiceInstance, service: Service, force: Boolean = false): ModifyResponse {
        // Reads the ForceUpdate counter from the live service. An unforced update sends the same
        // value and a forced one sends it plus one, so 3 becomes 4, which changes the spec and
        // makes Swarm restart the tasks.
        val forceUpdate = transport.call<ServiceParams>("Inspect", instance.identifier, GET, "services/${instance.id}")
            .Spec.TaskTemplate.ForceUpdate
        // The version query parameter must match the service's current version index on the
        // daemon, so the daemon rejects an instance taken from an outdated snapshot.
        return transport.call<_, ModifyResponse>(
            "Update",
            instance.identifier,
            Method.POST,
            "services/${instance.id}/update?version=${instance.version}",
            createServiceParams(service, if (force) forceUpdate + 1 else forceUpdate)
        )
    }

    /**
     * Finds the service by name or id in a fresh snapshot and forces an update of its own spec. It
     * then polls services/{id} until the update completes; paused, failed or rollback states end
     * in DockerError.
     */
    fun restartService(id: String) {
        snapshot.service(id).let { updateService(it, it.service, force = true) }
        waitFor(defaultTimeOut, "Restart of Service \"$id\"") { checkStatus("services/$id", id) }
    }

    fun removeService(id: String): String =
        transport.call("Remove", "Service \"$id\"", Method.DELETE, "services/$id")

    /**
     * Fetches the engine version, hands it with this Docker to service.compatible, and deploys the
     * resulting service as a stack.
     */
    fun createStack(service: Service): String {
        val version = transport.call<Version>("Get", "Version", GET, "version").get("Engine").Version
        // deployStack runs inside the useTmpFile lambda, so it writes its output into this holder;
        // if nothing was stored, an empty string is returned.
        val res = AtomicReference<String?>()
        useTmpFile { file -> deployStack(service.compatible(this, version), res, file) }
        return res.get().orEmpty()
    }
}
