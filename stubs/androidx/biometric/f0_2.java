// Stand-in for a minified splash-screen view holder: keeps the Activity the view inflates in.
package androidx.biometric;

import android.app.Activity;

public final class f0_2 {
    public final Activity c;

    public f0_2(Activity activity) {
        this.c = activity;
    }
}
