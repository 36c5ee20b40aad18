package payload

import app.logging.store.StoredEvent

/** The events one upload sends. */
class LogRequest(val events: List<StoredEvent.Payload>)
