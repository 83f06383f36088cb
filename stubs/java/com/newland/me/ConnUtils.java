/* Stand-in for the Newland ME reader SDK (com.newland.*): the holder of the shared device manager. */
package com.newland.me;

public class ConnUtils {

	private static final DeviceManager MANAGER = new DeviceManager();

	public static DeviceManager getDeviceManager() {
		return MANAGER;
	}
}
