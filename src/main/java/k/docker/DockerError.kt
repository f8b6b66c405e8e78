/*
 * Exception with only a message, distinct from the nested Docker.DockerError.
 */
package k.docker

class DockerError(message: String) : Exception(message)
