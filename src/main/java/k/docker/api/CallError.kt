package k.docker.api

// The daemon's error body
class CallError(
        val message: String
)
