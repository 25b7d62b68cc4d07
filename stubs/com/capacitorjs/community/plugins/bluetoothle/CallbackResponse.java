// Stand-in for bluetooth-le's CallbackResponse: whether a device operation worked, and its value or message.
package com.capacitorjs.community.plugins.bluetoothle;

public final class CallbackResponse {
    public final boolean success;
    public final String value;

    public CallbackResponse(boolean success, String value) {
        this.success = success;
        this.value = value;
    }
}
