// Stand-in for bluetooth-le's Device: a remote device, by its address.
package com.capacitorjs.community.plugins.bluetoothle;

public class Device {
    public final String address;

    public Device(String address) {
        this.address = address;
    }
}
