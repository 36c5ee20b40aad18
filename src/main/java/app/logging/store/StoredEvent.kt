package app.logging.store

import com.google.android.datatransport.runtime.TransportContext

/** An event read back from the store, with the context it was stored for. */
class StoredEvent(val id: Long, val transport: TransportContext, val payload: Payload) {
    /** The event itself: its transport name, time, bytes and metadata. */
    class Payload(val transportName: String, val timestampMs: Long, val bytes: ByteArray?, val metadata: Map<String, String>) {
        fun builder() = Builder(this)

        class Builder(private val source: Payload) {
            private val metadata = LinkedHashMap(source.metadata)

            fun add(name: String, value: String): Builder {
                metadata[name] = value
                return this
            }

            fun build() = Payload(source.transportName, source.timestampMs, source.bytes, metadata)
        }
    }
}
