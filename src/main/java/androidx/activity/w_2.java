package androidx.activity;

import android.view.inputmethod.InputMethodManager;

import business.softii.networkprinter.NetworkPrinterPlugin;

import com.capacitorjs.plugins.filesystem.FilesystemPlugin;

import functions.ValueSupplier;

import random.RandomProvider;
import random.RandomSource;

public final class w_2 implements ValueSupplier {
    public final int b;

    public w_2(int i) {
        this.b = i;
    }

    @Override // functions.ValueSupplier
    public final Object invoke() {
        int i = this.b;
        switch (i) {
            case 0:
                Object cleanerState = ImmLeaksCleaner.Companion;
                x_2 leakState;
                // Falls back to the shared instance when the private fields are missing
                try {
                    // All three fields must resolve; the accessible Field objects are discarded,
                    // so this only probes for them.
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
                RandomProvider defaultSource = RandomSource.DEFAULT;
                // nextInt(2147418112) gives 0 to 2147418111; adding 65536 yields 65536 to
                // 2147483647, never overflowing int.
                return Integer.valueOf(RandomSource.DEFAULT.getRandom().nextInt(2147418112) + 65536);
        }
    }
}
