/*
 * Holds an image's tag list, which is empty unless given.
 */
package k.docker.models

class ImageDesc (val tags: List<String> = emptyList())
