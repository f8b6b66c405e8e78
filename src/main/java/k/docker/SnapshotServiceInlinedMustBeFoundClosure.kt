/*
 * Supplies, when invoked, a NotFoundError saying the quoted id was not found.
 */
package k.docker

import k.common.NotFoundError
import k.common.quoted

class SnapshotServiceInlinedMustBeFoundClosure(private val id: String): () -> Throwable {
	override fun invoke(): Throwable {
		return NotFoundError("${id.quoted} not found")
	}
}
