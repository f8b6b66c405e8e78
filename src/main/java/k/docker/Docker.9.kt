package k.docker

import org.http4k.core.Method

class Docker(
  private val transport: Transport
) {

  fun restartContainer(id: String): String =
    transport.call<String>(
      operation = "Restart",
      name = "Container \"$id\"",
      method = Method.POST,
      path = "containers/$id/restart"
    )

}
