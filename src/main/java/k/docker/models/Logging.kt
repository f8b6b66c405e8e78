/*
 * Holds log settings and turns them into Docker options; logging is enabled only with maxFile
 * above zero and a non-blank driver not set to none.
 */
package k.docker.models

import k.common.low
import k.common.mb
import k.serializing.Optional

class Logging (
    @Optional ("0") val maxFile : Int = 0,
    @Optional ("json-file") val driver : String = "json-file",
    @Optional ("10485760") val maxSize : Long = 10.mb
) {
    val enabled get () =
        maxFile > 0 && driver.isNotBlank () && driver.low != "none"

    /**
     * Disabled settings yield only --log-driver none, e.g. maxFile 0 with driver json-file.
     */
    val asParams
        get () =
            if (enabled) " --log-driver $driver --log-opt max-file=$maxFile --log-opt max-size=$maxSize "
            else " --log-driver none "

    /**
     * Disabled settings are replaced by a fresh default Logging.
     */
    val normalized get () =
        if (enabled) this else Logging ()
}
