/*
 * Connects to a Bluetooth device through a driver class that init loads by name and instantiates
 * by reflection, so init must run before connect. connect opens a new link to the address in
 * params and keeps the resulting device, and disConnect destroys and clears it. Connect,
 * disconnect and isConnected lock on the DRIVER_NAME literal. Lost-link events report the cancel
 * flag that disConnect last recorded.
 */
package com.zalraria.device.controller;

import android.content.Context;
import android.os.Handler;

import com.newland.mtype.ConnectionCloseEvent;
import com.newland.mtype.DeviceDriver;
import com.newland.mtype.DeviceRTException;
import com.newland.mtype.event.DeviceEventListener;
import com.newland.mtypex.bluetooth.BlueToothV100ConnParams;
import com.zalraria.device.DeviceType;
import com.zalraria.device.annotation.ControllerAmnotation;
import com.zalraria.device.common.Const;
import com.zalraria.device.listener.DeviceListener;

import java.util.Map;

@ControllerAmnotation(DeviceType.ME30)
/**
 * ME30设备控制类
 *
 */
public class ME30Controller extends AbstractNewlandDeviceController {

    private static final String DRIVER_NAME = "com.newland.me.MESeriesDriver";
    /**
     * Volatile because the close listener reads it without taking the lock that disConnect holds
     * when it writes the flag.
     */
    private volatile boolean isUserCanceled = false;

    @Override
    public boolean isConnected() {
        synchronized (DRIVER_NAME) {
            return device != null;
        }
    }

    @Override
    public void connect(Map<String, String> params) {
        synchronized (DRIVER_NAME) {
            // Built before the try, so an exception here reaches the caller instead of
            // onConnectFailed.
            BlueToothV100ConnParams connParams = new BlueToothV100ConnParams(params.get(Const.KEY_BLUETOOTH_ADDRESS));

            //设备事件监听器，用于监听设备连接断开事件
            DeviceEventListener<ConnectionCloseEvent> deviceCloseEventListener = new DeviceEventListener<ConnectionCloseEvent>() {
                @Override
                public Handler getUIHandler() {
                    return null;
                }

                @Override
                public void onEvent(ConnectionCloseEvent connectionCloseEvent, Handler hr) {
                    deviceListener.onConnectLost(isUserCanceled, connectionCloseEvent.getException());
                }
            };

            try {
                // device changes only when driver.connect returns normally.
                device = driver.connect(context, connParams, deviceCloseEventListener);
                deviceListener.onConnectSuccess();
            } catch (Exception e) {
                deviceListener.onConnectFailed(e);
            }
        }
    }

    @Override
    public void disConnect(boolean isUserCanceled) {
        synchronized (DRIVER_NAME) {
            // With no device held, the call does nothing and the listener is not told.
            if (device != null) {
                if (deviceListener != null) {
                    deviceListener.onConnectLost(isUserCanceled, null);
                }

                // Recorded before destroy, so a close event raised during destroy reports this
                // caller's value.
                this.isUserCanceled = isUserCanceled;

                device.destroy();
                device = null;
            }
        }
    }

    @Override
    public void init(Context context, DeviceListener deviceListener) {
        super.init(context, deviceListener);

        Class<?> driverClass = null;
        try {
            driverClass = Class.forName(DRIVER_NAME);
        } catch (ClassNotFoundException e) {
            // 1000 means the class is absent. 1001 below covers any failure to instantiate or cast
            // it, with the cause attached.
            throw new DeviceRTException(1000, DRIVER_NAME + " not found!");
        }

        try {
            driver = (DeviceDriver) driverClass.newInstance();
        } catch (Exception e) {
            throw new DeviceRTException(1001, "failed to init driver:" + driverClass.getName(), e);
        }
    }
}
