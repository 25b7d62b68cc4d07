// Stand-in for androidx.activity's OnBackPressedDispatcher (minified): hands on to a real one, registered with the window.
package androidx.activity;

import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;

public final class f0_2 {
    public final OnBackPressedDispatcher dispatcher;
    // The window's dispatcher (API 33+), and whether an enabled callback waits for back.
    public OnBackInvokedDispatcher e;
    public boolean g;
    private final OnBackInvokedCallback callback = new b0_2(0, new a0_2(this, 0));
    private boolean registered;

    public f0_2(OnBackPressedDispatcher dispatcher) {
        this.dispatcher = dispatcher;
    }

    /** Registers the back callback with the window while register holds, and takes it off otherwise. */
    public void d(boolean register) {
        if (e == null) {
            return;
        }
        if (register && !registered) {
            e.registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT, callback);
            registered = true;
        } else if (!register && registered) {
            e.unregisterOnBackInvokedCallback(callback);
            registered = false;
        }
    }

    public void c() {
        dispatcher.onBackPressed();
    }

    /** Reads again whether an enabled callback waits, and registers to match. */
    public void b() {
        g = dispatcher.hasEnabledCallbacks();
        d(g);
    }
}
