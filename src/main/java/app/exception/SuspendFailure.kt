package app.exception

/** A failed request: a network failure, an HTTP error or a failure the server reports, with its code. */
class SuspendFailure(val code: Int, override val message: String) : Exception(message)
