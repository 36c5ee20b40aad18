/*
 * Robolectric tests of the event store and the tasks run on it. They cover purging old events into
 * drop counts, reading and then clearing those counts, rescheduling the contexts that still hold
 * events, deleting sent events by id, loading events by priority with their metadata, posting
 * gzipped JSON uploads, and sealing user info. Rows are written straight into the store's SQLite
 * tables through the helpers below, and results are read back with raw SQL. Time is the mutable
 * now field, which the store reads through its clock lambda.
 */
package kr.co.fenlera.base

import android.content.ContentValues
import android.provider.Settings
import android.util.Base64
import app.intro.CallbackTask
import app.intro.TransportBackendAdapter
import app.logging.store.EventStore
import app.logging.store.StoredEvent
import app.logging.upload.StoreAction
import app.storage.prefs.AppPreferences
import backend.BackendRequest
import com.google.android.datatransport.Priority
import com.google.android.datatransport.runtime.TransportContext
import com.google.android.datatransport.runtime.firebase.transport.LogEventDropped.Reason.INVALID_PAYLOD
import com.google.android.datatransport.runtime.firebase.transport.LogEventDropped.Reason.MESSAGE_TOO_OLD
import com.google.android.datatransport.runtime.scheduling.jobscheduling.WorkScheduler
import com.google.firebase.encoders.DataEncoder
import com.google.firebase.encoders.ObjectEncoder
import com.google.firebase.encoders.json.JsonDataEncoderBuilder
import com.sun.net.httpserver.HttpServer
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import payload.LogRequest
import request.HttpRequest
import stats.LogSourceStats
import upload.UploadTask
import java.io.IOException
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.URL
import java.util.zip.GZIPInputStream
import java.util.zip.GZIPOutputStream
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

@RunWith(RobolectricTestRunner::class)
class EventStoreTest {
    private var now = 10000L
    private val store = EventStore(RuntimeEnvironment.getApplication(), { now }, EventStore.Config(4, 3000))
    private val database get() = store.database

    /**
     * Stores every value as text and keeps null as null; returns the new row id.
     */
    private fun insert(table: String, vararg values: Pair<String, Any?>) =
        database.insert(table, null, ContentValues().apply { values.forEach { (column, value) -> put(column, value?.toString()) } })
    /**
     * Priority is stored by its enum ordinal; the row id comes back for use as context_id.
     */
    private fun context(backend: String, priority: Priority, extras: String? = null) =
        insert("transport_contexts", "backend_name" to backend, "priority" to priority.ordinal, "extras" to extras)
    private fun event(context: Long, name: String, timestamp: Long) =
        insert("events", "context_id" to context, "transport_name" to name, "timestamp_ms" to timestamp)
    /**
     * Joins each result row's columns with single spaces (a null shows as "null"), so assertions
     * compare plain strings such as "a 1 2".
     */
    private fun rows(sql: String) = database.rawQuery(sql, null).use { cursor ->
        List(cursor.count) { cursor.moveToNext(); (0 until cursor.columnCount).joinToString(" ") { cursor.getString(it) } }
    }

    @Test
    fun purgeCountsTooOldEventsPerTransportAndDeletesThem() {
        val defaultContext = context("cct", Priority.DEFAULT)
        for ((name, timestamp) in listOf("a" to 5000L, "a" to 6999L, "b" to 6000L, "a" to 7000L, "b" to 9000L)) event(defaultContext, name, timestamp)
        // With now at 10000, the three events before 7000 are purged and counted; 7000, exactly
        // 3000 ms old, is kept.
        assertEquals(3, TransportBackendAdapter(store, 7).execute())
        // Columns are source, reason code and count: "a" lost two events and "b" one.
        assertEquals(listOf("a 1 2", "b 1 1"), rows("SELECT * FROM log_event_dropped ORDER BY 1"))
        assertEquals(listOf("7000", "9000"), rows("SELECT timestamp_ms FROM events ORDER BY 1"))
        // A second run finds nothing past the cutoff and returns 0.
        assertEquals(0, TransportBackendAdapter(store, 7).execute())
    }

