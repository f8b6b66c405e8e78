/*
 * These tests create swarm resources through the shared client, read them back from a fresh
 * `snapshot` and remove them again. The network test checks that the network's own labels and the
 * extra labels passed to `createNetwork` end up merged. The secret test relies on `createSecret`
 * returning an empty string when the generation is not newer than the stored one. A final check
 * takes the text returned by `cleanUp`.
 */
package k.docker

import k.common.w
import k.docker.models.Network
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class ResourceTest {
    @Test
    fun `a network is created, listed and removed`() {
        val name = unique("k-net")
        val id = docker.createNetwork(Network(name, labels = mapOf("k.test" to "yes")), mapOf("k.passed" to "yes")).ID
        // The swarm gives the network its driver a moment after it is created
        eventually { assertEquals("bridge", docker.snapshot.networks.single { it.id == id }.network.driver) }
        val network = docker.snapshot.networks.single { it.id == id }.network
        assertEquals(name, network.name)
        assertEquals(mapOf("k.test" to "yes", "k.passed" to "yes"), network.labels)
        docker.removeNetwork(name)
        assertTrue(docker.snapshot.networks.none { it.id == id })
    }

    @Test
    fun `a secret is replaced only at a newer generation`() {
        val name = unique("k-secret")
        val first = docker.createSecret(name, "one", 1)
        assertNotEquals("", first)
        // Generation 1 again is not newer, so the call returns "" and the secret keeps its first
        // content.
        assertEquals("", docker.createSecret(name, "two", 1))
        val second = docker.createSecret(name, "two", 2)
        assertNotEquals(first, second)
        // After the replacement the secret's generation is recorded as a label.
        assertEquals(mapOf("k.lib.service.generation" to "2"), docker.snapshot.secrets.single { it.name == name }.labels)
        docker.removeSecret(name)
        assertTrue(docker.snapshot.secrets.none { it.name == name })
    }

    @Test
    fun `clean up gives back docker's answer`() {
        // `cleanUp` hands back docker's own prune output text, and the test checks it for the
        // reclaimed-space line.
        assertTrue(docker.cleanUp(1.w).contains("Total reclaimed space"))
    }
}
