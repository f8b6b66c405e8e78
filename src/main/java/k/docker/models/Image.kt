/*
 * Models a docker image reference and parses one from a string, with the tag defaulting to latest.
 */
package k.docker.models

import k.common.NotSpecifiedError
import k.common.and
import k.common.extract
import k.common.low
import k.common.or
import k.common.str

data class Image(
    val registry: String,
    val name: String,
    private val _tag: String) {
    /**
     * A blank stored tag reads as latestTag.
     */
    val tag get() =
        if (_tag.isBlank()) latestTag
        else _tag

    init {
        // Construction fails on a blank name.
        if (name.isBlank()) throw NotSpecifiedError("name")
    }

    override fun toString() =
        ((registry.str and "/") + name + (":" and tag)).low

    val identifier get() = "Image \"$this\""
}

const val latestTag = "latest"

val String.image : Image get() {
  // With no '/', substringAfter yields the whole string.
  val nameAndVer = substringAfter ("/") or this
  return Image(
      registry = extract ("(.*?)/") or "",
      name = nameAndVer.extract ("([^:]*)") or nameAndVer,
      _tag = nameAndVer.extract (":(.*)") or latestTag
  )
}
