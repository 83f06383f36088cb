/*
 * Controls an audio-port device through one static DeviceManager that every instance of the class
 * shares. init must run first: it builds the audio-port connection parameters and registers the
 * manager with the driver name and a close-event listener. connect then opens the link and keeps
 * the manager's device, disConnect drops the link and clears the device, and isConnected only
 * checks whether a device is held. These three lock on the DRIVER_NAME literal, which Java
 * interns, so they run one at a time across all instances. updateWorkingKey needs a connected
 * device and checks each loaded key against its expected check value.
 */
package com.zalraria.device.controller;

import android.content.Context;
import android.os.Handler;

import com.newland.me.ConnUtils;
import com.newland.me.DeviceManager;
import com.newland.mtype.ConnectionCloseEvent;
import com.newland.mtype.DeviceRTException;
import com.newland.mtype.ModuleType;
import com.newland.mtype.conn.DeviceConnParams;
import com.newland.mtype.event.DeviceEventListener;
import com.newland.mtype.module.common.pin.PinInput;
import com.newland.mtype.module.common.pin.WorkingKeyType;
import com.newland.mtype.util.Dump;
import com.newland.mtype.util.ISOUtils;
import com.newland.mtypex.audioport.AudioPortV100ConnParams;
import com.zalraria.device.DeviceType;
import com.zalraria.device.annotation.ControllerAmnotation;
import com.zalraria.device.common.Const;
import com.zalraria.device.listener.DeviceListener;

import java.util.Map;

@ControllerAmnotation(DeviceType.ME11)
/**
 * 音频设备控制类（ME11）
 *
 */
public class ME11Controller extends AbstractNewlandDeviceController {

    /**
     * Created once when the class loads, and each init call on any instance reinitializes this
     * same manager.
     */
    private static DeviceManager deviceManager = ConnUtils.getDeviceManager();
    private static final String DRIVER_NAME = "com.newland.me.ME3xDriver";
    private DeviceConnParams connParams;
    /**
     * Passed to onConnectLost when the link closes, and false until disConnect records the
     * caller's value.
     */
    private boolean isUserCanceled = false;

    @Override
    public boolean isConnected() {
        synchronized (DRIVER_NAME) {
            return device != null;
        }
    }

    @Override
    public void connect(Map<String, String> params) {
        // While the manager reports CONNECTING, the call returns at once and the listener hears
        // nothing.
        if (deviceManager.getDeviceConnState() != DeviceManager.DeviceConnState.CONNECTING) {
            synchronized (DRIVER_NAME) {
                try {
                    deviceManager.connect();
                    // connParams comes from init, so a connect before init passes null here.
                    deviceManager.getDevice().setBundle(connParams);

                    // The device is stored only after connect and setBundle succeed, so a failure
                    // leaves the field unchanged.
                    device = deviceManager.getDevice();

                    deviceListener.onConnectSuccess();
                } catch (Exception e) {
                    // Any failure is reported to the listener instead of being thrown to the
                    // caller.
                    deviceListener.onConnectFailed(e);
                }
            }
        }
    }

    @Override
    public void disConnect(boolean isUserCanceled) {
        synchronized (DRIVER_NAME) {
            // The listener hears of the loss first, with no exception, before the manager
            // disconnects.
            if (deviceListener != null) {
                deviceListener.onConnectLost(isUserCanceled, null);
            }

            deviceManager.disconnect();
            this.isUserCanceled = isUserCanceled;

            // Clearing device is what makes isConnected return false.
            device = null;
        }
    }

    @Override
    public void init(Context context, DeviceListener deviceListener) {
        super.init(context, deviceListener);

        connParams = new AudioPortV100ConnParams();
        deviceManager.init(context, DRIVER_NAME, connParams, new DeviceEventListener<ConnectionCloseEvent>() {
            @Override
            public Handler getUIHandler() {
                return null;
            }

            @Override
            public void onEvent(ConnectionCloseEvent connectionCloseEvent, Handler hr) {
                // Reads the flag when the event arrives, so it carries the value from the latest
                // disConnect, or false if there was none.
                ME11Controller.this.deviceListener.onConnectLost(isUserCanceled, connectionCloseEvent.getException());
            }

        });
    }

    /**
     * Accepts only DATAENCRYPT, PININPUT and MAC. Each case loads the key with its own type
     * into its own slot (4, 2, 3). Only the first 8 hex characters of the returned check value are
     * compared with the whole of checkvalue. So checkvalue must be exactly 4 bytes: 4 bytes give 8
     * hex characters, and a longer value can never match. A returned value shorter than 4 bytes
     * makes substring throw.
     */
    @Override
    public void updateWorkingKey(WorkingKeyType keyType, byte[] key, byte[] checkvalue) {
        // Uses the device kept by connect, so with no device held this line throws
        // NullPointerException.
        PinInput pinInput = (PinInput) device.getStandardModule(ModuleType.COMMON_PININPUT);

        String checkvalue_str = ISOUtils.hexString(checkvalue);
        byte[] pinCheckvalue = null;
        switch (keyType) {

            case DATAENCRYPT:
                pinCheckvalue = pinInput.loadWorkingKeyAndVerify(
                        WorkingKeyType.DATAENCRYPT, Const.MKIndexConst.DEFAULT_MK_INDEX,
                        Const.DataEncryptWKIndexConst.DEFAULT_TRACK_WK_INDEX, key,
                        checkvalue);

                // Both sides come from ISOUtils.hexString. For example, returned bytes 0x01 0x23
                // 0x45 0x67 0x89 give "0123456789", which is cut to "01234567" and matches only a
                // checkvalue of 0x01 0x23 0x45 0x67.
                String pinCheckvalue_str = ISOUtils.hexString(pinCheckvalue).substring(0, 8);
                if (!pinCheckvalue_str.equals(checkvalue_str)) {
                    throw new DeviceRTException(1009, "工作密钥写入失败");
                }

                // Logs the full returned value, and the MAC case below skips this step.
                System.out.println("pin-checkvalue：" + Dump.getHexDump(pinCheckvalue));
                break;

            case PININPUT:
                pinCheckvalue = pinInput.loadWorkingKeyAndVerify(
                        WorkingKeyType.PININPUT, Const.MKIndexConst.DEFAULT_MK_INDEX,
                        Const.PinWKIndexConst.DEFAULT_PIN_WK_INDEX, key,
                        checkvalue);

                pinCheckvalue_str = ISOUtils.hexString(pinCheckvalue).substring(0, 8);
                if (!pinCheckvalue_str.equals(checkvalue_str)) {
                    throw new DeviceRTException(1009, "工作密钥写入失败");
                }

                System.out.println("pin-checkvalue：" + Dump.getHexDump(pinCheckvalue));
                break;

            case MAC:
                pinCheckvalue = pinInput.loadWorkingKeyAndVerify(
                        WorkingKeyType.MAC, Const.MKIndexConst.DEFAULT_MK_INDEX,
                        Const.MacWKIndexConst.DEFAULT_MAC_WK_INDEX, key,
                        checkvalue);

                pinCheckvalue_str = ISOUtils.hexString(pinCheckvalue).substring(0, 8);
                if (!pinCheckvalue_str.equals(checkvalue_str)) {
                    throw new DeviceRTException(1009, "工作密钥写入失败");
                }

                break;

            default:
                // Other key types fail with the same code 1009 used for a check-value mismatch.
                throw new DeviceRTException(1009, "unknown key type!" + keyType);
        }
    }

}
