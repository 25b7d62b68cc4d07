// Stand-in for @capacitor/filesystem's LegacyFilesystemImplementation: downloads, answered on a handler.
package com.capacitorjs.plugins.filesystem;

import android.content.Context;
import android.os.Handler;

import androidx.activity.k_2;

import com.getcapacitor.Bridge;
import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;
import com.getcapacitor.plugin.util.HttpRequestHandler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import kotlin.Unit;

public class LegacyFilesystemImplementation {
    private final Context context;

    public LegacyFilesystemImplementation(Context context) {
        this.context = context;
    }

    public static void a(FilesystemDownloadCallback callback, Exception error) {
        callback.onError(error);
    }

    public static void b(FilesystemDownloadCallback callback, JSObject result) {
        callback.onSuccess(result);
    }

    /** The download's background body: url into the call's path under the files dir; the answer goes on handler. */
    public static Object c(LegacyFilesystemImplementation implementation, String url, PluginCall call, Bridge bridge, HttpRequestHandler.ProgressEmitter emitter, Handler handler, FilesystemDownloadCallback callback) {
        try {
            handler.post(new k_2(4, callback, implementation.download(url, call.getString("path"), emitter)));
        } catch (Exception error) {
            handler.post(new k_2(5, callback, error));
        }
        return Unit.INSTANCE;
    }

    private JSObject download(String url, String path, HttpRequestHandler.ProgressEmitter emitter) throws IOException {
        // The path always lands under the app's files directory, and the call's directory, method
        // and headers are ignored. In the plugin, the path resolves against the directory the call
        // names.
        File file = new File(context.getFilesDir(), path);
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            int total = 0;
            for (int read = in.read(buffer); read != -1; read = in.read(buffer)) {
                out.write(buffer, 0, read);
                total += read;
                if (emitter != null) {
                    emitter.emit(total, connection.getContentLength());
                }
            }
        } finally {
            connection.disconnect();
        }
        return new JSObject().put("path", file.getAbsolutePath());
    }

    public interface FilesystemDownloadCallback {
        void onSuccess(JSObject result);

        void onError(Exception error);
    }
}
