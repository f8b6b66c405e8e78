/*
 * Sends JSON requests to a Docker-style HTTP server and turns each response into a typed value or
 * a DockerError. The list helper and the no-params overload both pass through to the generic call.
 * That call builds the request, serializes any params as the body, and then maps the status: 404
 * becomes a not-found error, 503 becomes a fixed marker value, other failures become errors, and
 * success returns the decoded body.
 */
package k.docker

import k.common.mute
import k.common.or
import k.docker.Docker.DockerError
import k.docker.api.CallError
import k.serializing.deSerialize
import k.serializing.serialize
import java.time.Duration
import okhttp3.OkHttpClient
import org.http4k.client.OkHttp
import org.http4k.core.ContentType
import org.http4k.core.HttpHandler
import org.http4k.core.Method
import org.http4k.core.Request
import org.http4k.core.Status

// The daemon answers a stop or restart once the container is stopped, which may take its whole stop timeout:
// the transports give the client no read timeout
open class Transport(val server: String, val client: HttpHandler = OkHttp(OkHttpClient.Builder().readTimeout(Duration.ZERO).build())) {

    /**
     * The name is the path up to its first slash, so "containers/json" gives "containers"; it only
     * appears in error messages.
     */
    inline fun <reified T> enum(path: String): List<T> =
        call("Collect of", path.substringBefore("/"), Method.GET, path)

    inline fun <reified T> call(
      operation: String, name: String, method: Method, path: String, headers: Map<String, String> = mapOf(), url: String = server
    ): T = call<Any?, T>(operation, name, method, path, null, headers, url)

    inline fun <P, reified T> call(
      operation: String, name: String, method: Method, path: String, params: P, headers: Map<String, String> = mapOf(), url: String = server
    ): T {
        var request = Request(method, "$url/$path").header("Content-Type", ContentType.APPLICATION_JSON.value)
        headers.forEach { (k, v) -> request = request.header(k, v) }
        // Null params send no body, which is how the overload without params makes a bodiless
        // request.
        if (params != null) request = request.body(serialize(params))
        val response = client(request)
        val errorPrefix = "Failed to $operation $name"
        // This is checked before the when, so a 404 never reaches the error-decoding branches.
        if (response.status == Status.NOT_FOUND) throw DockerError("$name not found")
        return when {
            // Instead of throwing, a 503 decodes the fixed marker JSON as T.
            response.status == Status.SERVICE_UNAVAILABLE -> """{"SERVICE_UNAVAILABLE":true}""".deSerialize()
            response.status.serverError -> {
                // falls back to the raw body when it isn't a CallError
                val error = mute { response.bodyString().deSerialize<CallError>().message } or response.bodyString()
                throw DockerError("$errorPrefix with docker internal error:\n$error")
            }
            !response.status.successful -> {
                val error = response.bodyString().deSerialize<CallError>()
                // Keeps only the text after "desc ="; when that marker is absent, substringAfter
                // returns the whole message.
                throw DockerError("$errorPrefix:\n " + error.message.substringAfter("desc ="))
            }
            else -> mute({ err -> throw DockerError("$errorPrefix:\n " + err.stackTraceToString()) }) {
                // T is reified, so each caller picks the decoded result type at the call site.
                response.bodyString().deSerialize<T>()
            }
        }
    }
}
