/*
 * Static checks for whether the device has the Bluetooth LE system feature and whether a Bluetooth
 * adapter exists and is enabled.
 */
package com.pelrerex.pro.utils;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;

public class BluetoothUtil {

    /**
     * 是否支持BLE
     * 
     * @return true|false
     */
    public static boolean isSupportBle(Context context) {
        if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            return false;
        }
        return true;
    }

    /**
     * 蓝牙是否打开
     * 
     * @return
     */
    public static boolean isBluetoothOpen(Context context) {
        BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter mBluetoothAdapter = bluetoothManager.getAdapter();
        // On a device with no Bluetooth hardware, getAdapter returns null, which is reported as
        // "not open" instead of throwing.
        if (mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled()) {
            return false;
        } else {
            return true;
        }
    }

}
