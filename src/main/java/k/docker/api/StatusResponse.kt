/*
 * Reply holding a status string and an optional id.
 */
package k.docker.api

import k.serializing.Optional

class StatusResponse(
    val status: String,
    @Optional
    val id: String,
)
