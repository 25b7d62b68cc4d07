// Stand-in for @capacitor-firebase/messaging's FirebaseMessaging: the getToken completion body.
package io.capawesome.capacitorjs.plugins.firebase.messaging;

import com.google.android.gms.tasks.Task;

/**
 * Hands a finished task's token, or its error message, to callback.
 */
public class FirebaseMessaging {
    public static void a(GetTokenResultCallback callback, Task<?> task) {
        if (task.isSuccessful()) {
            callback.success((String) task.getResult());
        } else {
            callback.error(task.getException().getLocalizedMessage());
        }
    }
}
