/*
 * Pairs an image with its id, creation date and labels; id and labels default to empty.
 */
package k.docker.models

import java.util.Date

class ImageInfo(
        val image: Image,
        val id: String = "",
        val created: Date,
        val labels: Map<String, String> = mapOf()
)
