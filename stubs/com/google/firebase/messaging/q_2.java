// Stand-in for a minified lambda of transport's SQLiteEventStore: reads the drop counts into metrics.
package com.google.firebase.messaging;

import android.database.Cursor;

import java.util.HashMap;
import java.util.Map;

import metrics.ClientMetrics;

import persistence.EventStore;

public final class q_2 {
    private final HashMap<String, Map<Integer, Long>> counts;
    private final y_2 builder;

    // The store and kind say whose merged lambda this is; only the drop-count reader is used here.
    public q_2(EventStore store, HashMap counts, y_2 builder, int kind) {
        this.counts = counts;
        this.builder = builder;
    }

    /** Rows of (log_source, reason, events_dropped_count), summed per source and reason. */
    public Object apply(Cursor cursor) {
        while (cursor.moveToNext()) {
            counts.computeIfAbsent(cursor.getString(0), source -> new HashMap<>())
                    .merge(cursor.getInt(1), ClientMetrics.INITIAL_VALUE + cursor.getLong(2), Long::sum);
        }
        return new ClientMetrics(builder.b, counts);
    }
}
