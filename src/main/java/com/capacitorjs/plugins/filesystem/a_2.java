/*
 * Holds one download request as a no-argument function. invoke passes the stored URL, call,
 * bridge, progress emitter, handler and callback to a static method of the stored
 * LegacyFilesystemImplementation and returns that method's result.
 */
package com.capacitorjs.plugins.filesystem;

import android.os.Handler;

import com.getcapacitor.Bridge;
import com.getcapacitor.PluginCall;
import com.getcapacitor.plugin.util.HttpRequestHandler;

import kotlin.jvm.functions.Function0;

/**
 * Captures every argument of one download so the work can run later through invoke(). The fields
 * are final, so each request needs its own instance.
 */
public final class a_2 implements Function0<Object> {
    public final LegacyFilesystemImplementation.FilesystemDownloadCallback callback;
    public final PluginCall call;
    public final Bridge bridge;
    public final LegacyFilesystemImplementation implementation;
    public final String url;
    public final HttpRequestHandler.ProgressEmitter progressEmitter;
    public final Handler handler;

    public a_2(LegacyFilesystemImplementation legacyFilesystemImplementation, String str, PluginCall pluginCall, Bridge bridge, HttpRequestHandler.ProgressEmitter progressEmitter, Handler handler, LegacyFilesystemImplementation.FilesystemDownloadCallback filesystemDownloadCallback) {
        this.implementation = legacyFilesystemImplementation;
        this.url = str;
        this.call = pluginCall;
        this.bridge = bridge;
        this.progressEmitter = progressEmitter;
        this.handler = handler;
        this.callback = filesystemDownloadCallback;
    }

    @Override
    public final Object invoke() {
        // The constructor only stores its arguments, so nothing happens until invoke runs. Each
        // call to invoke calls c again with the same stored values, in the same order the
        // constructor received them.
        return LegacyFilesystemImplementation.c(this.implementation, this.url, this.call, this.bridge, this.progressEmitter, this.handler, this.callback);
    }
}
