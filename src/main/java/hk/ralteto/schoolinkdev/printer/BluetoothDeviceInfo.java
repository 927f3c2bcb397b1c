/*
 * Wraps one BluetoothDevice in a public field and has no behaviour.
 */
package hk.ralteto.schoolinkdev.printer;

import android.bluetooth.BluetoothDevice;

/** A printer found by the Bluetooth scan. */
public class BluetoothDeviceInfo {
    public BluetoothDevice device;
}
