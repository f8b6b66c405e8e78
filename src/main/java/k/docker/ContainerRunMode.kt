/*
 * Container run modes, each paired with its docker run flag text.
 */
package k.docker

enum class ContainerRunMode(val cmd: String) {
	Default(""), AutoRestart("--restart=always"), AutoRemove("--rm")
}
