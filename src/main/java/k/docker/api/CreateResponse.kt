/*
 * Holds a returned ID together with an optional warnings string.
 */
package k.docker.api

import k.serializing.Optional

class CreateResponse(
    val ID: String,
    @Optional
    val Warnings : String
)
