/*
 * Drives a Bluetooth card reader through a BlueManager that init creates later on the UI thread.
 * connect waits for that manager, and the outcome of a connection arrives through
 * blueStateListener, not from connect itself. Reader calls return string maps in which key "0000"
 * holds "0000" on success and "0002" on a timeout, and other keys hold the payload. Swiped cards
 * are reported to a Handler from a worker thread as Msg codes, while startEmv reports to an
 * EmvControllerListener that secondIssuance reuses. openCardReader records the card type that
 * encryptPin later passes on, and getSN and calcMac retry through the shared idx counter.
 */
package com.zalraria.device.controller;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.dynamicode.p26.mzf.lib.bluetooth4.DcBleDevice;
import com.dynamicode.p26.mzf.lib.inter.BlueStateListener;
import com.dynamicode.p26.mzf.lib.model.BlueManager;
import com.dynamicode.p26.mzf.lib.util.DCCharUtils;
import com.dynamicode.p26.mzf.lib.util.DCPackageOrder;
import com.newland.mtype.DeviceRTException;
import com.newland.mtype.util.ISOUtils;
import com.zalraria.device.DeviceType;
import com.zalraria.device.Msg;
import com.zalraria.device.ReadCardResult;
import com.zalraria.device.annotation.ControllerAmnotation;
import com.zalraria.device.common.Const;
import com.zalraria.device.listener.DeviceListener;
import com.zalraria.device.listener.EmvControllerListener;

import java.math.BigDecimal;
import java.util.Map;

@ControllerAmnotation(DeviceType.P27)
public class P27Controller extends AbstractDeviceController {

    /**
     * Volatile because the UI-thread task in init writes it while connect polls it from the
     * caller's thread.
     */
    volatile BlueManager blueManager;
    /**
     * Set by startEmv so that secondIssuance, which receives no listener, can report its outcome.
     */
    EmvControllerListener lastEmvControllerListener;

    @Override
    public boolean isConnected() {
        // False until init's UI task has run, and false again after disConnect clears the manager.
        return blueManager == null ? false : blueManager.isConnected();
    }

    @Override
    public void connect(Map<String, String> params) {
        if (!isConnected()) {
            try {
                // Polls every 100 ms with no limit and continues only once blueManager is
                // non-null, so after disConnect has cleared it, only a new init lets connect
                // proceed.
                while (blueManager == null) {
                    Thread.sleep(100);
                }
                // Whether the link comes up is reported later by blueStateListener, and only
                // exceptions thrown here go to onConnectFailed.
                blueManager.startConnect(params.get(Const.KEY_BLUETOOTH_ADDRESS));
            } catch (Exception e) {
                deviceListener.onConnectFailed(e);
            }
        }
    }

    @Override
    public void disConnect(boolean isUserCanceled) {
        // Locks on this so that two disconnects cannot both use and clear the manager.
        synchronized (this) {
            // Nothing to disconnect before init's task has created the manager, or once it is cleared.
            if (blueManager == null) {
                return;
            }
            if (deviceListener != null) {
                deviceListener.onConnectLost(isUserCanceled, null);
            }

            blueManager.disconnectDevice();
            // Afterwards isConnected is false, and init must run again before the reader can be
            // used.
            blueManager = null;
        }
    }

