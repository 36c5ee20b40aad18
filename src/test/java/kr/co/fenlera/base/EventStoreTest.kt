package kr.co.fenlera.base

import android.content.ContentValues
import android.provider.Settings
import android.util.Base64
import app.intro.CallbackTask
import app.intro.TransportBackendAdapter
import app.logging.metrics.EventDropReason.INVALID_PAYLOD
import app.logging.metrics.EventDropReason.MESSAGE_TOO_OLD
import app.logging.priority.Priority
import app.logging.runtime.EventQuery
import app.logging.store.EventStore
import app.logging.store.StoredEvent
import app.logging.upload.StoreAction
import app.storage.prefs.AppPreferences
import backend.BackendRequest
import com.google.firebase.encoders.DataEncoder
import com.google.firebase.encoders.ObjectEncoder
import com.google.firebase.encoders.json.JsonDataEncoderBuilder
import com.sun.net.httpserver.HttpServer
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import payload.LogRequest
import request.HttpRequest
import stats.LogSourceStats
import upload.UploadTask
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
    private val store = EventStore(RuntimeEnvironment.getApplication(), object : EventStore.Clock {
        override val time get() = now
    }, EventStore.Config(4, 3000))
    private val db get() = store.database

    private fun insert(table: String, vararg values: Pair<String, Any?>) =
        db.insert(table, null, ContentValues().apply { values.forEach { (k, v) -> put(k, v?.toString()) } })
    private fun context(backend: String, p: Priority, extras: String? = null) =
        insert("transport_contexts", "backend_name" to backend, "priority" to p.ordinal, "extras" to extras)
    private fun event(context: Long, name: String, ms: Long) =
        insert("events", "context_id" to context, "transport_name" to name, "timestamp_ms" to ms)
    private fun rows(sql: String) = db.rawQuery(sql, null).use { c ->
        List(c.count) { c.moveToNext(); (0 until c.columnCount).joinToString(" ") { c.getString(it) } }
    }

    @Test
    fun purgeCountsTooOldEventsPerTransportAndDeletesThem() {
        val c = context("cct", Priority.DEFAULT)
        for ((name, ms) in listOf("a" to 5000L, "a" to 6999L, "b" to 6000L, "a" to 7000L, "b" to 9000L)) event(c, name, ms)
        assertEquals(3, TransportBackendAdapter(store, 7).execute())
        assertEquals(listOf("a 1 2", "b 1 1"), rows("SELECT * FROM log_event_dropped ORDER BY 1"))
        assertEquals(listOf("7000", "9000"), rows("SELECT timestamp_ms FROM events ORDER BY 1"))
        assertEquals(0, TransportBackendAdapter(store, 7).execute())
    }

    @Test
    fun dropCountsAreReadThenClearedAndContextsWithEventsRescheduled() {
        store.recordDrop(2, INVALID_PAYLOD, "x")
        store.recordDrop(5, MESSAGE_TOO_OLD, "x")
        store.recordDrop(4, INVALID_PAYLOD, "y")
        val stats = TransportBackendAdapter(store, 6).execute() as LogSourceStats
        assertEquals(mapOf("x" to mapOf(INVALID_PAYLOD to 2L, MESSAGE_TOO_OLD to 5L), "y" to mapOf(INVALID_PAYLOD to 4L)), stats.counts)
        assertEquals(11L, stats.metrics.totals)
        now = 12345
        TransportBackendAdapter(StoreAction(store), 8).execute()
        assertEquals(listOf<String>(), rows("SELECT * FROM log_event_dropped"))
        assertEquals(listOf("12345"), rows("SELECT * FROM global_log_event_state"))

        val a = context("cct", Priority.HIGHEST, "ZXg=")
        context("cct", Priority.DEFAULT)
        val c = context("other", Priority.VERY_LOW)
        for ((ctx, ms) in listOf(a to 1L, a to 2L, c to 3L)) event(ctx, "t", ms)
        val scheduled = ArrayList<String>()
        TransportBackendAdapter(UploadTask(store) { ctx, attempt, force ->
            scheduled += "${ctx.backendName} ${ctx.priority} ${ctx.extras?.decodeToString()} $attempt $force ${db.inTransaction()}"
        }, 0).execute()
        assertEquals(listOf("cct HIGHEST ex 1 false false", "other VERY_LOW null 1 false false"), scheduled.sorted())
    }

    @Test
    fun callbackTaskDeletesByIdAndRecordsInvalidPayloads() {
        val c = context("cct", Priority.DEFAULT)
        val ids = (1..3).map { event(c, "t", it.toLong()) }
        val q = EventQuery("cct", null, Priority.DEFAULT)
        val p = StoredEvent.Payload("t", 0, null, emptyMap())
        CallbackTask(1, StoreAction(store), listOf(ids[0], ids[2]).map { StoredEvent(it, q, p) }).execute()
        assertEquals(listOf("${ids[1]}"), rows("SELECT _id FROM events"))
        db.beginTransaction()
        event(c, "t", 4)
        CallbackTask(1, StoreAction(store), listOf<StoredEvent>()).execute()
        assertEquals(listOf("1"), rows("SELECT changes()")) // no DELETE ran after the insert
        db.endTransaction()

        CallbackTask(2, StoreAction(store), hashMapOf("x" to 2, "y" to 4)).execute()
        assertEquals(listOf("x 5 2", "y 5 4"), rows("SELECT * FROM log_event_dropped ORDER BY 1"))
    }

    @Test
    fun applyTakesQueryPriorityFirstThenOthersInEnumOrderWithMetadata() {
        val ctx = Priority.values().associateWith { context("cct", it) }
        event(context("other", Priority.HIGHEST), "o", 1)
        for ((pr, n) in listOf(Priority.VERY_LOW to 2, Priority.HIGHEST to 2, Priority.DEFAULT to 3)) repeat(n) { event(ctx[pr]!!, pr.name, 10L + it) }
        val first = rows("SELECT _id FROM events WHERE transport_name = 'HIGHEST' ORDER BY 1")[0]
        for ((k, v) in listOf("a" to "1", "b" to "2")) insert("event_metadata", "event_id" to first, "name" to k, "value" to v)
        @Suppress("UNCHECKED_CAST")
        val got = CallbackTask(0, store, EventQuery("cct", null, Priority.HIGHEST)).apply(db) as List<StoredEvent>
        assertEquals(listOf("HIGHEST", "HIGHEST", "DEFAULT", "DEFAULT"), got.map { it.payload.transportName })
        assertEquals(listOf(mapOf("a" to "1", "b" to "2"), mapOf()), got.take(2).map { it.payload.metadata })
    }

    @Test
    fun sendPostsGzipJsonAndMapsResponses() {
        val seen = ArrayList<String>()
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { ex ->
            val h = ex.requestHeaders
            val body = GZIPInputStream(ex.requestBody).reader().readText()
            seen += listOf(ex.requestMethod, h.getFirst("Content-Encoding"), h.getFirst("Content-Type"), h.getFirst("X-Goog-Api-Key"), body).joinToString(" ")
            val code = ex.requestURI.path.drop(1).toInt()
            ex.responseHeaders.add("Location", "http://127.0.0.1/moved")
            if (code != 200) ex.sendResponseHeaders(code, -1) else {
                val gzip = h.getFirst("Accept-Encoding") == "gzip"
                if (gzip) ex.responseHeaders.add("Content-Encoding", "gzip")
                ex.sendResponseHeaders(200, 0)
                val out = if (gzip) GZIPOutputStream(ex.responseBody) else ex.responseBody
                out.writer().use { it.write("{\"nextRequestWaitMillis\":${body.length}}") }
            }
            ex.close()
        }
        server.start()
        val json = JsonDataEncoderBuilder()
            .registerEncoder(LogRequest::class.java, ObjectEncoder<LogRequest> { r, c -> c.add("events", r.events) })
            .registerEncoder(StoredEvent.Payload::class.java, ObjectEncoder<StoredEvent.Payload> { e, c -> c.add("name", e.transportName).add("ms", e.timestampMs) })
            .build()
        val request = LogRequest(listOf(StoredEvent.Payload("t", 7, null, emptyMap())))
        fun send(path: String, key: String? = null, encoder: DataEncoder = json, port: Int = server.address.port) =
            TransportBackendAdapter(BackendRequest(5000, encoder), 0).send(HttpRequest(URL("http://127.0.0.1:$port/$path"), request, key))

        val ok = send("200", "k")
        val sent = "{\"events\":[{\"name\":\"t\",\"ms\":7}]}"
        assertEquals("200 null ${sent.length}", "${ok.code} ${ok.redirectUrl} ${ok.nextRequestMillis}")
        assertEquals("POST gzip application/json k $sent", seen[0])
        for (code in listOf(301, 302, 307)) assertEquals("$code http://127.0.0.1/moved", send("$code").let { "${it.code} ${it.redirectUrl}" })
        val other = send("404")
        assertEquals("404 null 0", "${other.code} ${other.redirectUrl} ${other.nextRequestMillis}")
        assertEquals("POST gzip application/json null $sent", seen.last())
        assertEquals(500, send("200", port = ServerSocket(0).use { it.localPort }).code)
        assertEquals(400, send("200", encoder = JsonDataEncoderBuilder().build()).code)
        assertEquals(5, seen.size)
        server.stop(0)
    }

    @Test
    fun userInfoIsSealedWithRandomIvAndDeviceUuidKept() {
        val app = RuntimeEnvironment.getApplication()
        val prefs = AppPreferences(app)
        val stored = List(2) { prefs.saveUserInfo(JSONObject().put("userId", "kim")); prefs.prefs.getString("kUserInfoV2", null)!! }
        assertNotEquals(stored[0], stored[1])
        val data = Base64.decode(stored[1], Base64.DEFAULT)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec("AES_KEY_16_BYTES".toByteArray(), "AES"), GCMParameterSpec(128, data, 0, 12))
        assertEquals("{\"userId\":\"kim\"}", cipher.doFinal(data, 12, data.size - 12).decodeToString())
        assertEquals("kim", prefs.getUserInfo()!!.getString("userId"))
        prefs.editor.putString("kUserInfoV2", Base64.encodeToString(ByteArray(40), Base64.DEFAULT)).commit()
        assertNull(prefs.getUserInfo())

        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "9774d56d682e549c")
        val uuid = prefs.getDeviceUuid()
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "another-device")
        assertEquals(uuid, AppPreferences(app).getDeviceUuid())
        prefs.editor.remove("kuuid").commit()
        assertNotEquals(uuid, prefs.getDeviceUuid())
    }
}
