package k.docker

import java.io.File
import java.time.Duration
import okhttp3.OkHttpClient
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import okhttp3.tls.decodeCertificatePem
import org.http4k.client.OkHttp

// A daemon on "https://host:port", with the TLS files of tlsCertPath (ca.pem, cert.pem, key.pem), here or through ssh
class HttpTransport(daemon: String, ssh: SshRemoteExecution? = null, tlsCertPath: String? = null) : Transport(
    ssh?.let { "https://" + it.forward(daemon.substringAfter("://")) } ?: daemon,
    OkHttp(
        OkHttpClient.Builder().readTimeout(Duration.ZERO).apply {
            // Without tlsCertPath the builder keeps OkHttp's default TLS setup.
            tlsCertPath?.let { path ->
                val certificates = HandshakeCertificates.Builder()
                    .addTrustedCertificate(File(path, "ca.pem").readText().decodeCertificatePem())
                    .heldCertificate(HeldCertificate.decode(File(path, "cert.pem").readText() + File(path, "key.pem").readText()))
                    .build()
                // ca.pem is the only certificate added as trusted, and cert.pem followed by
                // key.pem is decoded as one text into the client's certificate, so all three files
                // must sit in the directory.
                sslSocketFactory(certificates.sslSocketFactory(), certificates.trustManager)
            }
        }.build()
    )
)
