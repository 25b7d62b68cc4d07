// Stand-in for @capacitor/filesystem's FilesystemPlugin: only the members the bundled pieces call.
package com.capacitorjs.plugins.filesystem;

import com.getcapacitor.Plugin;

import kotlinx.coroutines.CoroutineScopeKt;
import kotlinx.coroutines.Dispatchers;

public class FilesystemPlugin extends Plugin {
    public static Object e(FilesystemPlugin plugin) {
        return plugin.getContext().getApplicationContext();
    }

    /** The plugin's coroutine scope, on the main thread. */
    public static Object d() {
        return CoroutineScopeKt.CoroutineScope(Dispatchers.getMain());
    }
}
