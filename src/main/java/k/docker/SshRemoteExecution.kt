package k.docker

import java.io.File
import java.net.ServerSocket
import java.net.Socket
import k.common.mute
import k.common.sec
import k.parallels.waitFor

/**
 * Reaches the daemon of another machine through the system's ssh client.
 * @param destination ssh's own form: ssh://user@host:port
 * @param key the private key to use
 */
class SshRemoteExecution(val destination: String, val key: String) {
    // Forwards the remote socket path or host:port to this machine while the program runs; gives back the local one
    fun forward(remote: String): String {
        // A temp name is taken and deleted so ssh can create the socket there; for TCP a free port
        // is found, then released for ssh to bind.
        val local = if (remote.startsWith("/")) File.createTempFile("docker", ".sock").apply { delete() }.path
            else "127.0.0.1:" + ServerSocket(0).use { it.localPort }
        // BatchMode stops password prompts; ExitOnForwardFailure makes ssh quit when the forward
        // fails, which the alive check catches.
        val ssh = ProcessBuilder("ssh", "-i", key, "-o", "BatchMode=yes", "-o", "ExitOnForwardFailure=yes",
            "-nNT", "-L", "$local:$remote", destination).redirectErrorStream(true).start()
        // The tunnel lives until the JVM exits; each call starts another ssh.
        Runtime.getRuntime().addShutdownHook(Thread { ssh.destroy() })
        waitFor(10.sec, "Forward of $remote through $destination") {
            // Once ssh has exited, its output is the failure message.
            check(ssh.isAlive) { ssh.inputStream.bufferedReader().readText() }
            // Ready once the socket file exists or a TCP connection succeeds.
            if (remote.startsWith("/")) File(local).exists()
            else mute { Socket("127.0.0.1", local.substringAfter(":").toInt()).close() } != null
        }
        return local
    }
}
