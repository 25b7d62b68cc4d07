// Stand-in for ComponentActivity's Api33Impl (minified): an activity's window OnBackInvokedDispatcher.
package androidx.activity;

import android.window.OnBackInvokedDispatcher;

public final class l_2 {
    public static OnBackInvokedDispatcher a(s_2 activity) {
        return activity.getOnBackInvokedDispatcher();
    }
}
