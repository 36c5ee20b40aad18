package app.logging.runtime

import app.logging.priority.Priority

/** A transport context: the backend, its extras and the priority; the events stored for it are queried by it. */
class EventQuery(val backendName: String?, val extras: ByteArray?, val priority: Priority)
