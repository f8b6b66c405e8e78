package k.docker

import k.docker.models.Image
import org.http4k.core.Method

class Docker(
    private val transport: Transport,
) {

    fun tag(source: Image, target: Image): String =
        transport.call<String>("Push", "Image", Method.POST, "images/$source/tag?tag=$target")
}
