/*
 * Lists named components with versions and details, looked up by name through get.
 */
package k.docker.api

import k.common.NotFoundError
import k.common.quoted
import k.common.same

class Version(
    val Components: List<Component>
) {
    /**
     * Returns the first component matched with same, else throws NotFoundError with the quoted
     * name.
     */
    fun get(name: String): Component = Components.firstOrNull { it.Name.same(name) } ?: throw NotFoundError("${name.quoted} not found")

    class Component(
        val Name: String,
        val Version: String,
        val Details: Map<String, String>
    )
}
