/*
 * Manages a plain container through the ControllerEngine operations, using container calls on the
 * Docker client.
 */
package k.docker.engine

import k.docker.Docker
import k.docker.models.Service
import k.docker.models.ServiceInstance

class ContainerController : ControllerEngine {
    /**
     * Starts the container right after creating it and returns the created id.
     */
    override fun create(docker: Docker, service: Service): String = docker.createContainer(service).apply {
        docker.startContainer(this)
    }

    override fun update(docker: Docker, instance: ServiceInstance, service: Service) {
        docker.removeContainer(service.fullName)
        create(docker, service)
    }

    override fun remove(docker: Docker, id: String) {
        docker.removeContainer(id)
    }

    override fun scale(docker: Docker, id: String, count: Int) {
        // Any nonzero count starts the one container, not just 1; zero stops it.
        if (count == 0) docker.stopContainer(id)
        else docker.startContainer(id)
    }

    override fun restart(docker: Docker, id: String) {
        docker.restartContainer(id)
    }
}
