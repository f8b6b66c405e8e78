/*
 * Records a secret by name together with its labels map.
 */
package k.docker.models

class SecretInstance (
    val name : String,
    val labels : Map<String, String>
)
