/*
 * Holds a user's login credentials together with the server address they are meant for.
 */
package k.docker.api

class Auth(
        val username: String,
        val password: String,
        val email: String,
        val serveraddress: String
)
