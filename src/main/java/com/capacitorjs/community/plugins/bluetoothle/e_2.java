/*
 * A Runnable that calls one of three DeviceScanner static methods on the stored scanner. Indexes 0
 * and 1 select their own method, and any other value selects f.
 */
package com.capacitorjs.community.plugins.bluetoothle;

public final class e_2 implements Runnable {
    public final int caseIndex;
    public final DeviceScanner scanner;

    public e_2(DeviceScanner deviceScanner, int i) {
        this.caseIndex = i;
        this.scanner = deviceScanner;
    }

    @Override
    public final void run() {
        switch (this.caseIndex) {
            case 0:
                DeviceScanner.d(this.scanner);
                break;
            case 1:
                DeviceScanner.a(this.scanner);
                break;
            default:
                DeviceScanner.f(this.scanner);
                break;
        }
    }
}
