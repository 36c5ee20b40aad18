/*
 * Implements several Android, Firebase and datatransport callback interfaces in one class; each
 * method casts delegate to the type that it and kind require. send() posts a gzip-compressed JSON
 * body over HttpURLConnection and turns the outcome into a BackendResponse of status, redirect URL
 * and next-request delay. execute() does database work in a transaction: it reads dropped-event
 * counts for kind 6, deletes expired events for 7, clears drop counts and stamps the metrics
 * upload time for 8, and otherwise reschedules uploads for contexts that still have events. The
 * remaining callbacks pass permission results, window insets and success results on to the
 * delegate.
 */
package app.intro

import android.database.Cursor
import android.util.Base64
import android.view.View
import android.webkit.PermissionRequest
import androidx.activity.result.ActivityResultCallback
import androidx.core.view.OnApplyWindowInsetsListener
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.lifecycleScope
import backend.BackendRequest
import backend.BackendResponse
import com.google.android.datatransport.Priority
import com.google.android.datatransport.runtime.TransportContext
import com.google.android.datatransport.runtime.firebase.transport.LogEventDropped
import com.google.android.datatransport.runtime.logging.Logging
import com.google.android.datatransport.runtime.synchronization.SynchronizationGuard.CriticalSection
import com.google.android.gms.tasks.OnSuccessListener
import com.google.firebase.encoders.EncodingException
import kotlinx.coroutines.launch
import kr.co.fenlera.base.core.WMainActivity
import kr.co.fenlera.base.core.WSettingActivity
import kr.co.fenlera.base.core.fragments.WebRootFragment
import metrics.ClientMetrics
import payload.LogResponse
import push.SuccessCallback
import request.HttpRequest
import stats.LogSourceStats
import app.logging.store.EventStore
import ui.SettingsRefresh
import app.ui.UpdateCheckFunction
import app.logging.upload.StoreAction
import upload.UploadTask
import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.IOException
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.ConnectException
import java.net.HttpURLConnection
import java.net.URL
import java.net.UnknownHostException
import java.util.zip.GZIPInputStream
import java.util.zip.GZIPOutputStream

