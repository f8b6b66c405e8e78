package k.docker

/**
 * Host name of the public Docker Hub registry.
 */
const val dockerHubHost = "hub.docker.com"

// A registry and the credentials that pull from it
data class Registry(
    val url: String,
    val login: String,
    val password: String
)
