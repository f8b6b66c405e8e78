/*
 * Holds a count, a next string and the list of image items.
 */
package k.docker.api

class Images(
        val count: Int,
        val next: String,
        val results: List<ImageItem>
)
