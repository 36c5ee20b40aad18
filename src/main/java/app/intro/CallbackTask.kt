/*
 * One class acts as a synchronization critical section, a database transaction and an activity
 * result callback, and mode plus the interface being called fix what owner and payload must be. As
 * a critical section it deletes the given events or records dropped-event counts through a
 * StoreAction. As a transaction it loads events for a TransportContext and attaches their
 * metadata. As a result callback it drives the intro permission flow, answers a location request
 * or returns a file chooser result, so each mode must get the owner and payload types it casts to.
 */
package app.intro

import android.app.Activity
import android.content.Intent
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.os.Build
import android.webkit.GeolocationPermissions
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCallback
import app.bridge.WebChromeHandler
import app.logging.store.DatabaseTransaction
import app.logging.store.EventMetadata
import app.logging.store.EventStore
import app.logging.store.StoredEvent
import app.logging.upload.StoreAction
import com.google.android.datatransport.Priority
import com.google.android.datatransport.runtime.TransportContext
import com.google.android.datatransport.runtime.firebase.transport.LogEventDropped
import com.google.android.datatransport.runtime.synchronization.SynchronizationGuard.CriticalSection
import kr.co.fenlera.base.core.WMainActivity

/** Shared callback whose behaviour is selected by [mode]. */
class CallbackTask(val mode: Int, val owner: Any, val payload: Any) :
    CriticalSection<Any?>,
    DatabaseTransaction,
    ActivityResultCallback<Any?> {
    /**
     * Mode 1 deletes the given events by id; any other mode passes each map entry's value, as a
     * long, and its key to recordDrop with reason INVALID_PAYLOD.
     */
    override fun execute(): Any? {
        when (mode) {
            1 -> {
                val store = (owner as StoreAction).store
                val events = payload as Iterable<*>
                // An empty collection skips the statement entirely.
                if (events.iterator().hasNext()) {
                    val sqlStatement = "DELETE FROM events WHERE _id in " + EventStore.idsClause(events)
                    store.database.compileStatement(sqlStatement).execute()
                }
            }
            else -> {
                val storeAction = owner as StoreAction
                val reasonsMap = payload as HashMap<String, Int>
                reasonsMap.entries.forEach {
                    storeAction.store.recordDrop(it.value.toLong(), LogEventDropped.Reason.INVALID_PAYLOD, it.key)
                }
            }
        }
        return null
    }

    /**
     * Ignores mode: owner must be an EventStore and payload the TransportContext whose events are
     * loaded.
     */
    override fun apply(input: Any?): Any? {
        val database = input as SQLiteDatabase
        val eventStore = owner as EventStore
        val config = eventStore.config
        val query = payload as TransportContext
        val storedEvents = eventStore.queryEvents(database, query, config.maxEvents)
        // Fill the remaining capacity with events of the other priorities.
        for (priority in Priority.values()) {
            if (priority != query.priority) {
                // Example: with maxEvents 10 and 7 events at the queried priority, the next other
                // priority is asked for at most 3, and once the list holds 10 the loop stops.
                val remaining = config.maxEvents - storedEvents.size
                if (remaining <= 0) break
                val tempQuery = query.withPriority(priority)
                storedEvents.addAll(eventStore.queryEvents(database, tempQuery, remaining))
            }
        }

        val metadataMap = HashMap<Long, MutableSet<EventMetadata>>()
        // Builds a comma-separated id list, e.g. event_id IN (4,9,12), with no comma after the
        // last id.
        val sb = StringBuilder("event_id IN (")
        for (i in storedEvents.indices) {
            sb.append(storedEvents[i].id)
            if (i < storedEvents.size - 1) sb.append(',')
        }
        sb.append(')')
        val cursor = database.query("event_metadata", arrayOf("event_id", "name", "value"), sb.toString(), null, null, null, null)
        try {
            while (cursor.moveToNext()) {
                val eventId = cursor.getLong(0)
                // An event can have several metadata rows, so rows are grouped into one set per
                // event id.
                val set = metadataMap.getOrPut(eventId) { HashSet() }
                set.add(EventMetadata(cursor.getString(1), cursor.getString(2)))
            }
        } finally {
            // Closing in finally releases the cursor even if reading a row throws.
            cursor.close()
        }

        val iterator = storedEvents.listIterator()
        while (iterator.hasNext()) {
            val storedEvent = iterator.next()
            // Events without metadata rows stay in the list unchanged.
            if (!metadataMap.containsKey(storedEvent.id)) continue
            val builder = storedEvent.payload.builder()
            val idInside = storedEvent.id
            for (metadata in metadataMap[idInside]!!) {
                builder.add(metadata.name, metadata.value)
            }
            // set replaces the current element in place, so the returned list keeps the query
            // order while each payload gains its metadata entries.
            iterator.set(StoredEvent(idInside, storedEvent.transport, builder.build()))
        }
        return storedEvents
    }

    override fun onActivityResult(input: Any?) {
        // Mode 0 handles the intro's activity result, mode 4 a location permission result and any
        // other mode a file chooser result.
        when (mode) {
            0 -> {
                val result = input as ActivityResult
                val code = result.resultCode
                val fragment = payload as IntroFragment
                if (code == Activity.RESULT_OK) {
                    val activity = owner as WMainActivity
                    val permissionLaunchRunnable = PopupCallback(1, activity, fragment)
                    // The follow-up runnable is placed on the activity before any permission
                    // request is launched.
                    activity.onPermissionsAnswered = permissionLaunchRunnable
                    val requiredPermissions = activity.requiredPermissions
                    val permissionsList = ArrayList(requiredPermissions.asList())
                    // From Android 13 posting notifications is a runtime permission, so it is
                    // added only on those versions.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        permissionsList.add("android.permission.POST_NOTIFICATIONS")
                    }
                    val checkPermission = app.ui.UpdateCheckFunction(activity, 0)
                    // Keeps the permissions for which the check returns true; when none remain,
                    // the follow-up runs at once without a request.
                    val missingPermissions = permissionsList.filter { checkPermission.invoke(it) == true }
                    if (missingPermissions.size == 0) {
                        permissionLaunchRunnable.run()
                    } else {
                        activity.permissionLaucher.launch(missingPermissions.toTypedArray())
                    }
                } else {
                    // Any result other than OK closes the hosting activity.
                    fragment.activity?.finish()
                }
            }
            4 -> {
                val resultMap = input as Map<String, Boolean>
                val finePermission = resultMap["android.permission.ACCESS_FINE_LOCATION"]!!
                val coarsePermission = resultMap["android.permission.ACCESS_COARSE_LOCATION"]!!
                // Location is allowed only when both fine and coarse were granted; the answer goes
                // to the origin held in payload, with retain set to true.
                val isGranted = finePermission && coarsePermission
                val geolocationCallback = owner as GeolocationPermissions.Callback
                geolocationCallback.invoke(payload as String, isGranted, true)
            }
            else -> {
                val result = input as ActivityResult
                val resultCode = result.resultCode
                val callback = payload as ValueCallback<Array<Uri>>
                if (resultCode == Activity.RESULT_OK) {
                    var intentData = result.data ?: Intent()
                    // Without returned data the picture went to the prepared camera uri.
                    if (result.data == null) {
                        intentData.data = (owner as WebChromeHandler).cameraUri
                    }
                    // parseResult turns the intent into the Uri array, and a cancelled chooser
                    // still gets null so the pending callback is answered either way.
                    callback.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(result.resultCode, intentData))
                } else {
                    callback.onReceiveValue(null)
                }
            }
        }
    }
}
