/*
 * send posts a request body as gzip-compressed JSON over HTTP and turns the reply into a d_2.
 * execute runs one of four jobs against an event store, three of them inside a database
 * transaction. onComplete chooses a task-completion action by index. The other methods pass their
 * input to one fixed handler or build content that an input method has committed.
 */
package com.capacitorjs.plugins.geolocation;

import android.content.ClipData;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.core.view.ContentInfoCompat;
import androidx.core.view.inputmethod.InputConnectionCompat;
import androidx.core.view.t0_2;

import com.capacitorjs.plugins.splashscreen.SplashScreen;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.crypto.tink.shaded.protobuf.d_2;
import com.google.firebase.components.ComponentContainer;
import com.google.firebase.components.ComponentFactory;
import com.google.firebase.encoders.EncodingException;
import com.google.firebase.messaging.i0_2;
import com.google.firebase.messaging.k0_2;
import com.google.firebase.messaging.q_2;
import com.google.firebase.messaging.y_2;

import compat.ContentHolder;

import conditions.Condition;

import content.ContentData;

import events.PersistedEvent;

import guard.GuardedWork;

import input.InputContentInfo;

import io.capawesome.capacitorjs.plugins.firebase.messaging.FirebaseMessaging;
import io.capawesome.capacitorjs.plugins.firebase.messaging.GetTokenResultCallback;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.ScheduledFuture;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import json.EncoderConfig;
import json.StreamEncoder;

import metrics.ClientMetrics;
import metrics.DropReason;

import payload.RequestPayload;
import payload.ResponseParser;

import persistence.EventStore;

import transport.HttpRequest;
import transport.TransportBackend;

import upload.Uploader;

import util.Logging;
import util.QueryLimit;

import widget.InputView;

/**
 * One class implements several callback interfaces. The runtime type of target must suit whichever
 * method is called, because each method casts target without checking.
 */
public final class b_2 implements ActivityResultCallback, ComponentFactory, OnCompleteListener, Condition, GuardedWork {
    /**
     * Only execute (cases 6, 7, 8 and the default) and onComplete (cases 2, 3, 4 and the default)
     * read this index. The other methods ignore it.
     */
    public final int caseIndex;
    public final Object target;

    public b_2(int i, Object obj) {
        this.caseIndex = i;
        this.target = obj;
    }

