package k.docker

const val swarmServiceLabel = "com.docker.swarm.service.name"
const val swarmStackLabel = "com.docker.stack.namespace"
const val defaultVersion = "latest"

internal fun absoluteSecretPath(path: String): String {
	return if (path.startsWith('/') || path.startsWith('~')) {
		path
	} else {
		"/run/secrets/$path"
	}
}

private fun absoluteConfigPath(path: String): String {
	return if (path.startsWith('/') || path.startsWith('~')) {
		path
	} else {
		"/$path"
	}
}

// Quotes parameters containing a single quote or whitespace
val List<String>.cmdLine get() = this.joinToString(" ") { param ->
	if (param.contains('\'')) "\"$param\"" else if (param.contains("\\s".toRegex())) "'$param'" else param
}

// Converts "C:\dir" to "/C:/dir"
val String.fromWinPath get() = this.replace('\\', '/').replace(Regex("(.):/"), "/$1:/")
// Converts Docker Desktop host mount paths back to drive paths
val String.toWinPath get() = this.replace(Regex("/run/desktop/mnt/host/(.)/"), "$1:/")
