// Stand-in for a minified AndroidX helper: hands on to WindowCompat.setDecorFitsSystemWindows.
package a;

import android.view.Window;

import androidx.core.view.WindowCompat;

public final class a_2 {
    public static void I(Window window, boolean decorFitsSystemWindows) {
        WindowCompat.setDecorFitsSystemWindows(window, decorFitsSystemWindows);
    }
}
