package k.docker

import java.io.File
import java.time.Duration
import okhttp3.OkHttpClient
import org.http4k.client.OkHttp
import org.newsclub.net.unix.AFUNIXSocketFactory

// A daemon on a unix socket: "unix:///var/run/docker.sock" or the socket's path, here or through ssh
class UnixSocketTransport(daemon: String, ssh: SshRemoteExecution? = null) : Transport(
    "http://localhost",
    OkHttp(
        OkHttpClient.Builder()
            .readTimeout(Duration.ZERO)
            .socketFactory(AFUNIXSocketFactory.FactoryArg(File(daemon.removePrefix("unix://").let { ssh?.forward(it) ?: it })))
            .build()
    )
)
