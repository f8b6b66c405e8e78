package k.docker

import k.common.Duration
import k.common.cmdLine
import k.common.minus
import k.common.w
import org.http4k.core.Method

class Docker(private val transport: Transport){

    fun startContainer(id: String): String =
        transport.call("Start", "Container \"$id\"", Method.POST, "containers/$id/start")

    // Prunes all unused docker data older than the given period
    fun cleanUp(period: Duration = 1.w): String = "docker system prune -a -f --filter until=${period.str - " "}".cmdLine()
}
