/*
 * Runs containers against the shared daemon: one container through its whole life with a network,
 * a mount, a port and settings; the two run modes; and a file copied in and back out. Each test
 * reads state back through docker.snapshot, and names come from unique so that runs do not
 * collide.
 */
package k.docker

import java.io.File
import java.net.ServerSocket
import java.net.URL
import k.common.cmdLine
import k.docker.Docker.DockerError
import k.docker.models.InstanceStatus
import k.docker.models.Network
import k.docker.models.Service
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir

class ContainerTest {
    @TempDir
    lateinit var dir: File

    /**
     * single fails when the snapshot holds no container, or more than one, with this id.
     */
    private fun container(id: String) = docker.snapshot.containers.single { it.id == id }

    @Test
    fun `a container from a service, started, renamed, restarted, stopped and removed`() {
        val network = unique("k-net")
        docker.createNetwork(Network(network, scope = "local"), mapOf())
        File(dir, "index.html").writeText("hello")
        // A free host port, found by opening and closing a server socket.
        val port = ServerSocket(0).use { it.localPort }
        // In order: the mount of dir on /www, host port to container port 8080, environment,
        // labels, then the network and the command.
        val service = Service(unique("k-web"), "", "k-base", "1", mapOf(dir.path to "/www"), mapOf(port to 8080),
            mapOf("GREETING" to "hi"), mapOf("k.test" to "yes"), networks = listOf(network), cmd = "httpd -f -p 8080 -h /www")
        val id = docker.createContainer(service)
        docker.startContainer(id)
        container(id).run {
            assertEquals(InstanceStatus.Up, status)
            assertEquals(mapOf(port to 8080), this.service.ports)
            assertEquals(mapOf(dir.path to "/www"), this.service.mounts)
            assertEquals("hi", this.service.environment["GREETING"])
            assertEquals("yes", this.service.labels["k.test"])
            assertEquals(listOf(network), this.service.networks)
        }
        // The server may not answer at once, so the check is retried for up to 60 seconds.
        eventually { assertEquals("hello", URL("http://$host:$port/index.html").readText()) }
        docker.renameContainer(id, service.name + "-renamed")
        // The rename keeps the id, so the same container is found under its new name.
        assertEquals(service.name + "-renamed", container(id).service.name)
        docker.restartContainer(id)
        assertEquals(InstanceStatus.Up, container(id).status)
        docker.stopContainer(id)
        assertEquals(InstanceStatus.Exited, container(id).status)
        // Started again, so that removeContainer acts on a running container.
        docker.startContainer(id)
        docker.removeContainer(id)
        assertTrue(docker.snapshot.containers.none { it.id == id })
        docker.removeNetwork(network)
        // A second removal of the same id must fail.
        assertThrows<DockerError> { docker.removeContainer(id) }
    }

    @Test
    fun `run modes`() {
        val service = Service(unique("k-mode"), "", "k-base", "1", cmd = "true")
        val restarted = docker.createContainer(service, ContainerRunMode.AutoRestart)
        // The restart policy is read through the docker CLI, not through the library.
        assertEquals("always", "docker inspect -f {{.HostConfig.RestartPolicy.Name}} $restarted".cmdLine())
        docker.removeContainer(restarted)
        val removed = docker.createContainer(service, ContainerRunMode.AutoRemove)
        docker.startContainer(removed)
        // With cmd "true" the container exits at once, and the daemon removes it on its own.
        eventually { assertTrue(docker.snapshot.containers.none { it.id == removed }) }
    }

    @Test
    fun `a file goes into a container and comes back out the same`() {
        val id = docker.createContainer(Service(unique("k-files"), "", "k-base", "1"))
        docker.startContainer(id)
        File(dir, "in.txt").writeText("some\ncontent")
        docker.putToContainer(id, File(dir, "in.txt"), "/tmp/file.txt")
        docker.getFromContainer(id, File(dir, "out.txt"), "/tmp/file.txt")
        // The copy out must match the copy in byte for byte, newline included.
        assertEquals("some\ncontent", File(dir, "out.txt").readText())
        docker.removeContainer(id)
    }
}
