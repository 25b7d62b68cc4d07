/*
 * Saved-state provider that builds the Bundle for its registry key by handing off to a static
 * helper picked by kind: s_2.a for a fragment-package activity, i0_2.a for anything else.
 */
package androidx.activity;

import android.os.Bundle;

import androidx.lifecycle.i0_2;
import androidx.savedstate.SavedStateRegistry;

public final class i_2 implements SavedStateRegistry.SavedStateProvider {
    public final int a;
    public final Object b;

    public i_2(int i, Object obj) {
        this.a = i;
        this.b = obj;
    }

    @Override // androidx.savedstate.SavedStateRegistry.SavedStateProvider
    public final Bundle saveState() {
        switch (this.a) {
            case 0:
                androidx.fragment.app.f0_2 activity = (androidx.fragment.app.f0_2) this.b;
                return s_2.a(activity);
            // Any kind other than 0 expects an i0_2 in b.
            default:
                i0_2 viewModelStoreOwner = (i0_2) this.b;
                return i0_2.a(viewModelStoreOwner);
        }
    }
}
