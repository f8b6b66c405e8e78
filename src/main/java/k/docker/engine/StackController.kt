/*
 * Manages a stack: creation goes through createStack, while removal, scaling and restart use the
 * service calls on the Docker client.
 */
package k.docker.engine

import k.docker.Docker
import k.docker.models.Service
import k.docker.models.ServiceInstance

class StackController : ControllerEngine {
    override fun create(docker: Docker, service: Service) =
        docker.createStack(service)

    override fun update(docker: Docker, instance: ServiceInstance, service: Service) {
        // Ignores the current instance and re-runs createStack with the new service definition.
        create(docker, service)
    }

    override fun remove(docker: Docker, id: String) {
        docker.removeService(id)
    }

    override fun scale(docker: Docker, id: String, count: Int) {
        val instance = docker.snapshot.service(id)
        docker.updateService(instance, instance.service.copy(scale = count))
    }

    override fun restart(docker: Docker, id: String) =
        docker.restartService(id)
}
