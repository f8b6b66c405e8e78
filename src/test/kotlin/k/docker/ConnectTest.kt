/*
 * Checks that each transport and connection form reaches the same daemon, by comparing its network
 * list with that of the shared socket client. Then checks how the daemon's errors surface as
 * DockerError messages.
 */
package k.docker

import k.docker.Docker.DockerError
import k.docker.models.Image
import k.docker.models.Service
import k.docker.models.image
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class ConnectTest {
    /**
     * The reference list: each transport must give exactly these ids.
     */
    private val networks = docker.snapshot.networks.map { it.id }.sorted()
    private val ssh = SshRemoteExecution("ssh://root@$host:2222", "$home/ssh/id_ed25519")

    @Test
    fun `a unix socket, by url or by path`() {
        assertTrue(networks.isNotEmpty())
        assertEquals(networks, Docker("/var/run/docker.sock").snapshot.networks.map { it.id }.sorted())
    }

    @Test
    fun `https with the client certificate`() {
        assertEquals(networks, Docker("https://$host:2376", tlsCertPath = "$home/tls").snapshot.networks.map { it.id }.sorted())
    }

    @Test
    fun `through ssh, with either transport`() {
        assertEquals(networks, Docker(socket, ssh).snapshot.networks.map { it.id }.sorted())
        // Over ssh the https port is forwarded to a local one, while TLS still uses the files in
        // home's tls directory.
        assertEquals(networks, Docker("https://$host:2376", ssh, "$home/tls").snapshot.networks.map { it.id }.sorted())
    }

    @Test
    fun `errors of the daemon`() {
        // Without the client certificate the https daemon cannot be read.
        assertThrows<Exception> { Docker("https://$host:2376").snapshot.networks }
        assertEquals("Container \"no-such-container\" not found",
            assertThrows<DockerError> { docker.startContainer("no-such-container") }.msg)
        // A 4xx gives the daemon's message after "desc =", a 5xx its message as a docker internal error
        assertEquals("Failed to Create bad_name!:\n  name must be valid as a DNS name component",
            assertThrows<DockerError> { docker.createService(Service("bad_name!", "", "k-base", "1")) }.msg)
        // A tag the daemon rejects with a 5xx surfaces under Push, as the expected text shows.
        assertEquals("Failed to Push Image with docker internal error:\ninvalid tag format",
            assertThrows<DockerError> { docker.tag("k-base:1".image, Image("", "k-base", "bad:tag")) }.msg)
    }
}
