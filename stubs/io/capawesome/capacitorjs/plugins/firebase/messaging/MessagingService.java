// Stand-in for @capacitor-firebase/messaging's MessagingService. The push plugin itself is not
// bundled; the service keeps what FCM hands it (the newest token and the messages) for it.
package io.capawesome.capacitorjs.plugins.firebase.messaging;

import androidx.annotation.NonNull;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class MessagingService extends FirebaseMessagingService {
    public static volatile String lastToken;
    public static final List<RemoteMessage> receivedMessages = new CopyOnWriteArrayList<>();

    @Override
    public void onNewToken(@NonNull String token) {
        super.onNewToken(token);
        lastToken = token;
    }

    @Override
    public void onMessageReceived(@NonNull RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
        receivedMessages.add(remoteMessage);
    }
}
