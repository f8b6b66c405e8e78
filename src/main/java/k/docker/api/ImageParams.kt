package k.docker.api

import java.util.Date

import k.serializing.Optional

class ImageParams(
        val Id: String,
        val RepoTags: List<String>,
        val RepoDigests: List<String>,
        val Created: Date,
        @Optional
        val Config: ImageParams.Cfg
) {
    class Cfg(
            @Optional
            val Labels: Map<String, String>
    ) {
        constructor() : this(emptyMap())
    }

}
