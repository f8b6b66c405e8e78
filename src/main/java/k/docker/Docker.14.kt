package k.docker

import java.io.File
import java.util.concurrent.atomic.AtomicReference
import k.common.accept
import k.common.and
import k.common.cmdLine
import k.common.long
import k.common.mute
import k.common.n
import k.common.useTmpFile
import k.common.version
import k.docker.models.Service
import org.http4k.core.Method

class Docker(
    private val transport: Transport
) {
    fun removeStack(
        id: String
    ): String {
        return transport.call<String>(
            operation = "Remove",
            name = "Stack \"$id\"",
            method = Method.DELETE,
            path = "stacks/$id"
        )
    }

    fun createSecret(name: String, content: String, generation:Long): String {
        // -1 if the secret can't be inspected or parsed, Long.MAX_VALUE if it carries no generation label
        val actualGeneration = mute {
            cmdLine(
                "docker secret inspect $name",
            )
                .run {
                    """"k.lib.service.generation":\s*"(.*?)"""".toRegex().find(this)?.groups?.get(1)?.value?.let {
                        it.trim {
                            it !in "-0123456789."
                        }.replace(',', '.').toDouble().long
                    } ?: Long.MAX_VALUE
                }
        } ?: -1L

        if (actualGeneration>=generation) return ""
        if (actualGeneration>=0L) cmdLine("docker secret rm $name")

        return useTmpFile { contentFile ->
            contentFile.writeText(content)
            cmdLine("docker secret create --label k.lib.service.generation=$generation $name $contentFile")
        }.also { println(it) }
    }

    fun removeSecret(name:String) =
        cmdLine("docker secret rm $name")

    fun <T> apiCheck(actualVersion:String, minVersion:String, o:T, code:()->T) =
        if (minVersion.version <= actualVersion.version) code() else o

    private fun makeParamList(prefix: String, list: Map<String, String>) =
        "    $prefix:\n" and list.entries.joinToString("\n") {
            "      - ${it.key}=${it.value}"
        }.n

    private fun makeList(prefix: String, list: List<String>) =
        "    $prefix:\n" and list.joinToString("\n") {
            "      - $it"
        }.n

    private fun deployStack(compatibleService: Service, res: AtomicReference<String?>, file: File) {
        res.set(
            """version: '3.9'
services:
  ${compatibleService.name}:
    image: ${compatibleService.fullImageName}
    deploy:
      replicas: ${compatibleService.scale}
${
                makeParamList("labels", compatibleService.fixedLabels)
            }${
                makeParamList("volumes", compatibleService.mounts)
            }${
                makeParamList("environment", compatibleService.environment)
            }${
                makeParamList("sysctls", compatibleService.sysCtl)
            }${
                makeList("networks", compatibleService.networks)
            }${
                compatibleService.networks.isNotEmpty() accept """networks:
${
                compatibleService.networks.joinToString("\n") {
                    """  $it:
    external: true
"""
                }
            }"""
            }""".also {
                file.writeText(it)
            }.run {
                cmdLine("docker stack deploy --compose-file=$file ${compatibleService.stack}")
            }
        )
    }
}
