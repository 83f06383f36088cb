/*
 * Base for device controllers: init keeps the Android context and connection listener for
 * subclasses, and the device type is read from the ControllerAmnotation on the concrete class.
 */
package com.zalraria.device.controller;

import android.content.Context;

import com.zalraria.device.DeviceType;
import com.zalraria.device.annotation.ControllerAmnotation;
import com.zalraria.device.listener.DeviceListener;

/**
 * 设备控制器抽象类
 * 
 */
public abstract class AbstractDeviceController implements DeviceController {

	protected Context context;

	protected DeviceListener deviceListener;

	@Override
	public void init(Context context, DeviceListener deviceListener) {
		this.context = context;
		this.deviceListener = deviceListener;
	}

	/**
	 * 设备类型，取自控制器类上的ControllerAmnotation
	 */
	@Override
	public DeviceType getDeviceType() {
		// A controller class without that annotation makes getAnnotation return null, and this
		// line then throws NullPointerException.
		return getClass().getAnnotation(ControllerAmnotation.class).value();
	}
}
