/*
 * Enumerates instance states; only Up counts as online, every other state reports false.
 */
package k.docker.models

enum class InstanceStatus (val online : Boolean) {
    NotExist (false),
    Up (true),
    Created (false),
    Exited (false),
    Restarting (false)
}
