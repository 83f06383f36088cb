/* Stand-in for the Newland ME reader SDK (com.newland.*): connection parameters; the address of the reader (null for an audio reader). */
package com.newland.mtype.conn;

public abstract class DeviceConnParams {

	public abstract String getAddress();
}
