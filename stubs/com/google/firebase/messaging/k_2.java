// Stand-in for firebase-messaging's FcmLifecycleCallbacks (minified): logs that a notification opened an activity.
package com.google.firebase.messaging;

import android.content.Intent;
import android.os.Bundle;

public final class k_2 {
    public void a(Intent intent) {
        Bundle extras = intent.getExtras();
        Bundle analytics = extras == null ? null : extras.getBundle("gcm.n.analytics_data");
        if (MessagingAnalytics.shouldUploadScionMetrics(analytics)) {
            MessagingAnalytics.logNotificationOpen(analytics);
        }
    }
}
