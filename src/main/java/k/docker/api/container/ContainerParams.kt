/*
 * Models a container's details: ID, name, host config, mounts, labels, env, restart count,
 * creation time, networks and state. Nested Cfg and ContainerState can each be built with no
 * arguments.
 */
package k.docker.api.container

import java.util.Date
import k.serializing.Format
import k.serializing.Optional

data class ContainerParams(
        val Id: String,
        val Name: String,
        val HostConfig: HostCfg,
        val Mounts: List<Mount>,
        @Optional
        val Config: Cfg,
        @Optional("0")
        val RestartCount: Int,
        @Format("ISO8601-OFFSET")
        val Created: Date,
        @Optional
        val Image:String,
        @Optional
        val NetworkSettings: NetSettings,
        @Optional
        val State: ContainerState
){
    /**
     * With no arguments, Labels and Env are both empty.
     */
    class Cfg(
            @Optional
            val Labels: Map<String, String>,
            @Optional
            val Env: List<String>
    ) {
        constructor() : this(mapOf(), listOf())
    }

    /**
     * The no-argument form sets Status "notexist", ExitCode 0, empty Error, and both dates to the
     * epoch via Date(0).
     */
    class ContainerState(
            val Status: String,
            val ExitCode: Int,
            @Format("ISO8601-OFFSET")
            val StartedAt: Date,
            @Format("ISO8601-OFFSET")
            val FinishedAt: Date,
            val Error:String
    ) {
        constructor() : this("notexist", 0, Date(0), Date(0),"")
    }
}
