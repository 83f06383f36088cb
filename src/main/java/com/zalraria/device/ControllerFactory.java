/*
 * Maps each device model to one prebuilt controller. getController looks the controller up and
 * binds it to the caller's Activity and listener before returning it. The map is filled once when
 * the class loads, so every lookup for a type hands back the same shared instance.
 */
package com.zalraria.device;

import android.app.Activity;

import com.zalraria.device.controller.DeviceController;
import com.zalraria.device.controller.M60A1Controller;
import com.zalraria.device.controller.M60A2Controller;
import com.zalraria.device.controller.M60B1Controller;
import com.zalraria.device.controller.ME11Controller;
import com.zalraria.device.controller.ME30Controller;
import com.zalraria.device.controller.P27Controller;
import com.zalraria.device.listener.DeviceListener;

import java.util.HashMap;
import java.util.Map;

public class ControllerFactory {

	/**
	 * There is one instance per type, held for the life of the process and reused by every caller.
	 */
	protected static Map<DeviceType, DeviceController> controllers = new HashMap<DeviceType, DeviceController>();

	static {
		// NONE gets no entry, so getController returns null for NONE and for a null type.
		controllers.put(DeviceType.M60A1, new M60A1Controller());
		controllers.put(DeviceType.M60A2, new M60A2Controller());
		controllers.put(DeviceType.M60B1, new M60B1Controller());
		controllers.put(DeviceType.ME11, new ME11Controller());
		controllers.put(DeviceType.ME30, new ME30Controller());
		controllers.put(DeviceType.P27, new P27Controller());
	}

	public static DeviceController getController(DeviceType deviceType,
			Activity activity, DeviceListener listener) {
		DeviceController controller = controllers.get(deviceType);
		if (controller != null) {
		  // Each lookup calls init again, so a later caller rebinds the shared controller to its
		  // own activity and listener.
		  controller.init(activity, listener);
		}
		return controller;
	}

}
