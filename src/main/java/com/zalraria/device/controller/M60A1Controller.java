/*
 * Connects the Morefun reader over the audio link: the library is initialised in AUDIO mode,
 * connectPos gets an empty address, and the listener hears success or failure. When already
 * connected, connect returns without any callback.
 */
package com.zalraria.device.controller;

import com.mf.mpos.pub.CommEnum;
import com.mf.mpos.pub.Controler;
import com.zalraria.device.DeviceType;
import com.zalraria.device.annotation.ControllerAmnotation;

import java.util.Map;

/**
 * M60A1音频设备控制器
 * 
 */
@ControllerAmnotation(DeviceType.M60A1)
public class M60A1Controller extends AbstractMorefunDeviceController {

	
	@Override
	public void connect(Map<String, String> params) {
		if (!this.isConnected()) {
			try {
				Controler.Init(this.context, CommEnum.CONNECTMODE.AUDIO);
				if (Controler.connectPos("").bConnected) {
					deviceListener.onConnectSuccess();
				} else {
					deviceListener.onConnectFailed(new Exception("连接失败"));
				}
			} catch (Exception ex) {
				deviceListener.onConnectFailed(ex);
			}
		}
	}
}
