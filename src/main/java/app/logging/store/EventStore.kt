/*
 * Keeps transport events in a SQLite database opened through an SQLiteOpenHelper, along with their
 * contexts, metadata, drop counts and the last metrics upload time. Events belong to a
 * transport_contexts row, and metadata rows belong to an event; these links cascade on delete.
 * recordDrop adds to a per-source, per-reason counter. queryEvents first finds a context's row id
 * from its backend name, priority ordinal and Base64 extras, then reads that context's events in
 * id order.
 */
package app.logging.store

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.util.Base64
import com.google.android.datatransport.runtime.TransportContext
import com.google.android.datatransport.runtime.firebase.transport.LogEventDropped
import com.google.android.datatransport.runtime.time.Clock

/**
 * The on-device event store (SQLite): events with their metadata per transport context, the dropped-event
 * counts per log source and reason, and the time of the last metrics upload.
 */
class EventStore(context: Context, val clock: Clock, val config: Config) {
    class Config(val maxEvents: Int, val eventLifetimeMillis: Long)

    private val helper = object : SQLiteOpenHelper(context, "event_store.db", null, 1) {
        override fun onConfigure(db: SQLiteDatabase) {
            // Foreign keys must be enabled on every connection for the ON DELETE CASCADE clauses
            // to remove a context's events and their metadata.
            db.setForeignKeyConstraintsEnabled(true)
        }

        override fun onCreate(db: SQLiteDatabase) {
            db.execSQL("CREATE TABLE transport_contexts (_id INTEGER PRIMARY KEY, backend_name TEXT NOT NULL, priority INTEGER NOT NULL, extras TEXT)")
            db.execSQL(
                "CREATE TABLE events (_id INTEGER PRIMARY KEY, context_id INTEGER NOT NULL, transport_name TEXT NOT NULL, " +
                    "timestamp_ms INTEGER NOT NULL, payload BLOB, FOREIGN KEY (context_id) REFERENCES transport_contexts(_id) ON DELETE CASCADE)"
            )
            db.execSQL(
                "CREATE TABLE event_metadata (_id INTEGER PRIMARY KEY, event_id INTEGER NOT NULL, name TEXT NOT NULL, " +
                    "value TEXT NOT NULL, FOREIGN KEY (event_id) REFERENCES events(_id) ON DELETE CASCADE)"
            )
            db.execSQL(
                "CREATE TABLE log_event_dropped (log_source TEXT NOT NULL, reason INTEGER NOT NULL, " +
                    "events_dropped_count INTEGER NOT NULL, PRIMARY KEY (log_source, reason))"
            )
            db.execSQL("CREATE TABLE global_log_event_state (last_metrics_upload_ms INTEGER NOT NULL)")
            // The single state row starts with the clock's time when the database is created.
            db.execSQL("INSERT INTO global_log_event_state VALUES (?)", arrayOf(clock.time))
        }

        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
            onCreate(db)
        }
    }

    /**
     * Each access goes through the helper, which keeps its opened database and returns it again.
     */
    val database: SQLiteDatabase get() = helper.writableDatabase

    /** Adds count to the events dropped from logSource for reason. */
    fun recordDrop(count: Long, reason: LogEventDropped.Reason, logSource: String) {
        val args = arrayOf(logSource, reason.number.toString())
        // The row is updated when it already exists and inserted otherwise, so recording 3 and
        // then 2 drops for the same source and reason leaves a count of 5.
        val known = database.rawQuery("SELECT 1 FROM log_event_dropped WHERE log_source = ? AND reason = ?", args).use { it.moveToFirst() }
        if (known) {
            database.execSQL(
                "UPDATE log_event_dropped SET events_dropped_count = events_dropped_count + ? WHERE log_source = ? AND reason = ?",
                arrayOf(count, logSource, reason.number)
            )
        } else {
            val row = ContentValues()
            row.put("log_source", logSource)
            row.put("reason", reason.number)
            row.put("events_dropped_count", count)
            database.insert("log_event_dropped", null, row)
        }
    }

    /** At most limit events of the query's context, oldest first; none when the context is unknown. */
    fun queryEvents(database: SQLiteDatabase, query: TransportContext, limit: Int): MutableList<StoredEvent> {
        val events = ArrayList<StoredEvent>()
        // Extras are compared in their Base64 text form, without line breaks.
        val extras = query.extras?.let { Base64.encodeToString(it, Base64.NO_WRAP) }
        val contextId = database.rawQuery(
            "SELECT _id FROM transport_contexts WHERE backend_name = ? AND priority = ? AND " +
                if (extras == null) "extras IS NULL" else "extras = ?",
            listOfNotNull(query.backendName, query.priority.ordinal.toString(), extras).toTypedArray()
        ).use { if (it.moveToFirst()) it.getLong(0) else return events }
        database.query(
            "events", arrayOf("_id", "transport_name", "timestamp_ms", "payload"), "context_id = ?",
            arrayOf(contextId.toString()), null, null, "_id", limit.toString()
        ).use {
            while (it.moveToNext()) {
                // Events read here carry empty metadata.
                events.add(StoredEvent(it.getLong(0), query, StoredEvent.Payload(it.getString(1), it.getLong(2), it.getBlob(3), emptyMap())))
            }
        }
        return events
    }

    companion object {
        /**
         * The cursor is closed after read returns or throws.
         */
        fun <T> withCursor(cursor: Cursor, read: (Cursor) -> T): T = cursor.use(read)

        /** "(id,id,...)" of the given stored events. */
        fun idsClause(events: Iterable<*>): String = events.joinToString(",", "(", ")") { (it as StoredEvent).id.toString() }
    }
}
