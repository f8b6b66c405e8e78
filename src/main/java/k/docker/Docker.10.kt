package k.docker

import k.docker.api.CreateResponse
import k.docker.models.Service
import org.http4k.core.Method

class Docker(private val transport: Transport) {

    fun getOutput(id: String): String {
        transport.call<String>(
            "Get log",
            "Service \"$id\"",
            Method.GET,
            "services/$id/logs?stdout=true&stderr=true"
        ).let {
            return it
        }
    }

    fun createService(service: Service): String {
        transport.call<CreateResponse>(
            "Create",
            service.fullName,
            Method.POST,
            "services/create",
            createServiceParams(service)
        ).let {
            return it.ID
        }
    }
}
