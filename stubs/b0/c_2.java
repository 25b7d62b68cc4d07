// Stand-in for a minified AndroidX helper: ContextCompat.registerReceiver with the receiver flag
// folded in (exported, as the pre-33 registerReceiver(receiver, filter) is).
package b0;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.core.content.ContextCompat;

public final class c_2 {
    public static Intent d(Context context, BroadcastReceiver receiver, IntentFilter filter) {
        return ContextCompat.registerReceiver(context, receiver, filter, ContextCompat.RECEIVER_EXPORTED);
    }
}
