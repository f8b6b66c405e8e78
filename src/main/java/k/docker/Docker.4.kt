package k.docker

import java.io.File
import org.http4k.core.Method

class Docker {
  private val transport = Transport()

  /** Builds the image based on the given docker file. */
  fun buildImage(dockerFile: File, fullImageName: String, labels: Map<String, String> = emptyMap()): String {
    return transport.call<String>(
      operation = "Build",
      name = "Image",
      method = Method.POST,
      path = "build?dockerfile=$dockerFile&t=$fullImageName&labels=$labels",
      headers = emptyMap()
    )
  }
}
