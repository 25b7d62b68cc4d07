/*
 * Back callback for the platform dispatcher that forwards onBackInvoked to the object it wraps,
 * with the kind code telling how to cast and call that object.
 */
package androidx.activity;

import android.window.OnBackInvokedCallback;

import compat.BackHandler;

public final class b0_2 implements OnBackInvokedCallback {
    public final int a;
    public final Object b;

    public b0_2(int i, Object obj) {
        this.a = i;
        this.b = obj;
    }

    public final void onBackInvoked() {
        // The kind must match the stored object's type or the cast throws ClassCastException;
        // every kind above 1 expects a Runnable.
        switch (this.a) {
            case 0:
                ((a0_2) this.b).invoke();
                return;
            case 1:
                ((BackHandler) this.b).handleBackInvoked();
                return;
            default:
                ((Runnable) this.b).run();
                return;
        }
    }
}
