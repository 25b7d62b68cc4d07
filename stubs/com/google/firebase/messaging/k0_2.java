// Stand-in for firebase-messaging's WithinAppServiceConnection.BindRequest (minified): b completes its task.
package com.google.firebase.messaging;

import com.google.android.gms.tasks.TaskCompletionSource;

public final class k0_2 {
    public final Completion b = new Completion();

    public static final class Completion extends TaskCompletionSource<Void> {
        public boolean c(Void result) {
            return trySetResult(result);
        }
    }
}
