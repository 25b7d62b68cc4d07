// Stand-in for @capacitor/filesystem's FilesystemPlugin: only the members the bundled pieces call.
package com.capacitorjs.plugins.filesystem;

import com.getcapacitor.Plugin;

public class FilesystemPlugin extends Plugin {
    public static Object e(FilesystemPlugin plugin) {
        return plugin.getContext().getApplicationContext();
    }
}
