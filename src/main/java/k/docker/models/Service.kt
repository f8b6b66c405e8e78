package k.docker.models

import k.common.Duration
import k.common.and
import k.common.isZero
import k.common.sec
import k.common.str
import k.docker.Docker
import k.extensions.fmt
import k.ofl.OFL
import k.ofl.OflObject
import k.serializing.Optional

const val kLibServicePrefix = "k.lib.service"
/**
 * The label key resolves to "k.lib.service.generation" and is added only for a nonzero generation.
 */
const val kLibServiceGenerationLabel = "$kLibServicePrefix.generation"
val minimumMaintenanceDuration = 30.sec

// Drops empty blocks such as "name {}" and reformats the script
fun cleanUpScript (script : String) =
    OFL (
        script
            .replace ("""\w+\s*\{\}""".toRegex (), "")
    ).fmt

/**
 * Represent a service in Docker.
 *
 * @param name Unique name of the service, without prefix.
 * @param registry Registry used to get the image.
 * @param image Image name.
 * @param version Version tag of the image.
 * @param mounts Map of mount's source to mount's target.
 * @param ports Map of host port to target port.
 * @param environment Environment variables.
 * @param networks List of names of networks to connect the service to.
 * @param scale Number of replicas the service should have.
 * @param updateDelay How much time we should wait in between the update of two containers.
 * @param stack Name of the group of Service.
 * @param secrets Configuration of secrets connected to the Service.
 * @param configs Configuration of configs connected to the Service.
 * @param cmd Dynamic command of the container.
 * @param generation Used to restart a service that has no real data changes.
 * @param action Kind of action of the update sent to Docker.
 * @param source The source of this service.
 * @param configSource The config source of this service.
 * @param priority Priority of this service.
 * @param role Role of this service.
 * @param hidden Whether the service is hidden.
 */
data class Service(
    val name: String,
    @Optional val registry: String,
    @Optional val image: String,
    @Optional val version: String,
    /**
     * Mount file or folder into the service.
     * ("data": "/data").
     */
    @Optional val mounts: Map<String, String> = mapOf(),
    /**
     * External port -> Internal port.
     * (8080 -> 8712).
     */
    @Optional val ports: Map<Int, Int> = mapOf(),
    @Optional val environment: Map<String, String> = mapOf(),
    @Optional val labels: Map<String, String> = mapOf(),
    /**
     * A map of kernel parameters (sysctls) to set
     * in the container. For example:
     * ```
     * net.ipv4.tcp_timestamps
     * ```
     *
     *
     * The Docker daemon applies a
     * [default sysctl configuration](https://docs.docker.com/engine/reference/commandline/run/#configure-namespaced-kernel-parameters-sysctls-at-runtime)
     * to each container, to which you can add additional kernel
     * parameters. However, you can only modify certain kernel parameters that are namespaced
     * and therefore cannot conflict between host systems and containers.
     */
    @Optional val sysCtl: Map<String, String> = mapOf(),
    /** List internal networks label like `mynet`. */
    @Optional val networks: List<String> = listOf(),
    @Optional("1") val scale: Int = 1,
    @Optional("0") val updateDelay: Duration = Duration.ZERO,
    @Optional val stack: String = "",
    @Optional val secrets: List<Config> = listOf(),
    @Optional val configs: List<Config> = listOf(),
    /** Logging configuration. */
    @Optional val logging: Logging = Logging(),
    /** See Docker's doc for more info about the healthcheck configuration. */
    @Optional val healthCheck: HealthCheck = HealthCheck(),
    @Optional val checks: Map<String, CheckRule> = mapOf(),
    @Optional val proxy: OflObject = OFL.EMPTY,
    @Optional("Service") val type: ServiceType = ServiceType.Service,
    @Optional val configuration: OflObject = OFL.EMPTY,
    @Optional val files: Map<String, String> = emptyMap(),
    @Optional val cmd: String = "",
    @Optional("0") val generation: Long = 0,
    @Optional("Create") val action: String = "Create",
    @Optional val source: String = "",
    @Optional val configSource: OflObject = OFL.EMPTY,
    @Optional("0") val priority: Int = 0,
    @Optional val role: String = "",
    @Optional("false") val hidden: Boolean = false,
) {
  val identifier get() = "Service \"$fullName\""
  val fullImageName get() = (registry.str and "/") + image + (":" and version)
  val fullName get() = (stack and "_") + name
  val fullContainerName get() = "$fullName(${image})"
  val fixedLabels get() =
    if (generation.isZero())
      labels
    else
      labels + (kLibServiceGenerationLabel to generation.str)
  /**
   * Scales the delay by replica count and adds a 30 second floor. For example, updateDelay 10s and
   * scale 3 give 30s + 30s = 60s.
   */
  val estimatedMaintenanceDuration get() = updateDelay * scale + minimumMaintenanceDuration
  // sysCtl is kept only when the Docker API is at least 19.3
  fun compatible(docker: Docker, version: String): Service {
    return copy(
        sysCtl = docker.apiCheck(version, "19.3", emptyMap()) { sysCtl }
    )
  }
  /**
   * Resets the generation label, generation, source, role and hidden. Unlike asScript, it keeps
   * networks, checks, configuration, files and priority.
   */
  val asFullScript get() =
    cleanUpScript(copy(
        labels = labels.filter { it.key != kLibServiceGenerationLabel },
        generation = 0,
        source = "",
        role = "",
        hidden = false
    ).fmt)
  /**
   * Drops the generation data, the networks ingress, bridge and my-ingress, and checks,
   * configuration, files, priority, source, role and hidden. Emptied maps can leave "name {}"
   * blocks, which cleanUpScript removes.
   */
  val asScript
    get() = cleanUpScript(copy(
        labels = labels.filter { it.key != kLibServiceGenerationLabel },
        networks = networks.filter { it != "ingress" && it != "bridge" && it != "my-ingress" },
        checks = mapOf(),
        configuration = OFL.EMPTY,
        files = emptyMap<String, String>(),
        generation = 0,
        source = "",
        priority = 0,
        role = "",
        hidden = false,
    ).fmt)
}
