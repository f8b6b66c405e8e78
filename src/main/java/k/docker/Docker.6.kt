package k.docker

import k.common.and
import k.common.base64
import k.docker.models.Image
import k.serializing.serialize
import org.http4k.core.Method

class Docker(
  private val transport: Transport
) {

  fun pull(image: Image, registry: Registry? = null) {
    // Registry credentials travel as base64-encoded JSON in the X-Registry-Auth header
    transport.call<List<k.docker.api.StatusResponse>>(operation = "Pull", name = image.identifier, method = Method.POST, path =
        "images/create?fromImage=${image.registry.and("/")}${image.name}&tag=${image.tag}", headers = registry?.let {
        mapOf("X-Registry-Auth" to serialize(k.docker.api.Auth(username =
        it.login, password = it.password, email = "", serverAddress = it.url)).base64)
    } ?: emptyMap())
  }
}