    @Override
    public void init(Context context, DeviceListener deviceListener) {
        super.init(context, deviceListener);
        ((Activity) context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Runs later on the UI thread, so blueManager stays null until then. The context
                // given to init must be an Activity for the cast above.
                blueManager = BlueManager.creatBlueManager(context, blueStateListener);
            }
        });
    }

    @Override
    public String getSN() {
        String result = null;
        try {
            // The serial number is the "06" entry, returned only when the status is "0000".
            // Exceptions are swallowed and count as a null result.
            Map<String, String> map = blueManager.getDeviceInfo();
            result = getResultParams(map, "06", true);
        } catch (Exception e) {

        }
        if (result == null) {
            // Each null result raises the shared idx and recurses. Starting from idx 0 with every
            // attempt failing, the call makes Const.REVERSAL_TIMES attempts, then resets idx to 0
            // and returns null. A success leaves idx where it is, so the next getSN or calcMac
            // gets fewer retries.
            idx++;
            if (idx < Const.REVERSAL_TIMES) {
                result = getSN();
            } else {
                idx = 0;
            }
        }
        return result;
    }

    @Override
    public byte[] calcMac(byte[] data) {
        byte[] mac = null;
        try {
            Map<String, String> map = blueManager.calcMac(1, data, false);
            String result = map.get("0000");
            // Any status other than "0000" yields no MAC and leads to a retry below.
            if (result != null && result.equals("0000")) {
                // The "01" entry is the MAC as hex text.
                mac = ISOUtils.hex2byte(map.get("01"));
            } else {
                mac = null;
            }
        } catch (Exception e) {
        }
        // Unlike getSN, idx rises on every attempt, success included, and it is reset only when
        // the retries run out.
        idx++;
        if (mac == null) {
            if (idx < Const.REVERSAL_TIMES) {
                mac = calcMac(data);
            } else {
                idx = 0;
            }
        }
        return mac;
    }

    @Override
    public void loadMainKey(byte[] mainKey, byte[] originData) {
        // The loader's return value is not checked, so a failed load is not reported.
        blueManager.loadMainKey(1, mainKey, originData);
    }

    @Override
    public byte[] encrypt(int mode, byte[] srcData) {
        // This controller offers no encryption, so callers always get null.
        return null;
    }

    BlueStateListener blueStateListener = new BlueStateListener() {

        @Override
        public void conDeviceState(int state, DcBleDevice device) {
            // State 1 means connected and 0 means a failed connect. Any other value is treated as
            // a lost link that the user did not cancel.
            if (state == 0) {
                deviceListener.onConnectFailed(new Exception("断开设备"));
            } else if (state == 1) {
                deviceListener.onConnectSuccess();
            } else {
                deviceListener.onConnectLost(false, new Exception("断开设备"));
            }
        }

        @Override
        public void deviceNoConnect() {
        }

        @Override
        public void scanDeviceState(int state, DcBleDevice device) {
        }
    };

    /**
     * 0 for a chip card and 1 for a magnetic stripe. It is set by openCardReader, passed to
     * getPinBlock in encryptPin, and stays 0 until a card is read.
     */
    int mCardType = 0;

    @Override
    public void openCardReader(final Handler mhandler, String title, String message, long amount) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Blocks this worker thread until the reader returns. The messages below go to the
                // handler, which delivers them on its own thread.
                Map<String, String> map = blueManager.startCSwiper((char) 0x03, Const.TRANS_CONNECT_TIMEOUT_MILL);
                if (map != null) {
                    // Sent as soon as any map comes back, before the status is checked, so a
                    // timeout or error still follows CARD_READING.
                    mhandler.sendEmptyMessage(Msg.CARD_READING);
                    String result = map.get("0000");
                    if (result != null && result.equals("0000")) {
                        String str = map.get("01");
                        // The first character is '2' for a chip card, '1' for a magnetic stripe.
                        // Any other value posts nothing after Msg.CARD_READING.
                        if (str.charAt(0) == '2') {
                            mCardType = 0;
                            readCardData(2, mhandler);
                        } else if (str.charAt(0) == '1') {
                            mCardType = 1;
                            readCardData(1, mhandler);
                        }
                    } else if (result != null && result.equals("0002")) {
                        mhandler.sendEmptyMessage(Msg.CARD_READ_TIMEOUT);
                    } else {
                        mhandler.sendEmptyMessage(Msg.SWIPE_EXCEPTION);
                    }
                } else {
                    mhandler.sendEmptyMessage(Msg.SWIPE_EXCEPTION);
                }
            }
        }).start();
    }

    private void readCardData(int mode, Handler mhandler) {
        try {
            // A chip card gets only PLUG_IN and no card data here.
            if (mode == 2) {
                mhandler.sendEmptyMessage(Msg.PLUG_IN);
            } else {
                Map<String, String> map = blueManager.getCardNumber();
                // A null map posts nothing, so the handler never receives a result for this read.
                if (map != null) {
                    String result = map.get("0000");
                    if (result != null && result.equals("0000")) {
                        dealDeviceInfo(map, mhandler);

                    } else if (result != null && result.equals("0002")) {
                        mhandler.sendEmptyMessage(Msg.CARD_READ_TIMEOUT);
                    } else {
                        mhandler.sendEmptyMessage(Msg.SWIPE_EXCEPTION);
                    }
                }
            }
        } catch (Exception e) {
            mhandler.sendEmptyMessage(Msg.SWIPE_EXCEPTION);
        }
    }

    /**
     * With check set, the value is returned only when the map exists and its "0000" entry equals
     * "0000", and null otherwise. Without check, the key is read directly and a null map throws.
     * For example, {"0000":"0000","06":"X"} with check gives "X", and the same map with
     * "0000":"0001" gives null.
     */
    public String getResultParams(Map<String, String> map, String key, boolean check) {
        String result = null;
        if (check) {
            if (map != null) {
                String code = map.get("0000");
                if (code != null && code.equals("0000")) {
                    return map.get(key);
                }
            }
        } else {
            result = map.get(key);
        }
        return result;
    }

    public void dealDeviceInfo(Map<String, String> deviceInfoMap, Handler mhandler) {
        try {
            String result = deviceInfoMap.get("0000");
            if (result != null && result.equals("0000")) {
                ReadCardResult readCardResult = new ReadCardResult();
                // Every 'F' is removed, not only trailing ones, so "1234567890F" becomes
                // "1234567890". In track 2 each 'D' first becomes '=', so "1234D5678F" becomes
                // "1234=5678". A missing entry makes replace throw, and the catch turns that into
                // SWIPE_EXCEPTION.
                String cardNo = getResultParams(deviceInfoMap, "05", false).replace("F", "");
                String track2 = getResultParams(deviceInfoMap, "0A", false).replace("D", "=").replace("F", "");
                String validDate = getResultParams(deviceInfoMap, "06", false);

                readCardResult.setCardNo(cardNo);
                readCardResult.setSecondTrackData(track2);
                readCardResult.setEffectiveDate(validDate);
                // The parsed card travels in msg.obj with SWIPE_SUCCESS.
                Message msg = mhandler.obtainMessage(Msg.SWIPE_SUCCESS);
                msg.obj = readCardResult;
                msg.sendToTarget();
            } else {
                mhandler.sendEmptyMessage(Msg.SWIPE_EXCEPTION);
            }
        } catch (Exception e) {
            mhandler.sendEmptyMessage(Msg.SWIPE_EXCEPTION);
        }
    }

    @Override
    public void cancelCardReader() {
        blueManager.cancleTrans();
    }

    @Override
    public void startEmv(final EmvControllerListener emvControllerListener, int transType,
                         BigDecimal amount) {
        lastEmvControllerListener = emvControllerListener;
        try {
            // Any transType other than 0, 2 or 31 passes mode 0.
            int emvMode = 0;
            if (transType == 0) {
                emvMode = 2;// 普通插卡
            } else if (transType == 2) {
                emvMode = 3;// 普通刷卡
            } else if (transType == 31) {
                emvMode = 4;// 闪付
            }
            // A null amount is sent as "0". Otherwise BigDecimal.toString is used, so 12.50 goes
            // as "12.50".
            String tran = "0";
            if (amount != null) {
                tran = amount.toString();
            }
            Map<String, String> pbocResult = blueManager.dealPBOCStandTrans(emvMode, tran);
            // A null map throws here, and the exception reaches onError.
            String result = pbocResult.get("0000");
            if (result != null && result.equals("0000")) {
                ReadCardResult cardResult = new ReadCardResult();
                String cardNo = getResultParams(pbocResult, "5A", false).replace("F", "");
                String cardSequenceNumber = getResultParams(pbocResult, "5F34", false);
                // Here 'D' becomes '=' and then only trailing 'F' padding is trimmed, unlike the
                // swipe path, which strips every 'F'.
                String track2 = getResultParams(pbocResult, "57", false).replace("D", "=");
                track2 = ISOUtils.unPadRight(track2, 'F');
                String validDate = getResultParams(pbocResult, "5F24", false);
                String domain55 = getResultParams(pbocResult, "55", false);

                cardResult.setCardNo(cardNo);
                cardResult.setCardSequenceNumber(cardSequenceNumber);
                cardResult.setSecondTrackData(track2);
                cardResult.setEffectiveDate(validDate);
                // Field 55 arrives as hex text and is handed on as bytes.
                cardResult.setField55Data(ISOUtils.hex2byte(domain55));
                emvControllerListener.onRequestOnline(cardResult);
            } else {
                // Any status other than "0000" asks the listener to fall back, with no detail
                // given.
                emvControllerListener.onFallback();
            }
        } catch (Exception e) {
            emvControllerListener.onError(e);
        }
    }

    @Override
    public void cancelEmv() {
    }

    @Override
    public void secondIssuance(String onlineResult, byte[] issuerData) {
        // Does nothing unless startEmv has already run on this controller.
        if (lastEmvControllerListener != null) {
            try {
                // Success needs a non-null map with status "0000". Every other outcome, thrown
                // exceptions included, falls through to onEmvFinished(false), and exceptions from
                // that call are swallowed.
                Map<String, String> map = blueManager.dealPBOCStandTrans_Two(DCCharUtils.StringToByteArray(onlineResult), issuerData);
                if (map != null) {
                    String result = map.get("0000");
                    if (result != null && result.equals("0000")) {
                        lastEmvControllerListener.onEmvFinished(true, null);
                        return;
                    }
                }
            } catch (Exception e) {
            }
            try {
                lastEmvControllerListener.onEmvFinished(false, null);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Retry counter shared by getSN and calcMac, so counts left over from one shorten the other's
     * retries.
     */
    int idx = 0;

    @Override
    public void encryptPin(Handler mhandler, String pan, String pin) {
        try {
            // The PIN block is built from the PIN alone, and getPinBlock receives it together with
            // the card type from mCardType.
            String pinField = DCPackageOrder.getPinBlockNoPan(pin);
            Map<String, String> pinMap = blueManager.getPinBlock(DCCharUtils.hexString2ByteArray(pinField), mCardType);
            // The result is the "01" entry, given only under status "0000". Any exception in these
            // steps posts TRANS_FAIL instead.
            String data = getResultParams(pinMap, "01", true);
            byte[] pinBlock = ISOUtils.hex2byte(data);
            System.out.println("PIN RESULT：" + ISOUtils.hexString(pinBlock));
            Message msg = mhandler.obtainMessage(Msg.CIPHER_SUCCESS);
            msg.obj = pinBlock;
            msg.sendToTarget();
        } catch (Exception e) {
            mhandler.sendEmptyMessage(Msg.TRANS_FAIL);
        }
    }

    @Override
    public void updateWorkingKey(byte[] workingKey) {
        // A false return becomes DeviceRTException 1009, the same code ME11Controller uses when a
        // working-key check fails.
        if (!blueManager.loadWorkKey(1, workingKey, null)) {
            throw new DeviceRTException(1009, "工作密钥写入失败");
        }
    }

}
