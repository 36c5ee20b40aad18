package upload

import app.logging.store.EventStore
import transport.TransportContext

/** Uploads a context's events; workScheduler schedules the upload of a context. */
class UploadTask(val eventStore: EventStore, val workScheduler: WorkScheduler) {
    fun interface WorkScheduler {
        fun schedule(context: TransportContext, attempt: Int, force: Boolean)
    }
}
