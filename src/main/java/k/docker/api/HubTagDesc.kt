/*
 * A one-field model; deSerialize fills its name from the "name" key.
 */
package k.docker.api

class HubTagDesc(
        val name: String
)
