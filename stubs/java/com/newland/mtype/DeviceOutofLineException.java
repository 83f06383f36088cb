/* Stand-in for the Newland ME reader SDK (com.newland.*): the error for a device that is not connected. */
package com.newland.mtype;

public class DeviceOutofLineException extends RuntimeException {

	public DeviceOutofLineException(String msg) {
		super(msg);
	}
}
