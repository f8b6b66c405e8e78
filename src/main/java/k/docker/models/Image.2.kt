package k.docker.models

import k.common.extract
import k.common.or

const val latestTag = "latest"

val String.image : Image get() {
  val nameAndVer = substringAfter ("/") or this
  return Image(
      registry = extract ("(.*?)/") or "",
      name = nameAndVer.extract ("([^:]*)") or nameAndVer,
      version = nameAndVer.extract (":(.*)") or latestTag
  )
}
