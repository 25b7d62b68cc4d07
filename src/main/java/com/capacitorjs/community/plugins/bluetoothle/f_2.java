/*
 * A dialog click listener that passes the dialog and the clicked button index to a DeviceScanner
 * static method on the stored scanner. Case index 0 selects e, and any other value selects c.
 */
package com.capacitorjs.community.plugins.bluetoothle;

import android.content.DialogInterface;

public final class f_2 implements DialogInterface.OnClickListener {
    public final int caseIndex;
    public final DeviceScanner scanner;

    public f_2(DeviceScanner deviceScanner, int i) {
        this.caseIndex = i;
        this.scanner = deviceScanner;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        switch (this.caseIndex) {
            case 0:
                DeviceScanner.e(this.scanner, dialogInterface, i);
                break;
            default:
                DeviceScanner.c(this.scanner, dialogInterface, i);
                break;
        }
    }
}
