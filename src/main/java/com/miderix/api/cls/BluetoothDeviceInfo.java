/*
 * Holds a BluetoothDevice with an RSSI value, both set once by the constructor.
 */
package com.miderix.api.cls;

import android.bluetooth.BluetoothDevice;

public class BluetoothDeviceInfo
{
	private BluetoothDevice device;
	private int rssi;

	
	public BluetoothDeviceInfo(BluetoothDevice device, int rssi)
	{
		super();
		this.device = device;
		this.rssi = rssi;
		
	}


	
}
