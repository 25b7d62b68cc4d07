// Stand-in for a minified AndroidX helper: turns off the navigation bar's contrast scrim (API 29+).
package androidx.core.view;

import android.view.Window;

public final class n1_2 {
    public static void r(Window window) {
        window.setNavigationBarContrastEnforced(false);
    }
}
