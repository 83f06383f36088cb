/* Stand-in for the Newland ME reader SDK (com.newland.*): a connected device, here the simulated reader; its standard modules. */
package com.newland.mtype;

import com.newland.mtype.conn.DeviceConnParams;
import com.newland.mtype.module.common.cardreader.CardReader;
import com.newland.mtype.module.common.emv.EmvModule;
import com.newland.mtype.module.common.pin.PinInput;
import com.newland.mtype.module.common.swiper.Swiper;

import simreader.SimReader;

public class Device {

	private final SimReader reader;
	private DeviceConnParams bundle;
	private volatile boolean destroyed;

	public Device(SimReader reader) {
		this.reader = reader;
	}

	public Object getStandardModule(ModuleType type) {
		if (destroyed)
			throw new DeviceOutofLineException("device closed");
		switch (type) {
		case COMMON_PININPUT:
			return new PinInput(reader);
		case COMMON_CARDREADER:
			return new CardReader();
		case COMMON_SWIPER:
			return new Swiper();
		case COMMON_EMV:
			return new EmvModule(reader);
		default:
			throw new DeviceRTException(1000, "no module " + type);
		}
	}

	public DeviceInfo getDeviceInfo() {
		return new DeviceInfo(reader.sn());
	}

	public void setBundle(DeviceConnParams bundle) {
		this.bundle = bundle;
	}

	public void destroy() {
		// Only marks the device closed, so getStandardModule then throws; the SDK's destroy also
		// ends the connection.
		destroyed = true;
	}
}
