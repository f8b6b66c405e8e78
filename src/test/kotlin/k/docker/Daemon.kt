package k.docker

import k.common.mute
import k.common.sec
import k.parallels.waitFor

// The daemon that scripts/ready-daemon.sh readies; K_DOCKER_HOST and K_DOCKER_HOME point elsewhere
val host: String = System.getenv("K_DOCKER_HOST") ?: "127.0.0.1"
val home: String = System.getenv("K_DOCKER_HOME") ?: "/etc/k.docker"
const val socket = "unix:///var/run/docker.sock"
val docker = Docker(socket)

/**
 * Up to eight digits of nanoTime: "k-net-12345678".
 */
fun unique(prefix: String) = "$prefix-${System.nanoTime() % 100_000_000}"

// Waits until the check passes, as the daemon takes its time
fun eventually(check: () -> Unit) {
    // A failed assertion becomes null through mute, so it is retried every half second for a
    // minute.
    waitFor(60.sec, "Check") { mute { check() } != null }
}
