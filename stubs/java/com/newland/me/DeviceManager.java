/* Stand-in for the Newland ME reader SDK (com.newland.*): the device manager: loads the named driver and keeps the connected device. */
package com.newland.me;

import android.content.Context;

import com.newland.mtype.ConnectionCloseEvent;
import com.newland.mtype.Device;
import com.newland.mtype.DeviceDriver;
import com.newland.mtype.DeviceRTException;
import com.newland.mtype.conn.DeviceConnParams;
import com.newland.mtype.event.DeviceEventListener;

public class DeviceManager {

	public enum DeviceConnState {
		DISCONNECTED, CONNECTING, CONNECTED
	}

	private Context context;
	private String driverName;
	private DeviceConnParams params;
	private DeviceEventListener<ConnectionCloseEvent> listener;
	private Device device;

	public synchronized void init(Context context, String driverName, DeviceConnParams params,
			DeviceEventListener<ConnectionCloseEvent> listener) {
		this.context = context;
		this.driverName = driverName;
		this.params = params;
		this.listener = listener;
	}

	public synchronized DeviceConnState getDeviceConnState() {
		return device == null ? DeviceConnState.DISCONNECTED : DeviceConnState.CONNECTED;
	}

	public synchronized void connect() throws Exception {
		if (driverName == null)
			throw new DeviceRTException(1001, "device manager not initialised");
		DeviceDriver driver = (DeviceDriver) Class.forName(driverName).newInstance();
		device = driver.connect(context, params, listener);
	}

	public synchronized Device getDevice() {
		return device;
	}

	public synchronized void disconnect() {
		if (device != null)
			device.destroy();
		device = null;
	}
}
