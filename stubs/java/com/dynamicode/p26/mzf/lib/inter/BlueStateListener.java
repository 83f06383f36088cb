/* Stand-in for the Dynamicode P27 SDK (com.dynamicode.p26.mzf.lib.*): the connection state listener (state 1 connected, 0 failed). */
package com.dynamicode.p26.mzf.lib.inter;

import com.dynamicode.p26.mzf.lib.bluetooth4.DcBleDevice;

public interface BlueStateListener {

	void conDeviceState(int state, DcBleDevice device);

	void deviceNoConnect();

	void scanDeviceState(int state, DcBleDevice device);
}
