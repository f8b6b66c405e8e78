package k.docker.models

import k.common.sec
import k.ofl.OFL

const val kLibServicePrefix = "k.lib.service"
const val kLibServiceGenerationLabel = "$kLibServicePrefix.generation"
val minimumMaintenanceDuration = 30.sec

// Drops empty blocks such as "name {}" and reformats the script
fun cleanUpScript (script : String) =
    OFL (
        script
            .replace ("""\w+\s*\{\}""".toRegex (), "")
    ).fmt