    /**
     * Maps each outcome to a d_2. A failed connection or host lookup gives 500, and a failure
     * while encoding or writing gives 400. A 301, 302 or 307 gives the status with the Location
     * URL. A 200 gives the status with the parsed reply value, and any other status comes back
     * with no URL and 0.
     */
    public d_2 send(HttpRequest request) throws IOException {
        TransportBackend backend = (TransportBackend) this.target;
        URL url = request.url;
        String tag = Logging.tagFor("CctTransportBackend");
        if (Log.isLoggable(tag, Log.INFO)) {
            Log.i(tag, String.format("Making request to: %s", url));
        }
        HttpURLConnection httpURLConnection = (HttpURLConnection) url.openConnection();
        // The connect timeout is fixed at 30,000 ms, that is 30 seconds, while the read timeout
        // comes from the backend.
        httpURLConnection.setConnectTimeout(30000);
        httpURLConnection.setReadTimeout(backend.readTimeout);
        httpURLConnection.setDoOutput(true);
        // Redirects are not followed, so the redirect branch below can return the Location URL to
        // the caller.
        httpURLConnection.setInstanceFollowRedirects(false);
        httpURLConnection.setRequestMethod("POST");
        httpURLConnection.setRequestProperty("User-Agent", "datatransport/3.1.9 android/");
        // This header must match the GZIPOutputStream that the body is written through below.
        httpURLConnection.setRequestProperty("Content-Encoding", "gzip");
        httpURLConnection.setRequestProperty("Content-Type", "application/json");
        httpURLConnection.setRequestProperty("Accept-Encoding", "gzip");
        String apiKey = request.apiKey;
        // The API key header is sent only when the request carries a key.
        if (apiKey != null) {
            httpURLConnection.setRequestProperty("X-Goog-Api-Key", apiKey);
        }
        // Closing the GZIPOutputStream at the end of this block writes the gzip trailer, so the
        // body is complete before the response code is read.
        try (OutputStream outputStream = httpURLConnection.getOutputStream();
                GZIPOutputStream gZIPOutputStream = new GZIPOutputStream(outputStream)) {
            ContentHolder holder = backend.encoderHolder;
            RequestPayload payload = request.body;
            BufferedWriter bufferedWriter = new BufferedWriter(new OutputStreamWriter(gZIPOutputStream));
            EncoderConfig config = (EncoderConfig) holder.content;
            StreamEncoder encoder = new StreamEncoder(bufferedWriter, config.objectEncoders, config.valueEncoders, config.fallbackEncoder, config.ignoreNulls);
            encoder.add(payload);
            encoder.finish();
            // The BufferedWriter is never closed, so this flush is what moves its buffered
            // characters into the gzip stream before that stream closes.
            encoder.out.flush();
        } catch (ConnectException | UnknownHostException e) {
            Logging.logFailure("CctTransportBackend", "Couldn't open connection, returning with 500", e);
            return new d_2(500, null, 0L);
        } catch (EncodingException | IOException e2) {
            Logging.logFailure("CctTransportBackend", "Couldn't encode request, returning with 400", e2);
            return new d_2(400, null, 0L);
        }
        // An IOException thrown while reading the status is not caught here, so it reaches the
        // caller.
        int responseCode = httpURLConnection.getResponseCode();
        String statusTag = Logging.tagFor("CctTransportBackend");
        if (Log.isLoggable(statusTag, Log.INFO)) {
            Log.i(statusTag, String.format("Status Code: %d", Integer.valueOf(responseCode)));
        }
        Logging.logFormatted("CctTransportBackend", "Content-Type: %s", httpURLConnection.getHeaderField("Content-Type"));
        Logging.logFormatted("CctTransportBackend", "Content-Encoding: %s", httpURLConnection.getHeaderField("Content-Encoding"));
        // Redirect codes skip body parsing, and any other code except 200 returns only its status.
        if (responseCode != 302 && responseCode != 301 && responseCode != 307) {
            if (responseCode != 200) {
                return new d_2(responseCode, null, 0L);
            }
            InputStream inputStream = httpURLConnection.getInputStream();
            d_2 response;
            try {
                // The reply is decompressed only when the server declares gzip. For example, a 200
                // with no Content-Encoding is parsed directly from the raw stream.
                InputStream gZIPInputStream = "gzip".equals(httpURLConnection.getHeaderField("Content-Encoding")) ? new GZIPInputStream(inputStream) : inputStream;
                try {
                    // Only the value of the parsed reply is kept, and the URL slot stays null.
                    response = new d_2(responseCode, null, ResponseParser.parse(new BufferedReader(new InputStreamReader(gZIPInputStream))).value);
                } catch (Throwable th) {
                    if (gZIPInputStream != null) {
                        try {
                            gZIPInputStream.close();
                        } catch (Throwable th2) {
                            th.addSuppressed(th2);
                        }
                    }
                    throw th;
                }
                if (gZIPInputStream != null) {
                    gZIPInputStream.close();
                }
            } catch (Throwable th3) {
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (Throwable th4) {
                        th3.addSuppressed(th4);
                    }
                }
                throw th3;
            }
            if (inputStream != null) {
                inputStream.close();
            }
            return response;
        } else {
            // For a redirect, the Location header becomes the result's URL, and the value is 0.
            String headerField = httpURLConnection.getHeaderField("Location");
            return new d_2(responseCode, new URL(headerField), 0L);
        }
    }

    @Override
    public Object execute() {
        Object obj = this.target;
        switch (this.caseIndex) {
            case 6: {
                EventStore store = (EventStore) obj;
                // Case 6 builds a fresh y_2 and an empty map. It passes the cursor over the
                // dropped-event rows to EventStore.withCursor, together with a q_2 built from the
                // store, the map, the y_2 and index 4, and casts what comes back to ClientMetrics.
                y_2 collector = new y_2();
                collector.c = null;
                collector.d = new ArrayList<>();
                collector.e = null;
                collector.b = "";
                HashMap hashMap = new HashMap();
                SQLiteDatabase db = store.getDatabase();
                db.beginTransaction();
                try {
                    ClientMetrics metrics = (ClientMetrics) EventStore.withCursor(db.rawQuery("SELECT log_source, reason, events_dropped_count FROM log_event_dropped", new String[0]), new q_2(store, hashMap, collector, 4));
                    // The transaction is marked successful only after the metrics are built, so a
                    // failure while reading leaves it uncommitted.
                    db.setTransactionSuccessful();
                    return metrics;
                } finally {
                    db.endTransaction();
                }
            }
            case 7: {
                EventStore store = (EventStore) obj;
                // Case 7 removes events older than the configured maximum age. For example, with
                // the clock at 10,000 and maxEventAge at 3,000, the cutoff is 7,000, and only rows
                // with timestamp_ms below 7,000 are removed.
                long cutoff = store.clock.getTime() - store.config.maxEventAge;
                SQLiteDatabase db = store.getDatabase();
                db.beginTransaction();
                try {
                    String[] cutoffArgs = {String.valueOf(cutoff)};
                    // Counts per transport are read before the delete so that each group can be
                    // recorded as dropped for being too old. The same argument array is reused for
                    // the delete, so both steps select the same rows.
                    Cursor counts = db.rawQuery("SELECT COUNT(*), transport_name FROM events WHERE timestamp_ms < ? GROUP BY transport_name", cutoffArgs);
                    try {
                        while (counts.moveToNext()) {
                            store.recordDropped(counts.getInt(0), DropReason.MESSAGE_TOO_OLD, counts.getString(1));
                        }
                    } finally {
                        // The cursor is closed before the delete runs, even if recording fails.
                        counts.close();
                    }
                    int deleted = db.delete("events", "timestamp_ms < ?", cutoffArgs);
                    db.setTransactionSuccessful();
                    // Returns the number of rows that the delete removed.
                    return Integer.valueOf(deleted);
                } finally {
                    db.endTransaction();
                }
            }
            case 8: {
                // Case 8 clears every dropped-event counter and records the current clock time as
                // the last metrics upload. Both happen in one transaction, so neither can happen
                // without the other.
                EventStore store = (EventStore) ((Uploader) obj).metricsStore;
                SQLiteDatabase db = store.getDatabase();
                db.beginTransaction();
                try {
                    db.compileStatement("DELETE FROM log_event_dropped").execute();
                    db.compileStatement("UPDATE global_log_event_state SET last_metrics_upload_ms=" + store.clock.getTime()).execute();
                    db.setTransactionSuccessful();
                    return null;
                } finally {
                    db.endTransaction();
                }
            }
            default: {
                // Any other index expects target to be a y_2. Its c field holds the store, and
                // each event loaded with a QueryLimit of 20 is passed to the object in its d field
                // with arguments 1 and false. This case opens no transaction.
                y_2 holder = (y_2) obj;
                EventStore store = (EventStore) holder.c;
                Iterator<PersistedEvent> it = store.loadEvents(new QueryLimit(20)).iterator();
                while (it.hasNext()) {
                    ((androidx.biometric.e_2) holder.d).N(it.next(), 1, false);
                }
                return null;
            }
        }
    }

    @Override
    public void onActivityResult(Object result) {
        // Target must be the GeolocationPlugin, because every activity result is passed to its
        // static method e.
        GeolocationPlugin.e((GeolocationPlugin) this.target, (ActivityResult) result);
    }

    @Override
    public Object create(ComponentContainer container) {
        // Ignores its argument and always returns the stored target.
        return this.target;
    }

    @Override
    public void onComplete(Task task) {
        Object obj = this.target;
        switch (this.caseIndex) {
            case 2:
                i0_2.b((Intent) obj);
                return;
            case 3:
                ((k0_2) obj).b.c(null);
                return;
            case 4:
                ((ScheduledFuture) obj).cancel(false);
                return;
            default:
                FirebaseMessaging.a((GetTokenResultCallback) obj, task);
                return;
        }
    }

    @Override
    public boolean shouldKeep() {
        // The result comes entirely from SplashScreen.i, so target must be a SplashScreen.
        return SplashScreen.i((SplashScreen) this.target);
    }

    /**
     * Returns false when the permission request fails. Otherwise it returns true only when t0_2.i
     * on the stored view returns null for the built content.
     */
    public boolean commitContent(InputContentInfo info, int flags, Bundle bundle) {
        InputView view = (InputView) this.target;
        int sdk = Build.VERSION.SDK_INT;
        // The grant flag asks for read permission on the content before it is passed on
        if (sdk >= Build.VERSION_CODES.N_MR1 && (flags & InputConnectionCompat.INPUT_CONTENT_GRANT_READ_URI_PERMISSION) != 0) {
            try {
                ((ContentData) info.impl).requestPermission();
            } catch (Exception e) {
                Log.w("InputConnectionCompat", "Can't insert content from IME; requestPermission() failed", e);
                return false;
            }
            // On this path the unwrapped content info also travels in the extras.
            Parcelable parcelable = (Parcelable) ((ContentData) info.impl).unwrap();
            // The caller's bundle is copied rather than changed, and a null bundle is replaced by
            // a new one, before the content info is added.
            if (bundle == null) {
                bundle = new Bundle();
            } else {
                bundle = new Bundle(bundle);
            }
            bundle.putParcelable("androidx.core.view.extra.INPUT_CONTENT_INFO", parcelable);
        }
        ContentData contentData = (ContentData) info.impl;
        // The clip holds a single item, the content URI, under the content's description.
        ClipData data = new ClipData(contentData.getDescription(), new ClipData.Item(contentData.getContentUri()));
        androidx.core.view.d_2 builder;
        // API 31 and later use ContentHolder, and older versions fill the legacy builder's fields
        // directly. Both get the same clip and the input-method source.
        if (sdk >= Build.VERSION_CODES.S) {
            builder = new ContentHolder(data, ContentInfoCompat.SOURCE_INPUT_METHOD);
        } else {
            androidx.core.view.e_2 legacyBuilder = new androidx.core.view.e_2();
            builder = legacyBuilder;
            legacyBuilder.c = data;
            legacyBuilder.d = ContentInfoCompat.SOURCE_INPUT_METHOD;
        }
        // The extras stay null when no grant was requested and the caller passed null.
        builder.k(contentData.getLinkUri());
        builder.setExtras(bundle);
        return t0_2.i(view, builder.build()) == null;
    }
}
