/*
 * Plain class holding a config's name, labels and content, compared by reference.
 */
package k.docker.models

class ConfigInstance (
    val name: String,
    val labels: Map<String, String>,
    val content: String)
