/*
 * Connects the Morefun reader over Bluetooth, taking the device address from params under
 * Const.KEY_BLUETOOTH_ADDRESS. If already connected nothing happens and no callback fires;
 * otherwise the listener gets onConnectSuccess or onConnectFailed, including when params is null
 * and the lookup throws.
 */
package com.zalraria.device.controller;

import com.mf.mpos.pub.CommEnum;
import com.mf.mpos.pub.Controler;
import com.zalraria.device.DeviceType;
import com.zalraria.device.annotation.ControllerAmnotation;
import com.zalraria.device.common.Const;

import java.util.Map;

/**
 * M60A2蓝牙设备控制器
 * 
 */
@ControllerAmnotation(DeviceType.M60A2)
public class M60A2Controller extends AbstractMorefunDeviceController {

	
	@Override
	public void connect(Map<String, String> params) {
		if (!this.isConnected()) {
			try {
				Controler.Init(this.context, CommEnum.CONNECTMODE.BLUETOOTH);
				if (Controler.connectPos(params
						.get(Const.KEY_BLUETOOTH_ADDRESS)).bConnected) {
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
