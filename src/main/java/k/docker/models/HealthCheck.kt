/*
 * Describes a container health check and renders it as docker flags.
 */
package k.docker.models

import k.common.Duration
import k.common.low
import k.common.sec
import k.serializing.Optional

class HealthCheck (
    @Optional                 val cmd: String = "",
    @Optional("1s") val startPeriod: Duration = (1).sec,
    @Optional("1") val retries: Int = 1,
    @Optional("1s")     val interval: Duration = (1).sec,
    @Optional("1s")      val timeout: Duration = (1).sec
    ) {
    /**
     * The check is disabled when cmd is blank or its low form equals none.
     */
    val enabled get() =
            cmd.isNotBlank() && cmd.low != "none"

    /**
     * Both branches start and end with a space, and when enabled, cmd is wrapped in single quotes.
     */
    val asParams
        get() =
            if (enabled)
                " --health-cmd '$cmd' " +
                    "--health-start-period $startPeriod " +
                    "--health-timeout $timeout " +
                    "--health-interval $interval " +
                    "--health-retries $retries "
            else " --no-healthcheck "

    /**
     * A disabled check is replaced by an all-default instance.
     */
    val normalized get() =
        if (enabled)
            this
        else
            HealthCheck()
}
