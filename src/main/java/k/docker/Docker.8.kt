package k.docker

import java.io.File
import k.common.cmdLine
import k.common.or
import k.docker.api.CallError
import k.serializing.deSerialize
import kotlin.UninitializedPropertyAccessException
import org.http4k.core.ContentType
import org.http4k.core.HttpHandler
import org.http4k.core.Method
import org.http4k.core.Request
import org.http4k.core.Status

class Transport(val server: String, val client: HttpHandler) {
    inline fun <reified T> call(operation: String, name: String, method: Method, path: String,
        headers: Map<String, String> = emptyMap()): T {
        var request = Request(method, "$server/$path").header("Content-Type", ContentType.APPLICATION_JSON.value)
        headers.forEach { (k, v) -> request = request.header(k, v) }
        
        client(request).apply {
            val msg = "Failed to $operation $name"
            
            return when {
                status == Status.NOT_FOUND -> throw Docker.DockerError("$name not found")
                
                status == Status.SERVICE_UNAVAILABLE -> """{"SERVICE_UNAVAILABLE":true}""".deSerialize<T>()
                
                status.serverError -> {
                    // An unreadable error body falls back to the raw body text
                    val message = try {
                        bodyString().deSerialize<CallError>().message
                    } catch (e: Throwable) {
                        if (e is OutOfMemoryError || e is UninitializedPropertyAccessException) throw e
                        null
                    }
                    throw Docker.DockerError("$msg with docker internal error:\n" + message.or(bodyString()))
                }
                
                !status.successful -> throw Docker.DockerError("$msg:\n " +
                    bodyString().deSerialize<CallError>().message.substringAfter("desc ="))
                
                else -> try {
                    bodyString().deSerialize<T>()
                } catch (t: Throwable) {
                    if (t is OutOfMemoryError || t is UninitializedPropertyAccessException) throw t
                    throw Docker.DockerError("$msg:\n " + t.stackTraceToString())
                }
            }
        }
    }
}

class Docker(private val transport: Transport) {
    data class DockerError(val msg: String) : Exception(msg)
    
    fun renameContainer(id: String, newName: String): String = transport.call<String>(operation = "Rename",
        name = "Container \"$id\"",
        method = Method.POST,
        path = "containers/$id/rename?name=$newName")
    
    fun putToContainer(id: String, hostFile: File, containerPath: String): String {
        return cmdLine("docker cp ${hostFile.canonicalPath} $id:$containerPath")
    }
    
    fun getFromContainer(id: String, hostFile: File, containerPath: String): String {
        return cmdLine("docker cp $id:$containerPath ${hostFile.canonicalPath}")
    }
}
