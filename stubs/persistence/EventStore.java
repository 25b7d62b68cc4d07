// Stand-in for transport-runtime's SQLiteEventStore: stored events and dropped-event counts in one SQLite database.
package persistence;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.google.firebase.messaging.q_2;

import events.PersistedEvent;

import java.util.ArrayList;
import java.util.List;

import metrics.DropReason;

import util.QueryLimit;

public class EventStore extends SQLiteOpenHelper implements MetricsStore {
    public final Clock clock;
    public final Config config;

    /** A null name keeps the database in memory. */
    public EventStore(Context context, String name, Clock clock, Config config) {
        super(context, name, null, 1);
        this.clock = clock;
        this.config = config;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE events (transport_name TEXT NOT NULL, timestamp_ms INTEGER NOT NULL)");
        db.execSQL("CREATE TABLE log_event_dropped (log_source TEXT NOT NULL, reason INTEGER NOT NULL, events_dropped_count INTEGER NOT NULL)");
        db.execSQL("CREATE TABLE global_log_event_state (last_metrics_upload_ms INTEGER NOT NULL)");
        db.execSQL("INSERT INTO global_log_event_state VALUES (?)", new Object[] {clock.getTime()});
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // This stub has one schema version and throws on any upgrade, unlike the library's store,
        // which migrates older schemas.
        throw new IllegalStateException("Only schema version 1 exists");
    }

    public SQLiteDatabase getDatabase() {
        return getWritableDatabase();
    }

    /** Runs the function on the cursor, and closes the cursor. */
    public static Object withCursor(Cursor cursor, q_2 function) {
        try {
            return function.apply(cursor);
        } finally {
            cursor.close();
        }
    }

    public void recordDropped(int count, DropReason reason, String logSource) {
        // Each call inserts a new row, while the library adds to the existing count for the same
        // log source and reason.
        getDatabase().execSQL("INSERT INTO log_event_dropped VALUES (?, ?, ?)", new Object[] {logSource, reason.number, count});
    }

    /** The transports that have stored events, at most limit of them. */
    public List<PersistedEvent> loadEvents(QueryLimit limit) {
        List<PersistedEvent> events = new ArrayList<>();
        try (Cursor cursor = getDatabase().query(true, "events", new String[] {"transport_name"}, null, null, null, null, null, String.valueOf(limit.value))) {
            while (cursor.moveToNext()) {
                events.add(new PersistedEvent(cursor.getString(0)));
            }
        }
        return events;
    }

    public interface Clock {
        long getTime();
    }

    public static final class Config {
        public final long maxEventAge;

        public Config(long maxEventAge) {
            this.maxEventAge = maxEventAge;
        }
    }
}
