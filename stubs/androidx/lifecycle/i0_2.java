// Stand-in for lifecycle's SavedStateHandle (minified): hands on to a real one.
package androidx.lifecycle;

import android.os.Bundle;

public final class i0_2 {
    public final SavedStateHandle handle;

    public i0_2(SavedStateHandle handle) {
        this.handle = handle;
    }

    /** The handle's saved-state provider body: its values as a Bundle. */
    public static Bundle a(i0_2 owner) {
        return owner.handle.savedStateProvider().saveState();
    }
}
