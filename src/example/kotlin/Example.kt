// k.docker's example: connects to the daemon that scripts/ready-daemon.sh readies, creates a service on its base image
// through the service's engine, prints the snapshot's view of it and its script, and removes it.
import k.common.sec
import k.docker.Docker
import k.docker.models.InstanceStatus
import k.docker.models.Service
import k.parallels.waitFor

fun main() {
    val docker = Docker("unix:///var/run/docker.sock")
    val service = Service("k-example", "", "k-base", "1", environment = mapOf("GREETING" to "hello"), labels = mapOf("team" to "k"),
        cmd = "sh -c 'echo \$GREETING; trap exit TERM; while true; do sleep 1; done'")
    val engine = service.type.engine
    val id = engine.create(docker, service)
    try {
        // The engine returns before the service's task runs; the snapshot is polled every half
        // second for up to a minute.
        waitFor(60.sec, "Start of ${service.identifier}") { docker.snapshot.service(service.name).status == InstanceStatus.Up }
        docker.snapshot.service(service.name).run {
            println("$identifier is $status with $count of ${this.service.scale} running, created $created")
            println("Its containers: ${containers.map { it.id.take(12) + " " + it.status }}")
            println("As a script:\n" + this.service.asScript)
        }
    } finally {
        // In finally, so the service is removed even when the wait times out or printing fails.
        engine.remove(docker, id)
    }
    // True once no service in the snapshot has the id that create gave back.
    println("Removed: ${docker.snapshot.services.none { it.id == id }}")
}
