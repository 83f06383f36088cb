/*
 * Bluetooth Morefun controller that also takes PIN entry on the device. connect works as in
 * M60A2Controller, reading the address from params under Const.KEY_BLUETOOTH_ADDRESS. pinInput
 * runs the blocking InputPin call on a new thread and reports through the handler: an OK key sends
 * CIPHER_SUCCESS with the pin block, any other key CIPHER_CANCEL, and no connection, a device
 * error or an exception CIPHER_TIMEOUT. cancelPinInput, clearScreen and showMessage do nothing.
 */
package com.zalraria.device.controller;

import android.os.Handler;
import android.os.Message;

import com.mf.mpos.pub.CommEnum;
import com.mf.mpos.pub.Controler;
import com.mf.mpos.pub.result.InputPinResult;
import com.zalraria.device.DeviceType;
import com.zalraria.device.Msg;
import com.zalraria.device.annotation.ControllerAmnotation;
import com.zalraria.device.common.Const;

import java.util.Map;

/**
 * M60B1蓝牙设备控制器
 * 
 */
@ControllerAmnotation(DeviceType.M60B1)
public class M60B1Controller extends AbstractMorefunDeviceController implements
        PinInputable, Showable {



    @Override
    public void pinInput(final Handler pinBlockHandler, final String cardInfo, final String message) {
        new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    if (M60B1Controller.this.isConnected()) {
                    	
    					InputPinResult pinResult = Controler.InputPin(
    							(byte) 6, (byte) 60,cardInfo);
    					// If the device is not connected or commResult is not NOERROR, 30 is sent,
    					// as for an exception.
    					if (pinResult.commResult == CommEnum.COMMRET.NOERROR) {
    						
    					      // keyType OK is the only outcome that carries a pin block; every
    					      // other key type is reported as CIPHER_CANCEL.
    					      if (pinResult.keyType.equals(CommEnum.POSKEYTYPE.OK)) {
    							Message msg = pinBlockHandler
    									.obtainMessage(Msg.CIPHER_SUCCESS);
    							msg.obj = pinResult.pinBlock;
    							msg.sendToTarget();
    						} else {
    							pinBlockHandler
    									.sendEmptyMessage(Msg.CIPHER_CANCEL);
    						}
    					} else {
    						pinBlockHandler.sendEmptyMessage(Msg.CIPHER_TIMEOUT);
    					}
                    } else {
                        pinBlockHandler.sendEmptyMessage(Msg.CIPHER_TIMEOUT);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    pinBlockHandler.sendEmptyMessage(Msg.CIPHER_TIMEOUT);
                }
            }
        }).start();
    }

    @Override
    public void cancelPinInput() {
    }

   
    @Override
    public void clearScreen() {
    }

	@Override
	public void showMessage(String message) {
	}

	@Override
	public void connect(Map<String, String> params) {
		// An existing connection is kept and produces no callback, so callers waiting for
		// onConnectSuccess get nothing in that case.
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
