/*
 * Function object that, each time it is invoked, builds a NotFoundError reporting the quoted id as
 * not found.
 */
package k.docker

import k.common.NotFoundError
import k.common.quoted

class SnapshotServicesDelegateLambdaLambdaLambdaInlinedMustBeFoundClosure34x31x28x1(private val id: String): () -> Throwable {
	override fun invoke(): Throwable {
		return NotFoundError("${id.quoted} not found")
	}
}
