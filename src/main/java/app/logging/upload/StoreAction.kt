package app.logging.upload

import app.logging.store.EventStore

/** A store operation's hold on the event store (read as store, dropStore and eventStore). */
class StoreAction(val store: EventStore) {
    val dropStore get() = store
    val eventStore get() = store
}