    @Test
    fun dropCountsAreReadThenClearedAndContextsWithEventsRescheduled() {
        store.recordDrop(2, INVALID_PAYLOD, "x")
        store.recordDrop(5, MESSAGE_TOO_OLD, "x")
        store.recordDrop(4, INVALID_PAYLOD, "y")
        val stats = TransportBackendAdapter(store, 6).execute() as LogSourceStats
        assertEquals(mapOf("x" to mapOf(INVALID_PAYLOD to 2L, MESSAGE_TOO_OLD to 5L), "y" to mapOf(INVALID_PAYLOD to 4L)), stats.counts)
        // The total of all recorded drops: 2 + 5 + 4 = 11.
        assertEquals(11L, stats.metrics.totals)
        // The clear records the clock at that moment, so now is moved off its start value to tell
        // the two apart.
        now = 12345
        TransportBackendAdapter(StoreAction(store), 8).execute()
        assertEquals(listOf<String>(), rows("SELECT * FROM log_event_dropped"))
        assertEquals(listOf("12345"), rows("SELECT * FROM global_log_event_state"))

        val highestContext = context("cct", Priority.HIGHEST, "ZXg=")
        // This DEFAULT context gets no events, so it must not be scheduled.
        context("cct", Priority.DEFAULT)
        val otherContext = context("other", Priority.VERY_LOW)
        for ((contextId, timestamp) in listOf(highestContext to 1L, highestContext to 2L, otherContext to 3L)) event(contextId, "t", timestamp)
        val scheduled = ArrayList<String>()
        TransportBackendAdapter(UploadTask(store, object : WorkScheduler {
            override fun schedule(transport: TransportContext, attempt: Int) = schedule(transport, attempt, false)
            override fun schedule(transport: TransportContext, attempt: Int, force: Boolean) {
                // Also records whether the store is still inside a database transaction when it
                // schedules.
                scheduled += "${transport.backendName} ${transport.priority} ${transport.extras?.decodeToString()} $attempt $force ${database.inTransaction()}"
            }
        }), 0).execute()
        // Only the contexts holding events are scheduled, each with attempt 1, no force, and
        // outside any transaction.
        assertEquals(listOf("cct HIGHEST ex 1 false false", "other VERY_LOW null 1 false false"), scheduled.sorted())
    }

    @Test
    fun callbackTaskDeletesByIdAndRecordsInvalidPayloads() {
        val defaultContext = context("cct", Priority.DEFAULT)
        val ids = (1..3).map { event(defaultContext, "t", it.toLong()) }
        val query = TransportContext.builder().setBackendName("cct").setPriority(Priority.DEFAULT).build()
        val payload = StoredEvent.Payload("t", 0, null, emptyMap())
        // Deleting the first and third ids leaves only the middle event.
        CallbackTask(1, StoreAction(store), listOf(ids[0], ids[2]).map { StoredEvent(it, query, payload) }).execute()
        assertEquals(listOf("${ids[1]}"), rows("SELECT _id FROM events"))
        database.beginTransaction()
        event(defaultContext, "t", 4)
        // An empty id list must leave the table alone; changes() below still reflects the insert.
        CallbackTask(1, StoreAction(store), listOf<StoredEvent>()).execute()
        assertEquals(listOf("1"), rows("SELECT changes()")) // no DELETE ran after the insert
        database.endTransaction()

        CallbackTask(2, StoreAction(store), hashMapOf("x" to 2, "y" to 4)).execute()
        // Each source's count is recorded under reason code 5.
        assertEquals(listOf("x 5 2", "y 5 4"), rows("SELECT * FROM log_event_dropped ORDER BY 1"))
    }

    @Test
    fun applyTakesQueryPriorityFirstThenOthersInEnumOrderWithMetadata() {
        val contexts = Priority.values().associateWith { context("cct", it) }
        // A HIGHEST event under another backend, which the cct query must not return.
        event(context("other", Priority.HIGHEST), "o", 1)
        for ((priority, count) in listOf(Priority.VERY_LOW to 2, Priority.HIGHEST to 2, Priority.DEFAULT to 3)) {
            repeat(count) { event(contexts[priority]!!, priority.name, 10L + it) }
        }
        // The lowest-id HIGHEST event is the first one inserted; it gets two metadata rows.
        val first = rows("SELECT _id FROM events WHERE transport_name = 'HIGHEST' ORDER BY 1")[0]
        for ((name, value) in listOf("a" to "1", "b" to "2")) insert("event_metadata", "event_id" to first, "name" to name, "value" to value)
        @Suppress("UNCHECKED_CAST")
        val got = CallbackTask(0, store, TransportContext.builder().setBackendName("cct").setPriority(Priority.HIGHEST).build()).apply(database) as List<StoredEvent>
        // Only four of the seven cct events come back. The two of the queried priority come first,
        // then DEFAULT, which comes before VERY_LOW in the enum, so the third DEFAULT and both
        // VERY_LOW are left out.
        assertEquals(listOf("HIGHEST", "HIGHEST", "DEFAULT", "DEFAULT"), got.map { it.payload.transportName })
        // Metadata is joined by event id: the first event gets both pairs, the second none.
        assertEquals(listOf(mapOf("a" to "1", "b" to "2"), mapOf()), got.take(2).map { it.payload.metadata })
    }

