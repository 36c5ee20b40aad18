package upload

import app.logging.store.EventStore
import com.google.android.datatransport.runtime.scheduling.jobscheduling.WorkScheduler

/** Uploads a context's events; workScheduler schedules the upload of a context. */
class UploadTask(val eventStore: EventStore, val workScheduler: WorkScheduler)
