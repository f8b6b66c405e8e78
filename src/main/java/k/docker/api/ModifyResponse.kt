/*
 * Holds just an optional warnings string, the only field read from the reply.
 */
package k.docker.api

import k.serializing.Optional

class ModifyResponse(
    @Optional
    val Warnings : String
)
