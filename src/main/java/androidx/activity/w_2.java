/*
 * No-argument function that returns one of four values picked by its kind code: an x_2 that
 * reflects whether three private input-method fields exist, a new network-printer discovery id,
 * FilesystemPlugin.d(), or a random integer.
 */
package androidx.activity;

import android.view.inputmethod.InputMethodManager;

import business.softii.networkprinter.NetworkPrinterPlugin;

import com.capacitorjs.plugins.filesystem.FilesystemPlugin;

import kotlin.jvm.functions.Function0;
import kotlin.random.Random;

public final class w_2 implements Function0<Object> {
    public final int b;

    public w_2(int i) {
        this.b = i;
    }

    @Override // kotlin.jvm.functions.Function0
    public final Object invoke() {
        switch (this.b) {
            case 0:
                x_2 leakState;
                // Falls back to the shared instance when the private fields are missing
                try {
                    // Each getDeclaredField throws NoSuchFieldException when its field is absent,
                    // so a fresh x_2 is made only when all three are found.
                    InputMethodManager.class.getDeclaredField("mServedView").setAccessible(true);
                    InputMethodManager.class.getDeclaredField("mNextServedView").setAccessible(true);
                    InputMethodManager.class.getDeclaredField("mH").setAccessible(true);
                    leakState = new x_2();
                } catch (NoSuchFieldException e) {
                    leakState = x_2.b;
                }
                return leakState;
            case 1:
                return NetworkPrinterPlugin.newDiscoveryId();
            case 2:
                return FilesystemPlugin.d();
            default:
                // nextInt(2147418112) gives 0 to 2147418111; adding 65536 yields 65536 to
                // 2147483647, so the sum never leaves int range.
                return Integer.valueOf(Random.Default.nextInt(2147418112) + 65536);
        }
    }
}
