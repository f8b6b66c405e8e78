/*
 * Lists repository names, defaulting to an empty list when none are given.
 */
package k.docker.models

class ImagesDesc (
    val repositories : List<String> = listOf ()
)
