// Stand-in for firebase-messaging's FcmLifecycleCallbacks (minified): notes that a notification opened an activity.
package com.google.firebase.messaging;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

public final class k_2 {
    public void a(Intent intent) {
        Bundle extras = intent.getExtras();
        Bundle analytics = extras == null ? null : extras.getBundle("gcm.n.analytics_data");
        // No analytics library (Scion) is bundled, so the open goes to the log instead.
        if (MessagingAnalytics.shouldUploadScionMetrics(analytics)) {
            Log.i("FirebaseMessaging", "Notification opened: " + analytics.getString("google.c.a.c_id"));
        }
    }
}
