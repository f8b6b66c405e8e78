/*
 * Drives each ServiceType's engine, Service, Stack and Container, through create, update, restart,
 * scale and remove. Results are read back through docker.snapshot.service by name. Swarm services
 * are checked inside eventually, as the daemon applies them in the background. The container
 * engine is checked at once, and is given names where the others take ids.
 */
package k.docker

import java.io.File
import java.net.ServerSocket
import k.common.NotFoundError
import k.common.cmdLine
import k.common.sec
import k.common.useTmpFile
import k.docker.models.Config
import k.docker.models.HealthCheck
import k.docker.models.InstanceStatus
import k.docker.models.Logging
import k.docker.models.Network
import k.docker.models.Service
import k.docker.models.ServiceType
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir

class EngineTest {
    @TempDir
    lateinit var dir: File

    /**
     * Throws NotFoundError once the service is gone, as the removals below expect.
     */
    private fun service(name: String) = docker.snapshot.service(name)
    private fun up(name: String) = service(name).containers.filter { it.status == InstanceStatus.Up }

    @Test
    fun `a service through its engine`() {
        val engine = ServiceType.Service.engine
        val network = unique("k-overlay")
        // An overlay network, as a swarm service needs to join it.
        docker.createNetwork(Network(network, driver = "overlay"), mapOf())
        val secret = unique("k-secret")
        docker.createSecret(secret, "secret content", 1)
        val config = unique("k-config")
        // The config is made with the docker CLI from a temporary file, which is deleted
        // afterwards.
        useTmpFile { it.writeText("config content"); "docker config create $config $it".cmdLine() }
        val service = Service(unique("k-service"), "", "k-base", "1", environment = mapOf("A" to "1"),
            labels = mapOf("k.test" to "yes"), networks = listOf(network), secrets = listOf(Config(secret, "secret.txt", null)),
            configs = listOf(Config(config, "/config.txt", null)), logging = Logging(1), mounts = mapOf(dir.path to "/data"),
            ports = mapOf(ServerSocket(0).use { it.localPort } to 8080), sysCtl = mapOf("net.ipv4.tcp_timestamps" to "1"),
            healthCheck = HealthCheck("true", retries = 3), updateDelay = 1.sec,
            cmd = "sh -c 'echo started; trap exit TERM; while true; do sleep 1; done'")
        // create gives back the service's id, which restart and remove take later.
        val id = engine.create(docker, service)
        eventually { assertEquals(InstanceStatus.Up, service(service.name).status) }
        service(service.name).run {
            assertEquals(id, this.id)
            assertEquals(service.cmd, this.service.cmd)
            assertEquals(service.environment, this.service.environment)
            assertEquals(service.labels, this.service.labels)
            assertEquals(service.networks, this.service.networks)
            // Read back, secrets and configs carry their content in the third field, which was
            // null at creation.
            assertEquals(listOf(Config(secret, "secret.txt", "secret content")), this.service.secrets)
            assertEquals(listOf(Config(config, "/config.txt", "config content")), this.service.configs)
            assertEquals(service.mounts, this.service.mounts)
            assertEquals(service.ports, this.service.ports)
            assertEquals(service.sysCtl, this.service.sysCtl)
            // Health check and logging are compared through their parameter form rather than as
            // objects.
            assertEquals(service.healthCheck.asParams, this.service.healthCheck.asParams)
            assertEquals(service.logging.asParams, this.service.logging.asParams)
            assertEquals(service.updateDelay, this.service.updateDelay)
            assertEquals(1, containers.size)
        }
        engine.update(docker, service(service.name), service.copy(environment = mapOf("A" to "2")))
        // The update rolls out a new task, so the check waits for the single up container to show
        // the new value.
        eventually { assertEquals(mapOf("A" to "2"), up(service.name).single().service.environment) }
        // Each restart, the second too, gives the service a new container
        repeat(2) {
            val container = up(service.name).single().id
            engine.restart(docker, id)
            // Checked without waiting, so restart must not return before the new container is up.
            assertNotEquals(container, up(service.name).single().id)
        }
        val restarted = up(service.name).single().id
        // A scale restarts no task
        engine.scale(docker, service.name, 2)
        eventually { assertEquals(2, service(service.name).count) }
        // The task that was running before the scale is still among the up ones.
        assertTrue(restarted in up(service.name).map { it.id })
        engine.scale(docker, service.name, 1)
        eventually { assertEquals(1, service(service.name).count) }
        // getOutput by the service id includes what the command printed at start.
        assertTrue(docker.getOutput(id).contains("started"))
        // An update whose new task fails is paused by the daemon: the restart fails
        engine.update(docker, service(service.name), service.copy(cmd = "sh -c 'sleep 1; exit 1'"))
        assertThrows<Docker.DockerError> { engine.restart(docker, id) }
        engine.remove(docker, id)
        // After removal the snapshot no longer knows the name.
        assertThrows<NotFoundError> { service(service.name) }
    }

    @Test
    fun `a stack through its engine`() {
        val engine = ServiceType.Stack.engine
        val stack = unique("k-stack")
        File(dir, "mounted.txt").writeText("mounted")
        // The service is named "web" within the stack; the daemon calls it stack_web, as the
        // create output shows, yet the snapshot finds it as "web".
        val service = Service("web", "", "k-base", "1", mounts = mapOf(dir.path to "/data"), stack = stack, type = ServiceType.Stack)
        // For a stack, create gives back the CLI's output rather than an id.
        assertTrue(engine.create(docker, service).contains("Creating service ${stack}_web"))
        eventually { assertEquals(InstanceStatus.Up, service("web").status) }
        service("web").run {
            assertEquals(stack, this.service.stack)
            assertEquals(mapOf(dir.path to "/data"), this.service.mounts)
            // The mount is checked from inside the container through the docker CLI.
            assertEquals("mounted", "docker exec ${containers.single().id} cat /data/mounted.txt".cmdLine())
        }
        engine.scale(docker, "web", 2)
        eventually { assertEquals(2, service("web").count) }
        // Removed by the id the snapshot reports; the stack itself goes only with removeStack.
        engine.remove(docker, service("web").id)
        assertThrows<NotFoundError> { service("web") }
        docker.removeStack(stack)
    }

    @Test
    fun `a container through its engine`() {
        // The container engine takes the name for scale, restart and remove, and treats a scale to
        // 0 as a stop and to 1 as a start.
        val engine = ServiceType.Container.engine
        val service = Service(unique("k-container"), "", "k-base", "1", environment = mapOf("A" to "1"), type = ServiceType.Container)
        engine.create(docker, service)
        // Checked without waiting, so create returns with the container already up.
        assertEquals(InstanceStatus.Up, service(service.name).status)
        engine.scale(docker, service.name, 0)
        assertEquals(InstanceStatus.Exited, service(service.name).status)
        engine.scale(docker, service.name, 1)
        assertEquals(InstanceStatus.Up, service(service.name).status)
        engine.update(docker, service(service.name), service.copy(environment = mapOf("A" to "2")))
        assertEquals(mapOf("A" to "2"), service(service.name).service.environment)
        val container = service(service.name).id
        engine.restart(docker, service.name)
        assertEquals(InstanceStatus.Up, service(service.name).status)
        engine.remove(docker, service.name)
        // The container that was found before removal no longer exists.
        assertTrue(docker.snapshot.containers.none { it.id == container })
    }
}
