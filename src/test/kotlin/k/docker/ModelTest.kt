/*
 * These tests check how the models render, parse and convert values, mostly without creating
 * anything in docker. One fixture service is shared by the first test, and `copy` varies it one
 * field at a time. The script tests compare the short `asScript` with the `asFullScript` and check
 * the short one against an OFL parse-and-format round trip. Later tests cover image-name parsing,
 * status words, dates, health-check and logging parameters, unit formatting, quoting, path
 * conversion and engine-version checks.
 */
package k.docker

import java.time.Instant
import k.common.NotFoundError
import k.common.NotSpecifiedError
import k.common.mb
import k.common.sec
import k.common.w
import k.docker.api.Version
import k.docker.models.Config
import k.docker.models.HealthCheck
import k.docker.models.Image
import k.docker.models.InstanceStatus
import k.docker.models.Logging
import k.docker.models.Service
import k.docker.models.image
import k.ofl.OFL
import k.ofl.OflObject
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class ModelTest {
    /**
     * The fixture carries generation 3 both as a field and as a label, lists `ingress` before
     * `net`, and has a secret and a configuration, so the script tests can see which of these the
     * short script leaves out.
     */
    private val service = Service("web", "host:5000", "app", "2", ports = mapOf(8080 to 80),
        labels = mapOf("team" to "a b", "k.lib.service.generation" to "3"), networks = listOf("ingress", "net"),
        secrets = listOf(Config("s", "secret.txt", null)), configuration = OflObject(mapOf("key" to "value")), generation = 3)

    @Test
    fun `the service as an OFL script`() {
        val script = service.asScript
        // In the short script the `ingress` network is dropped and `net` is renumbered from 0, and
        // the generation label is left out of `labels`.
        assertTrue(script.startsWith("name web\nregistry host:5000\nimage app\nversion 2\nports {\n  8080 80\n}\nlabels {\n  team \"a b\"\n}\nnetworks {\n  0 net\n}\n"))
        assertTrue(script.contains("secrets {\n  0 {\n    name s\n    path secret.txt\n  }\n}\n"))
        assertFalse(script.contains("{}") || script.contains("generation 3") || script.contains("configuration"))
        // Parsing the script and formatting it again must give the same text, so `asScript` has to
        // emit exactly the OFL layout that `fmt` produces.
        assertEquals(script, OFL(script).fmt)
        val full = service.asFullScript
        // The full script keeps `ingress` and the configuration, but it still omits the generation
        // label and any proxy entry.
        assertTrue(full.contains("networks {\n  0 ingress\n  1 net\n}\n") && full.contains("configuration {\n  key value\n}\n"))
        assertFalse(full.contains("k.lib.service.generation") || full.contains("proxy"))
        // `fixedLabels` adds the generation label back from the `generation` field, and it adds
        // nothing when the generation is 0.
        assertEquals(mapOf("team" to "a b", "k.lib.service.generation" to "3"), service.copy(labels = mapOf("team" to "a b")).fixedLabels)
        assertEquals(mapOf("team" to "a b"), service.copy(labels = mapOf("team" to "a b"), generation = 0).fixedLabels)
        assertEquals(50.sec, service.copy(updateDelay = 10.sec, scale = 2).estimatedMaintenanceDuration)
        assertEquals("host:5000/app:2", service.fullImageName)
        assertEquals("stack_web", service.copy(stack = "stack").fullName)
        assertEquals("Service \"web\"", service.identifier)
        assertEquals("web(app)", service.fullContainerName)
        val withSysCtl = service.copy(sysCtl = mapOf("net.ipv4.tcp_timestamps" to "1"))
        // Sysctls are kept for engine 20.10.24 even with the "+dfsg1" suffix and dropped for
        // 19.2.9, so the version comparison has to cope with distribution suffixes.
        assertEquals(withSysCtl.sysCtl, withSysCtl.compatible(docker, "20.10.24+dfsg1").sysCtl)
        assertEquals(emptyMap<String, String>(), withSysCtl.compatible(docker, "19.2.9").sysCtl)
    }

    @Test
    fun `image names`() {
        assertEquals(Image("host:5000", "name", "tag"), "host:5000/name:tag".image)
        // A missing registry part parses to an empty registry, and a missing tag becomes "latest".
        assertEquals(Image("", "name", "tag"), "name:tag".image)
        assertEquals(Image("", "name", "latest"), "name".image)
        // `toString` writes the name in lower case ("Name" becomes "name") and prints an empty tag
        // as "latest".
        assertEquals("host:5000/name:tag", Image("host:5000", "Name", "tag").toString())
        assertEquals("name:latest", Image("", "name", "").toString())
        assertThrows<NotSpecifiedError> { Image("host", "", "tag") }
    }

    @Test
    fun `status, health, logging, path and version helpers`() {
        // Status words from both inspect states and `docker ps` text ("Up 3 minutes") map to the
        // enum, and an unlisted state such as "paused" throws.
        assertEquals(InstanceStatus.Up, "running".status)
        assertEquals(InstanceStatus.Up, "Up 3 minutes".status)
        assertEquals(InstanceStatus.Exited, "exited".status)
        assertEquals(InstanceStatus.Created, "created".status)
        assertEquals(InstanceStatus.Restarting, "restarting".status)
        assertEquals(InstanceStatus.NotExist, "notexist".status)
        assertThrows<IllegalStateException> { "paused".status }
        // The nanosecond fraction .334286302 ends up as 334 in the millisecond `time` value.
        assertEquals(Instant.parse("2026-12-11T11:02:08.334Z").toEpochMilli(), "2026-12-11T11:02:08.334286302+00:00".date.time)
        // Each parameter string has a leading and a trailing space so it can be spliced into a
        // command line, and the defaults give 1s timings and 1 retry.
        assertEquals(" --health-cmd 'curl x' --health-start-period 1s --health-timeout 1s --health-interval 1s --health-retries 1 ",
            HealthCheck("curl x").asParams)
        // A command of "none" gives `--no-healthcheck` in any letter case, whatever the retries.
        assertEquals(" --no-healthcheck ", HealthCheck("none", retries = 5).asParams)
        assertEquals(HealthCheck().asParams, HealthCheck("NONE", retries = 5).normalized.asParams)
        // The max-size of 10 MiB appears in bytes (10 × 1048576 = 10485760), and a max-file of 0
        // switches the driver to none whatever driver and size were given.
        assertEquals(" --log-driver json-file --log-opt max-file=2 --log-opt max-size=10485760 ", Logging(2).asParams)
        assertEquals(" --log-driver none ", Logging(0, "json-file", 5.mb).asParams)
        assertEquals(Logging().asParams, Logging(3, "none").normalized.asParams)
        // One week comes out as 7 × 24 = 168h, and amounts use binary units, so 1536 = 1.5 × 1024
        // gives "1.5kib".
        assertEquals("168h", 1.w.dockerVal)
        assertEquals("1m30s", 90.sec.dockerVal)
        assertEquals("10mib", 10.mb.dockerAmount)
        assertEquals("1.5kib", 1536.dockerAmount)
        // A word with a space gets single quotes, a word with a single quote gets double quotes,
        // and a plain word stays bare.
        assertEquals("'a b' \"it's\" x", listOf("a b", "it's", "x").cmdLine)
        // A Windows drive path becomes a slash-led path with forward slashes, and the desktop
        // mount path "/run/desktop/mnt/host/c/..." maps back to "c:/...".
        assertEquals("/C:/dir/x", "C:\\dir\\x".fromWinPath)
        assertEquals("c:/dir", "/run/desktop/mnt/host/c/dir".toWinPath)
        // A relative secret path is placed under /run/secrets, and an absolute one is kept as it
        // is.
        assertEquals("/run/secrets/secret.txt", absoluteSecretPath("secret.txt"))
        assertEquals("/etc/secret.txt", absoluteSecretPath("/etc/secret.txt"))
        val version = Version(listOf(Version.Component("Engine", "20.10.24", mapOf())))
        // Component lookup ignores case, and a missing component throws `NotFoundError` with the
        // name in quotes.
        assertEquals("20.10.24", version.get("engine").Version)
        assertEquals("\"runc\" not found", assertThrows<NotFoundError> { version.get("runc") }.message)
        // An engine version above the 19.3 threshold runs the block, and one below it returns the
        // fallback value.
        assertEquals("new", docker.apiCheck("20.10.24+dfsg1", "19.3", "old") { "new" })
        assertEquals("old", docker.apiCheck("19.2", "19.3", "old") { "new" })
    }
}
