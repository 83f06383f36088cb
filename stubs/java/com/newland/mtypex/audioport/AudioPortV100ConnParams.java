/* Stand-in for the Newland ME reader SDK (com.newland.*): audio-port connection parameters (no address). */
package com.newland.mtypex.audioport;

import com.newland.mtype.conn.DeviceConnParams;

public class AudioPortV100ConnParams extends DeviceConnParams {

	@Override
	public String getAddress() {
		return null;
	}
}
