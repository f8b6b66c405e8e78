/*
 * Pairs an image with its id, creation date and labels; every field must be given.
 */
package k.docker.models

import java.util.Date

class ImageInstance(
        val id: String,
        val image: Image,
        val created: Date,
        val labels: Map<String, String>
)
