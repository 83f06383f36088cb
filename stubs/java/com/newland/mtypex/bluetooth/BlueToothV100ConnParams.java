/* Stand-in for the Newland ME reader SDK (com.newland.*): Bluetooth connection parameters. */
package com.newland.mtypex.bluetooth;

import com.newland.mtype.conn.DeviceConnParams;

public class BlueToothV100ConnParams extends DeviceConnParams {

	private final String address;

	public BlueToothV100ConnParams(String address) {
		this.address = address;
	}

	@Override
	public String getAddress() {
		return address;
	}
}
