package k.docker.api

import java.util.Date

import k.serializing.Optional

class ImageParams(
        val Id: String,
        val RepoTags: List<String>,
        val RepoDigests: List<String>,
        val Created: Date,
        @Optional
        val Config: ImageParams.Cfg,
        // The image list gives the labels at its top level
        @Optional
        val Labels: Map<String, String>
) {
    class Cfg(
            @Optional
            val Labels: Map<String, String>
    ) {
        /**
         * Lets a Cfg be built with no arguments, holding an empty Labels map.
         */
        constructor() : this(emptyMap())
    }

}
