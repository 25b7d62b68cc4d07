// Stand-in for firebase-messaging's WakeLockHolder (minified): hands on to the real one.
package com.google.firebase.messaging;

import android.content.Intent;

public final class i0_2 {
    public static void b(Intent intent) {
        WakeLockHolder.completeWakefulIntent(intent);
    }
}
