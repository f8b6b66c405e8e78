package k.docker

import java.time.OffsetDateTime
import java.time.format.DateTimeFormatter
import java.util.Date
import k.common.Duration
import k.common.amount
import k.common.low
import k.common.minus
import k.docker.models.InstanceStatus

val String.date: Date get() {
	return Date(OffsetDateTime.parse(this, DateTimeFormatter.ISO_OFFSET_DATE_TIME).toInstant().toEpochMilli())
}

val String.status: InstanceStatus get() = this.low.substringBefore(" ").let { statusStr ->
	when (statusStr) {
		"exited" -> InstanceStatus.Exited
		"created" -> InstanceStatus.Created
		"running" -> InstanceStatus.Up
		"dead" -> InstanceStatus.Exited
		"restarting" -> InstanceStatus.Restarting
		"removing" -> InstanceStatus.Exited
		"failed" -> InstanceStatus.Exited
		"up" -> InstanceStatus.Up
		"complete" -> InstanceStatus.Exited
		"notexist" -> InstanceStatus.NotExist
		else -> error("Unknown status [$statusStr]")
	}
}

val Duration.dockerVal get() = this.str - " "
val Int.dockerAmount get() = this.amount.low - " "
val Long.dockerAmount get() = this.amount.low - " "