    @Test
    fun sendPostsGzipJsonAndMapsResponses() {
        val seen = ArrayList<String>()
        // Port 0 lets the system pick a free port, which is read back through server.address.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { exchange ->
            val headers = exchange.requestHeaders
            // Request bodies are read as gzip, so every upload is expected to arrive compressed.
            val body = GZIPInputStream(exchange.requestBody).reader().readText()
            seen += listOf(exchange.requestMethod, headers.getFirst("Content-Encoding"), headers.getFirst("Content-Type"), headers.getFirst("X-Goog-Api-Key"), body).joinToString(" ")
            // The path names the status to answer; for example, /404 answers 404.
            val code = exchange.requestURI.path.drop(1).toInt()
            // Location is sent on every answer; the assertions show that only the 302 exposes it
            // as redirectUrl.
            exchange.responseHeaders.add("Location", "http://127.0.0.1/moved")
            if (code != 200) exchange.sendResponseHeaders(code, -1) else {
                val gzip = headers.getFirst("Accept-Encoding") == "gzip"
                if (gzip) exchange.responseHeaders.add("Content-Encoding", "gzip")
                exchange.sendResponseHeaders(200, 0)
                val out = if (gzip) GZIPOutputStream(exchange.responseBody) else exchange.responseBody
                // The wait echoes the body's length, so the asserted nextRequestMillis proves the
                // whole body arrived; a query string leaves the response body empty.
                out.writer().use { if (exchange.requestURI.query == null) it.write("{\"nextRequestWaitMillis\":${body.length}}") }
            }
            exchange.close()
        }
        server.start()
        val json = JsonDataEncoderBuilder()
            .registerEncoder(LogRequest::class.java, ObjectEncoder<LogRequest> { logRequest, output -> output.add("events", logRequest.events) })
            .registerEncoder(StoredEvent.Payload::class.java, ObjectEncoder<StoredEvent.Payload> { payload, output -> output.add("name", payload.transportName).add("ms", payload.timestampMs) })
            .build()
        val request = LogRequest(listOf(StoredEvent.Payload("t", 7, null, emptyMap())))
        fun send(path: String, key: String? = null, encoder: DataEncoder = json, port: Int = server.address.port) =
            TransportBackendAdapter(BackendRequest(5000, encoder), 0).send(HttpRequest(URL("http://127.0.0.1:$port/$path"), request, key))

        val ok = send("200", "k")
        val sent = "{\"events\":[{\"name\":\"t\",\"ms\":7}]}"
        // 200, no redirect, and a wait equal to the JSON's length.
        assertEquals("200 null ${sent.length}", "${ok.code} ${ok.redirectUrl} ${ok.nextRequestMillis}")
        assertEquals("POST gzip application/json k $sent", seen[0])
        assertEquals("302 http://127.0.0.1/moved", send("302").let { "${it.code} ${it.redirectUrl}" })
        val other = send("404")
        assertEquals("404 null 0", "${other.code} ${other.redirectUrl} ${other.nextRequestMillis}")
        // Without a key the header is absent and is logged as null.
        assertEquals("POST gzip application/json null $sent", seen.last())
        // A port just released by a closed socket has no listener; the failed connection is mapped
        // to 500.
        assertEquals(500, send("200", port = ServerSocket(0).use { it.localPort }).code)
        // An encoder with no LogRequest encoder fails, which is mapped to 400 before any request
        // is made.
        assertEquals(400, send("200", encoder = JsonDataEncoderBuilder().build()).code)
        assertThrows(IOException::class.java) { send("200?empty") }
        // Four requests reached the server: 200, 302, 404 and the empty one; the refused
        // connection and the failed encoding never did.
        assertEquals(4, seen.size)
        server.stop(0)
    }

    @Test
    fun userInfoIsSealedWithRandomIvAndDeviceUuidKept() {
        val app = RuntimeEnvironment.getApplication()
        val prefs = AppPreferences(app)
        // Two saves of the same info must differ, because each uses a fresh random IV.
        val stored = List(2) { prefs.saveUserInfo(JSONObject().put("userId", "kim")); prefs.prefs.getString("kUserInfoV2", null)!! }
        assertNotEquals(stored[0], stored[1])
        // The stored form is Base64 of a 12-byte IV followed by the GCM ciphertext and its 128-bit
        // tag.
        val data = Base64.decode(stored[1], Base64.DEFAULT)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec("AES_KEY_16_BYTES".toByteArray(), "AES"), GCMParameterSpec(128, data, 0, 12))
        assertEquals("{\"userId\":\"kim\"}", cipher.doFinal(data, 12, data.size - 12).decodeToString())
        assertEquals("kim", prefs.getUserInfo()!!.getString("userId"))
        prefs.editor.putString("kUserInfoV2", Base64.encodeToString(ByteArray(40), Base64.DEFAULT)).commit()
        // A blob that does not decrypt makes getUserInfo answer null instead of throwing.
        assertNull(prefs.getUserInfo())

        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "9774d56d682e549c")
        val uuid = prefs.getDeviceUuid()
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "another-device")
        // Once made, the device UUID is kept; a later change of ANDROID_ID does not alter it.
        assertEquals(uuid, AppPreferences(app).getDeviceUuid())
        prefs.editor.remove("kuuid").commit()
        // Removing the stored kuuid leads to a new UUID.
        assertNotEquals(uuid, prefs.getDeviceUuid())
    }
}
