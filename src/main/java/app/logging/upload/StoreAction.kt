package app.logging.upload

import app.logging.store.EventStore

/** A store operation's hold on the event store. */
class StoreAction(val store: EventStore)
