/*
 * Common operations a controller performs on a Docker client: create returns an identifier, and
 * the rest act on an existing id or instance.
 */
package k.docker.engine

import k.docker.Docker
import k.docker.models.Service
import k.docker.models.ServiceInstance

interface ControllerEngine {
    fun create(docker: Docker, service: Service): String
    fun update(docker: Docker, instance: ServiceInstance, service: Service)
    fun remove(docker: Docker, id: String)
    fun scale(docker: Docker, id: String, count: Int)
    fun restart(docker: Docker, id: String)
}
