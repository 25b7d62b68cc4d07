// Stand-in for androidx.activity's ComponentActivity as the minified pieces call it: hands on to the real one.
package androidx.activity;

import android.os.Bundle;

public class s_2 extends ComponentActivity {
    /** The saved-state provider's body: the activity result registry's state. */
    public static Bundle a(s_2 activity) {
        Bundle state = new Bundle();
        activity.getActivityResultRegistry().onSaveInstanceState(state);
        return state;
    }

    /** The back dispatcher's fallback: the activity's own back handling. */
    public static void b(s_2 activity) {
        activity.onBackPressed();
    }
}
