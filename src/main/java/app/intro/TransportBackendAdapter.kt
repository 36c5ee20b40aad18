package app.intro

import android.graphics.Canvas
import android.util.Log
import android.view.View
import android.webkit.PermissionRequest
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCallback
import androidx.core.view.OnApplyWindowInsetsListener
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.accessibility.AccessibilityViewCommand
import androidx.lifecycle.lifecycleScope
import backend.BackendRequest
import backend.BackendResponse
import com.google.android.gms.tasks.OnSuccessListener
import com.google.android.material.bottomsheet.BottomSheetDragHandleView
import com.google.android.material.canvas.CanvasCompat
import com.google.android.material.carousel.MaskableFrameLayout
import com.google.android.material.navigation.NavigationView
import com.google.firebase.encoders.EncodingException
import kotlinx.coroutines.launch
import kr.co.fenlera.base.core.WMainActivity
import kr.co.fenlera.base.core.WSettingActivity
import kr.co.fenlera.base.core.fragments.WebRootFragment
import log.Logging
import metrics.ClientMetrics
import okhttp3.Call
import okhttp3.EventListener
import okhttp3.internal.Util
import org.jsoup.nodes.Element
import org.jsoup.nodes.Node
import org.jsoup.select.NodeVisitor
import payload.LogRequest
import payload.LogResponse
import push.SuccessCallback
import request.HttpRequest
import sender.TransportBackend
import stats.EventDropReason
import stats.LogSourceStats
import store.EventStore
import transport.TransportContext
import ui.SettingsRefresh
import app.ui.UpdateCheckFunction
import upload.StoreAction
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
    OnApplyWindowInsetsListener, OnSuccessListener<Any?>, AccessibilityViewCommand, CanvasCompat.CanvasOperation,
    TransportBackend, EventListener.Factory, NodeVisitor, ActivityResultCallback<Any?> {

    /**
     * Posts the LogRequest as gzip-compressed JSON. Connect and encode failures come back as 500
     * or 400 responses instead of exceptions. An IOException raised while reading the response
     * still propagates to the caller.
     */
    @Throws(IOException::class)
    fun send(request: HttpRequest): BackendResponse {
        val backend = delegate as BackendRequest
        val tag = "TRuntime.".plus("CctTransportBackend")
        val loggable = Log.isLoggable(tag, 4)
        val url = request.url as URL
        if (loggable) {
            Log.i(tag, String.format("Making request to: %s", url))
        }
        val connection = url.openConnection() as HttpURLConnection
        connection.setConnectTimeout(30000)
        connection.setReadTimeout(backend.readTimeout)
        connection.setDoOutput(true)
        // Redirects are not followed here. 301, 302 and 307 are returned below with their Location
        // so the caller decides where to resend.
        connection.setInstanceFollowRedirects(false)
        connection.setRequestMethod("POST")
        connection.setRequestProperty("User-Agent", "datatransport/3.1.9 android/")
        // This header must match the GZIPOutputStream wrapping the body below.
        connection.setRequestProperty("Content-Encoding", "gzip")
        connection.setRequestProperty("Content-Type", "application/json")
        connection.setRequestProperty("Accept-Encoding", "gzip")
        val apiKey = request.apiKey as String?
        if (apiKey != null) {
            connection.setRequestProperty("X-Goog-Api-Key", apiKey)
        }
        try {
            // The gzip stream is closed before getResponseCode, which writes the gzip trailer so
            // the server receives a complete body.
            connection.getOutputStream().use { outputStream ->
                GZIPOutputStream(outputStream).use { stream ->
                    backend.encoder.encode(request.body as LogRequest, BufferedWriter(OutputStreamWriter(stream)))
                }
            }
        } catch (e: ConnectException) {
            Logging.error("CctTransportBackend", "Couldn't open connection, returning with 500", e)
            return BackendResponse(500, null, 0L)
        } catch (e: UnknownHostException) {
            Logging.error("CctTransportBackend", "Couldn't open connection, returning with 500", e)
            return BackendResponse(500, null, 0L)
        } catch (e: EncodingException) {
            Logging.error("CctTransportBackend", "Couldn't encode request, returning with 400", e)
            return BackendResponse(400, null, 0L)
        } catch (e: IOException) {
            Logging.error("CctTransportBackend", "Couldn't encode request, returning with 400", e)
            return BackendResponse(400, null, 0L)
        }
        val responseCode = connection.getResponseCode()
        val statusTag = "TRuntime.".plus("CctTransportBackend")
        if (Log.isLoggable(statusTag, 4)) {
            Log.i(statusTag, String.format("Status Code: %d", responseCode))
        }
        Logging.debug("CctTransportBackend", "Content-Type: %s", connection.getHeaderField("Content-Type"))
        Logging.debug("CctTransportBackend", "Content-Encoding: %s", connection.getHeaderField("Content-Encoding"))
        // The redirect target is returned as a URL with nextRequestMillis 0.
        if (responseCode == 302 || responseCode == 301 || responseCode == 307) {
            val location = connection.getHeaderField("Location")
            return BackendResponse(responseCode, URL(location), 0L)
        }
        // Any other status, including other 2xx codes, returns without reading the body.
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

    override fun create(call: Call): EventListener {
        return Util.a(this.delegate as EventListener, call)
    }

    /**
     * Dispatches on kind. 6 reads dropped-event counts, 7 purges expired events, and 8 clears
     * dropped counts and stamps the upload time. Any other kind reschedules contexts that still
     * have events.
     */
    override fun execute(): Any? {
        when (this.kind) {
            6 -> {
                val store = delegate as EventStore
                val counts = HashMap<String, Any?>()
                val metrics = ClientMetrics()
                metrics.window = null
                metrics.entries = ArrayList()
                metrics.totals = null
                metrics.namespace = ""
                val database = store.database
                // The read runs in a transaction so the counts form one consistent snapshot.
                database.beginTransaction()
                val stats: LogSourceStats
                try {
                    stats = EventStore.withCursor(
                        database.rawQuery(
                            "SELECT log_source, reason, events_dropped_count FROM log_event_dropped",
                            arrayOf<String>()
                        ),
                        androidx.transition.a_2(store, counts, metrics, 4)
                    ) as LogSourceStats
                    database.setTransactionSuccessful()
                } finally {
                    database.endTransaction()
                }
                return stats
            }
            7 -> {
                val store = delegate as EventStore
                // With a clock of 10000 and a lifetime of 3000, the cutoff is 7000. Events with
                // timestamp_ms below 7000 are counted and then deleted.
                val cutoff: Long = store.clock.time - store.config.eventLifetimeMillis
                val database = store.database
                database.beginTransaction()
                val deleted: Int
                // Counting and deleting share one transaction and the same cutoff argument. This
                // keeps the recorded drops equal to the rows removed.
                try {
                    val args = arrayOf(cutoff.toString())
                    val cursor = database.rawQuery(
                        "SELECT COUNT(*), transport_name FROM events WHERE timestamp_ms < ? GROUP BY transport_name",
                        args
                    )
                    try {
                        while (cursor.moveToNext()) {
                            val count = cursor.getInt(0)
                            val transportName = cursor.getString(1)
                            // Each transport_name gets its own MESSAGE_TOO_OLD count.
                            store.recordDroppedEvents(count, EventDropReason.MESSAGE_TOO_OLD, transportName)
                        }
                    } finally {
                        cursor.close()
                    }
                    deleted = database.delete("events", "timestamp_ms < ?", args)
                    database.setTransactionSuccessful()
                } finally {
                    database.endTransaction()
                }
                // Returns the number of deleted rows, which is 0 when nothing has expired.
                return deleted
            }
            8 -> {
                val store = (delegate as StoreAction).eventStore as EventStore
                val database = store.database
                database.beginTransaction()
                // Clearing the counts and stamping last_metrics_upload_ms commit together or not
                // at all.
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
                val task = delegate as UploadTask
                val database = (task.eventStore as EventStore).database
                database.beginTransaction()
                val contexts: List<TransportContext>
                try {
                    // The join keeps only contexts with at least one event, and distinct removes
                    // duplicates.
                    contexts = EventStore.withCursor(
                        database.rawQuery(
                            "SELECT distinct t._id, t.backend_name, t.priority, t.extras FROM transport_contexts AS t, events AS e WHERE e.context_id = t._id",
                            arrayOf<String>()
                        ),
                        com.google.android.material.carousel.b_2(10)
                    ) as List<TransportContext>
                    database.setTransactionSuccessful()
                } finally {
                    database.endTransaction()
                }
                // Scheduling happens only after the transaction has ended.
                for (context in contexts) {
                    task.workScheduler.schedule(context, 1, false)
                }
                return null
            }
        }
    }

    override fun head(node: Node, depth: Int) {
        Element.d(this.delegate as StringBuilder, node, depth)
    }

    override fun onActivityResult(result: Any?) {
        when (this.kind) {
            12 -> {
                val grants = result as Map<String, Boolean>
                // Grant only when every requested permission was granted.
                if (grants.keys.all { grants[it]!! }) {
                    // all() is true on an empty map, so an empty result still grants every
                    // requested resource.
                    val request = this.delegate as PermissionRequest
                    request.grant(request.getResources())
                }
            }
            13 -> {
                result as Map<String, Boolean>
                val activity = this.delegate as WMainActivity
                // Runs regardless of which permissions were granted, and does nothing when
                // contentState is null.
                activity.contentState?.run()
            }
            else -> {
                result as ActivityResult
                val activity = this.delegate as WSettingActivity
                activity.lifecycleScope.launch(block = SettingsRefresh(activity))
            }
        }
    }

    override fun onApplyWindowInsets(view: View, windowInsetsCompat: WindowInsetsCompat): WindowInsetsCompat {
        return WebRootFragment.applyWindowInsets(this.delegate as WebRootFragment, view, windowInsetsCompat)
    }

    override fun onSuccess(result: Any?) {
        when (this.kind) {
            1 -> {
                (this.delegate as SuccessCallback).invoke(result)
            }
            else -> {
                (this.delegate as UpdateCheckFunction).invoke(result)
            }
        }
    }

    override fun perform(view: View, commandArguments: AccessibilityViewCommand.CommandArguments?): Boolean {
        return BottomSheetDragHandleView.a(this.delegate as BottomSheetDragHandleView, view, commandArguments)
    }

    override fun run(canvas: Canvas) {
        when (this.kind) {
            3 -> {
                MaskableFrameLayout.b(this.delegate as MaskableFrameLayout, canvas)
                return
            }
            else -> {
                NavigationView.a(this.delegate as NavigationView, canvas)
            }
        }
    }
}
