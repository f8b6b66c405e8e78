/*
 * One test creates a labelled container and starts it, creates a config through the docker command
 * line and a secret with the same name, and then checks all of them inside a single `snapshot`. It
 * checks that the default networks and the base image are listed, that the container appears with
 * its labels, and that `service` groups the container under its name as a running service of type
 * Container. The config's content and labels are read back, and looking up an unknown service must
 * throw. The created objects are removed at the end.
 */
package k.docker

import k.common.NotFoundError
import k.common.cmdLine
import k.common.useTmpFile
import k.docker.models.InstanceStatus
import k.docker.models.Service
import k.docker.models.ServiceType
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class SnapshotTest {
    @Test
    fun `the snapshot's lists`() {
        val name = unique("k-listed")
        // An empty registry makes the container use the plain local image name `k-base:1`.
        val id = docker.createContainer(Service(name, "", "k-base", "1", labels = mapOf("k.test" to "yes")))
        docker.startContainer(id)
        val config = unique("k-config")
        useTmpFile { it.writeText("listed"); "docker config create --label k.test=yes $config $it".cmdLine() }
        // Configs and secrets are separate kinds of object in docker, so the secret can reuse the
        // config's name.
        docker.createSecret(config, "listed", 1)
        docker.snapshot.run {
            assertTrue(networks.map { it.network.name }.containsAll(listOf("bridge", "ingress")))
            // The base image may be listed under its local name or under its registry name,
            // depending on how it was obtained.
            assertTrue(images.any { it.image.toString() == "k-base:1" || it.image.toString() == "$host:5000/k-base:1" })
            assertEquals("yes", containers.single { it.id == id }.service.labels["k.test"])
            service(name).run {
                assertEquals(ServiceType.Container, service.type)
                assertEquals(InstanceStatus.Up, status)
                assertEquals(listOf(id), containers.map { it.id })
            }
            assertEquals("listed", configs.single { it.name == config }.content)
            assertEquals(mapOf("k.test" to "yes"), configs.single { it.name == config }.labels)
            assertTrue(secrets.any { it.name == config })
            // A lookup of an unknown service name throws `NotFoundError` with the name in quotes.
            assertEquals("\"$name-gone\" not found", assertThrows<NotFoundError> { service("$name-gone") }.message)
        }
        docker.removeContainer(id)
        docker.removeSecret(config)
        "docker config rm $config".cmdLine()
    }
}
