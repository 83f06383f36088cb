/* Stand-in for the Newland ME reader SDK (com.newland.*): the ME-series driver: connects to the simulated reader at the given address. */
package com.newland.me;

import android.content.Context;

import com.newland.mtype.ConnectionCloseEvent;
import com.newland.mtype.Device;
import com.newland.mtype.DeviceDriver;
import com.newland.mtype.conn.DeviceConnParams;
import com.newland.mtype.event.DeviceEventListener;

import simreader.SimReader;

public class MESeriesDriver implements DeviceDriver {

	@Override
	public Device connect(Context context, DeviceConnParams params, DeviceEventListener<ConnectionCloseEvent> listener) {
		return new Device(SimReader.of(params.getAddress()));
	}
}
