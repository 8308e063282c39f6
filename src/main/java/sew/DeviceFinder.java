/*
 * Builds a SewBluetoothDevice that has only the address, then attaches the default adapter's
 * remote device for that address.
 */
package sew;

import android.bluetooth.BluetoothAdapter;

/**
 * Finds the Bluetooth device of an address through the default adapter.
 */
class DeviceFinder {

	public static SewBluetoothDevice getDevice(String address) {
		SewBluetoothDevice device = new SewBluetoothDevice(address, null, null);
		device.setRemoteDevice(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address));
		return device;
	}
}
