/*
 * Holds an optional update status; the status's no-argument constructor supplies an unknown state
 * and a not-started message for when none is given.
 */
package k.docker.api

import k.serializing.Optional

class OperationResult(
        @Optional
        internal val UpdateStatus: UpdateStatusParams
) {

    class UpdateStatusParams(
            val State: String,
            val Message: String
    ) {
        constructor() : this("unknown", "Task not started jet")
    }
}
