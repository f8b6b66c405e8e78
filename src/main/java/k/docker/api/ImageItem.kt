/*
 * Describes one listed image by repository name, short description, official flag and star count.
 */
package k.docker.api

class ImageItem(
        val repo_name: String,
        val short_description: String,
        val is_official: Boolean,
        val star_count: Int
)
