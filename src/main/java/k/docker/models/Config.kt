/*
 * toString renders name: {path=content}, and a null content prints as null.
 */
package k.docker.models

data class Config (val name: String, val path: String, val content: String?) {
    override fun toString() =
        "$name: {$path=$content}"
}
