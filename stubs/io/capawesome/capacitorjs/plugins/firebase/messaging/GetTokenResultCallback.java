// Stand-in for @capacitor-firebase/messaging's GetTokenResultCallback.
package io.capawesome.capacitorjs.plugins.firebase.messaging;

/**
 * Receives either a token or an error message.
 */
public interface GetTokenResultCallback {
    void success(String token);

    void error(String message);
}
