/*
 * Both tests drive the shared `docker` client against a running daemon and check the results
 * through a fresh `snapshot` or the plain docker command line. The build test writes a Dockerfile
 * into a temporary directory, builds and labels the image, tags it again, checks the label and the
 * copied file, and then removes both tags. The pull test removes any local copy of a registry
 * image, expects a pull without a login to fail, and expects one with a `Registry` login to
 * succeed.
 */
package k.docker

import java.io.File
import k.common.cmdLine
import k.common.mute
import k.docker.Docker.DockerError
import k.docker.models.image
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir

class ImageTest {
    @TempDir
    lateinit var dir: File

    @Test
    fun `an image built from a docker file with a label, and tagged`() {
        File(dir, "content.txt").writeText("built")
        // The build starts from `k-base:1`, so that image has to be available to the daemon before
        // this test runs.
        File(dir, "Dockerfile").writeText("FROM k-base:1\nCOPY content.txt /content.txt\n")
        val name = unique("k-built")
        docker.buildImage(File(dir, "Dockerfile"), "$name:1", mapOf("k.test" to "built here"))
        docker.tag("$name:1".image, "$name:2".image)
        val images = docker.snapshot.images.filter { it.image.name == name }
        assertEquals(mapOf("k.test" to "built here"), images.single().labels)
        // Running the container under tag 2 and reading back "built" shows that the second tag
        // points at the image just built.
        assertEquals("built", "docker run --rm $name:2 cat /content.txt".cmdLine())
        "docker rmi $name:1 $name:2".cmdLine()
    }

    @Test
    fun `a pull from the registry takes its login`() {
        val image = "$host:5000/k-base:1".image
        // Removing any local copy first makes both pulls below go to the registry, and `mute`
        // keeps the removal from failing the test when no copy exists.
        mute { "docker rmi $image".cmdLine() }
        assertThrows<DockerError> { docker.pull(image) }
        docker.pull(image, Registry("$host:5000", "k", "k-secret"))
        assertTrue(docker.snapshot.images.any { it.image == image })
    }
}
