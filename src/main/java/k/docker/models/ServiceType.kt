/*
 * Binds each service kind to one controller engine; each is built once when the enum loads and
 * shared by all callers.
 */
package k.docker.models

import k.docker.engine.ContainerController
import k.docker.engine.ControllerEngine
import k.docker.engine.ServiceController
import k.docker.engine.StackController

enum class ServiceType (val engine : ControllerEngine) {
  Container (ContainerController ()),
  Service (ServiceController ()),
  Stack (StackController ())
}
