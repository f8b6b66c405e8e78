/*
 * Holds one availability flag, marked Optional with "false" as its given value.
 */
package k.docker.api

import k.serializing.Optional

class Avalability(

    @Optional("false")
    val SERVICE_UNAVAILABLE : Boolean
)