// Shared callback implementation; `kind` selects which delegate behaviour each callback runs.
class TransportBackendAdapter(val delegate: Any?, val kind: Int) :
    OnApplyWindowInsetsListener, OnSuccessListener<Any?>,
    CriticalSection<Any?>, ActivityResultCallback<Any?> {

    /**
     * Does not check kind and uses delegate only as a BackendRequest, for its read timeout and
     * encoder. Connection and encoding failures while writing become 500 or 400 responses instead
     * of exceptions. An IOException after the body is written, for example from getResponseCode,
     * propagates to the caller.
     */
    @Throws(IOException::class)
    fun send(request: HttpRequest): BackendResponse {
        val backend = delegate as BackendRequest
        val url = request.url
        Logging.i("CctTransportBackend", "Making request to: %s", url)
        val connection = url.openConnection() as HttpURLConnection
        // The connect timeout is fixed at 30 seconds, while the read timeout comes from the
        // backend.
        connection.setConnectTimeout(30000)
        connection.setReadTimeout(backend.readTimeout)
        connection.setDoOutput(true)
        // Redirects are not followed, so that the redirect codes below can be returned with their
        // Location.
        connection.setInstanceFollowRedirects(false)
        connection.setRequestMethod("POST")
        connection.setRequestProperty("User-Agent", "datatransport/3.1.9 android/")
        // Content-Encoding gzip matches the GZIPOutputStream wrapping below; Accept-Encoding lets
        // the server gzip its reply, which is decoded further down.
        connection.setRequestProperty("Content-Encoding", "gzip")
        connection.setRequestProperty("Content-Type", "application/json")
        connection.setRequestProperty("Accept-Encoding", "gzip")
        val apiKey = request.apiKey
        if (apiKey != null) {
            connection.setRequestProperty("X-Goog-Api-Key", apiKey)
        }
        try {
            // The nested use blocks close GZIPOutputStream first, which writes the gzip trailer,
            // and then the connection stream.
            connection.getOutputStream().use { outputStream ->
                GZIPOutputStream(outputStream).use { stream ->
                    backend.encoder.encode(request.body, BufferedWriter(OutputStreamWriter(stream)))
                }
            }
        } catch (e: ConnectException) {
            // ConnectException and UnknownHostException are subclasses of IOException, so they are
            // caught before it and map to 500 rather than 400.
            Logging.e("CctTransportBackend", "Couldn't open connection, returning with 500", e)
            return BackendResponse(500, null, 0L)
        } catch (e: UnknownHostException) {
            Logging.e("CctTransportBackend", "Couldn't open connection, returning with 500", e)
            return BackendResponse(500, null, 0L)
        } catch (e: EncodingException) {
            Logging.e("CctTransportBackend", "Couldn't encode request, returning with 400", e)
            return BackendResponse(400, null, 0L)
        } catch (e: IOException) {
            // Any other IOException while writing is reported as 400, with the same message as an
            // encoding failure.
            Logging.e("CctTransportBackend", "Couldn't encode request, returning with 400", e)
            return BackendResponse(400, null, 0L)
        }
        val responseCode = connection.getResponseCode()
        Logging.i("CctTransportBackend", "Status Code: %d", responseCode)
        Logging.d("CctTransportBackend", "Content-Type: %s", connection.getHeaderField("Content-Type"))
        Logging.d("CctTransportBackend", "Content-Encoding: %s", connection.getHeaderField("Content-Encoding"))
        // Only 301, 302 and 307 count as redirects and return Location as a URL with delay 0;
        // codes such as 303 or 308 go to the non-200 branch.
        if (responseCode == 302 || responseCode == 301 || responseCode == 307) {
            val location = connection.getHeaderField("Location")
            return BackendResponse(responseCode, URL(location), 0L)
        }
        // Any other non-200 code returns without reading the body and with a delay of 0.
        if (responseCode != 200) {
            return BackendResponse(responseCode, null, 0L)
        }
        return connection.getInputStream().use { inputStream ->
            val source = if ("gzip" == connection.getHeaderField("Content-Encoding")) GZIPInputStream(inputStream) else inputStream
            source.use { stream ->
                val nextRequestMillis = LogResponse.parse(BufferedReader(InputStreamReader(stream))).nextRequestMillis
                BackendResponse(responseCode, null, nextRequestMillis)
            }
        }
    }

    /**
     * Dispatches on kind. endTransaction in each finally rolls the work back unless
     * setTransactionSuccessful was reached, so a branch commits only when all its steps succeed.
     */
    override fun execute(): Any? {
        when (this.kind) {
            6 -> {
                val store = delegate as EventStore
                val counts = HashMap<String, Any?>()
                // The metrics start blank; readDropCounts fills entries with log sources and
                // totals with the summed drop count.
                val metrics = ClientMetrics()
                metrics.window = null
                metrics.entries = ArrayList()
                metrics.totals = null
                metrics.namespace = ""
                val database = store.database
                database.beginTransaction()
                val stats: LogSourceStats
                try {
                    // readDropCounts fills counts and metrics while the cursor is read, and its
                    // LogSourceStats is the branch result.
                    stats = EventStore.withCursor(
                        database.rawQuery(
                            "SELECT log_source, reason, events_dropped_count FROM log_event_dropped",
                            arrayOf<String>()
                        ),
                        { cursor -> readDropCounts(cursor, counts, metrics) }
                    )
                    database.setTransactionSuccessful()
                } finally {
                    database.endTransaction()
                }
                return stats
            }
            7 -> {
                val store = delegate as EventStore
                // Events older than the lifetime are expired; for example, time 100,000,000 ms
                // with a lifetime of 86,400,000 gives cutoff 13,600,000, and rows with a
                // timestamp_ms below that count as too old.
                val cutoff: Long = store.clock.time - store.config.eventLifetimeMillis
                val database = store.database
                database.beginTransaction()
                val deleted: Int
                try {
                    val args = arrayOf(cutoff.toString())
                    // Drops are recorded per transport_name before the delete and inside the same
                    // transaction, so the recorded counts and the deletion commit or roll back
                    // together.
                    val cursor = database.rawQuery(
                        "SELECT COUNT(*), transport_name FROM events WHERE timestamp_ms < ? GROUP BY transport_name",
                        args
                    )
                    try {
                        while (cursor.moveToNext()) {
                            val count = cursor.getInt(0)
                            val transportName = cursor.getString(1)
                            store.recordDrop(count.toLong(), LogEventDropped.Reason.MESSAGE_TOO_OLD, transportName)
                        }
                    } finally {
                        cursor.close()
                    }
                    // The delete reuses the query's cutoff argument, so the deleted rows match the
                    // counted ones; the number deleted is the branch result.
                    deleted = database.delete("events", "timestamp_ms < ?", args)
                    database.setTransactionSuccessful()
                } finally {
                    database.endTransaction()
                }
                return deleted
            }
            8 -> {
                // Clears all drop counts and stamps last_metrics_upload_ms in one transaction, so
                // a failure leaves both unchanged.
                val store = (delegate as StoreAction).store
                val database = store.database
                database.beginTransaction()
                try {
                    database.compileStatement("DELETE FROM log_event_dropped").execute()
                    database.compileStatement("UPDATE global_log_event_state SET last_metrics_upload_ms=" + store.clock.time)
                        .execute()
                    database.setTransactionSuccessful()
                } finally {
                    database.endTransaction()
                }
                return null
            }
            else -> {
                // Any other kind selects, through the distinct join, each transport context that
                // still has at least one event.
                val task = delegate as UploadTask
                val database = task.eventStore.database
                database.beginTransaction()
                val contexts: List<TransportContext>
                try {
                    contexts = EventStore.withCursor(
                        database.rawQuery(
                            "SELECT distinct t._id, t.backend_name, t.priority, t.extras FROM transport_contexts AS t, events AS e WHERE e.context_id = t._id",
                            arrayOf<String>()
                        ),
                        { cursor -> readContexts(cursor) }
                    )
                    database.setTransactionSuccessful()
                } finally {
                    database.endTransaction()
                }
                // Scheduling happens after the transaction has ended, so the work scheduler is
                // never called while the transaction is open. Each context is scheduled with
                // arguments 1 and false.
                for (context in contexts) {
                    task.workScheduler.schedule(context, 1, false)
                }
                return null
            }
        }
    }

    /**
     * Kind 12 answers a WebView PermissionRequest, 13 notifies the main activity, and any other
     * kind launches SettingsRefresh.
     */
    override fun onActivityResult(result: Any?) {
        when (this.kind) {
            12 -> {
                // An empty map passes all(), so the request is granted when no permission results
                // came back.
                val grants = result as Map<String, Boolean>
                // Grant only when every requested permission was granted.
                if (grants.keys.all { grants[it]!! }) {
                    val request = this.delegate as PermissionRequest
                    // Grants every resource the page asked for; if any permission was refused,
                    // neither grant nor deny is called here.
                    request.grant(request.getResources())
                }
            }
            13 -> {
                val activity = this.delegate as WMainActivity
                // Runs regardless of which permissions were granted, and does nothing when
                // onPermissionsAnswered is null.
                activity.onPermissionsAnswered?.run()
            }
            else -> {
                val activity = this.delegate as WSettingActivity
                // SettingsRefresh runs as the coroutine block on lifecycleScope, so it is
                // cancelled when the activity is destroyed.
                activity.lifecycleScope.launch(block = SettingsRefresh(activity))
            }
        }
    }

    override fun onApplyWindowInsets(view: View, windowInsetsCompat: WindowInsetsCompat): WindowInsetsCompat {
        // Ignores kind and hands the insets to WebRootFragment's helper, with delegate as the
        // fragment.
        return WebRootFragment.applyWindowInsets(this.delegate as WebRootFragment, view, windowInsetsCompat)
    }

    override fun onSuccess(result: Any?) {
        // Kind 1 forwards the result to SuccessCallback and any other kind to UpdateCheckFunction;
        // a delegate of another type throws ClassCastException.
        when (this.kind) {
            1 -> {
                (this.delegate as SuccessCallback).invoke(result)
            }
            else -> {
                (this.delegate as UpdateCheckFunction).invoke(result)
            }
        }
    }


    /** Rows of (log_source, reason, events_dropped_count): counts per source and reason, and the metrics. */
    private fun readDropCounts(cursor: Cursor, counts: HashMap<String, Any?>, metrics: ClientMetrics): LogSourceStats {
        // Groups rows by log_source into maps from reason to count; for example, rows (a,1,3),
        // (a,2,5) and (b,1,2) give a with reasons 1 and 2 mapped to 3 and 5, b with reason 1
        // mapped to 2, and a total of 10.
        var total = 0L
        while (cursor.moveToNext()) {
            @Suppress("UNCHECKED_CAST")
            val reasons = counts.getOrPut(cursor.getString(0)) { HashMap<LogEventDropped.Reason?, Long>() } as HashMap<LogEventDropped.Reason?, Long>
            // A reason number with no matching enum value is stored under a null key. A repeated
            // source and reason pair overwrites the earlier count, but both rows add to total.
            reasons[LogEventDropped.Reason.values().find { it.number == cursor.getInt(1) }] = cursor.getLong(2)
            total += cursor.getLong(2)
        }
        // entries receives each distinct log source, in HashMap iteration order.
        metrics.entries.addAll(counts.keys)
        metrics.totals = total
        @Suppress("UNCHECKED_CAST")
        return LogSourceStats(counts as Map<String, Map<LogEventDropped.Reason?, Long>>, metrics)
    }

    /** Rows of (_id, backend_name, priority, extras): the transport contexts. */
    private fun readContexts(cursor: Cursor): List<TransportContext> {
        val contexts = ArrayList<TransportContext>()
        while (cursor.moveToNext()) {
            // extras is stored as Base64 text and decoded here; a null column stays null.
            val extras = cursor.getString(3)?.let { Base64.decode(it, Base64.NO_WRAP) }
            // The priority column holds the Priority ordinal; a value outside the enum's range
            // throws ArrayIndexOutOfBoundsException.
            contexts.add(TransportContext.builder().setBackendName(cursor.getString(1)).setExtras(extras).setPriority(Priority.values()[cursor.getInt(2)]).build())
        }
        return contexts
    }
}
