/*
 * Card-reader behaviour shared by devices driven through the com.newland.mtype driver API. Each
 * operation fetches a standard module (PIN input, card reader, swiper or EMV) from the device
 * field, which a subclass must set before any call. Key loading, PIN encryption and MAC use fixed
 * key indexes from Const. Card reading and keypad PIN entry run on new threads and report back
 * only by posting Msg codes to the caller's Handler. The EMV flow instead calls an
 * EmvControllerListener, which is remembered so that secondIssuance can close the flow later.
 */
package com.zalraria.device.controller;

import android.os.Handler;
import android.os.Message;

import com.newland.mtype.Device;
import com.newland.mtype.DeviceDriver;
import com.newland.mtype.DeviceRTException;
import com.newland.mtype.ModuleType;
import com.newland.mtype.module.common.cardreader.CardReader;
import com.newland.mtype.module.common.emv.EmvModule;
import com.newland.mtype.module.common.pin.PinInput;
import com.newland.mtype.module.common.pin.WorkingKeyType;
import com.newland.mtype.module.common.swiper.Swiper;
import com.zalraria.device.Msg;
import com.zalraria.device.ReadCardResult;
import com.zalraria.device.common.Const;
import com.zalraria.device.listener.EmvControllerListener;

import java.math.BigDecimal;
import java.util.Arrays;

/**
 * Newland设备控制器抽象类（ME11、ME30）
 *
 */
public abstract class AbstractNewlandDeviceController extends AbstractDeviceController implements
        PinInputable, Showable {

    /**
     * Set by subclasses; every module lookup below goes through it.
     */
    protected Device device;

    protected DeviceDriver driver;

    /**
     * Listener from the latest startEmv call; secondIssuance reports to it and does nothing while
     * it is null.
     */
    EmvControllerListener lastEmvControllerListener;

    /**
     * The module is looked up on each call, not cached.
     */
    private PinInput getPinInput() {
        return (PinInput) device.getStandardModule(ModuleType.COMMON_PININPUT);
    }

    @Override
    public String getSN() {
        try {
            return device.getDeviceInfo().getSN();
        } catch (Exception e) {
            // Any driver failure yields null instead of an exception.
            return null;
        }
    }

    @Override
    public byte[] encrypt(int algType, byte[] data) {
        return null;
    }

    @Override
    public byte[] calcMac(byte[] data) {
        try {
            // Computes the MAC with the working key at the default MAC index; any failure returns
            // null rather than throwing.
            return getPinInput().calcMac(Const.MacWKIndexConst.DEFAULT_MAC_WK_INDEX, data);
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public void encryptPin(Handler handler, String cardNo, String inputText) {
        try {
            // Runs on the caller's thread: on success the PIN block goes in msg.obj with
            // CIPHER_SUCCESS, and on any failure only TRANS_FAIL is sent.
            Message msg = handler.obtainMessage(Msg.CIPHER_SUCCESS);
            msg.obj = getPinInput().encryptPin(Const.PinWKIndexConst.DEFAULT_PIN_WK_INDEX, cardNo, inputText.getBytes());
            msg.sendToTarget();
        } catch (Exception e) {
            handler.sendEmptyMessage(Msg.TRANS_FAIL);
        }
    }

    /**
     * 设备键盘输入密码（ME30）
     */
    @Override
    public void pinInput(final Handler handler, final String cardNo, final String message) {
        // startPinInput blocks until entry ends or the timeout passes, so it runs on its own
        // thread and the result comes back only through the handler.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    byte[] pinBlock = getPinInput().startPinInput(Const.PinWKIndexConst.DEFAULT_PIN_WK_INDEX, cardNo,
                            message, Const.TRANS_CONNECT_TIMEOUT_MILL);
                    // A null block is treated as the user cancelling; an exception of any kind is
                    // reported as CIPHER_TIMEOUT.
                    if (pinBlock != null) {
                        Message msg = handler.obtainMessage(Msg.CIPHER_SUCCESS);
                        msg.obj = pinBlock;
                        msg.sendToTarget();
                    } else {
                        handler.sendEmptyMessage(Msg.CIPHER_CANCEL);
                    }
                } catch (Exception e) {
                    handler.sendEmptyMessage(Msg.CIPHER_TIMEOUT);
                }
            }
        }).start();
    }

    @Override
    public void cancelPinInput() {
    }

    @Override
    public void showMessage(String message) {
    }

    @Override
    public void clearScreen() {
    }

    @Override
    public void loadMainKey(byte[] key, byte[] checkValue) {
        try {
            getPinInput().loadMainKey(Const.MKIndexConst.DEFAULT_MK_INDEX, key, checkValue);
        } catch (Exception e) {
            // Any load failure surfaces as the unchecked DeviceRTException with code 1010.
            throw new DeviceRTException(1010, "主密钥写入失败");
        }
    }

    /**
     * 工作密钥：PIN密钥16字节+校验值4字节，MAC密钥8字节+8字节保留+校验值4字节，[磁道密钥16字节+校验值4字节]
     */
    @Override
    public void updateWorkingKey(byte[] data) {
        // Offsets follow the layout above: PIN key 0-15 with check 16-19; MAC key 20-27, bytes
        // 28-35 skipped, check 36-39; the track key 40-55 with check 56-59 is loaded only when at
        // least 60 bytes are given.
        updateWorkingKey(WorkingKeyType.PININPUT, Arrays.copyOfRange(data, 0, 16), Arrays.copyOfRange(data, 16, 20));
        updateWorkingKey(WorkingKeyType.MAC, Arrays.copyOfRange(data, 20, 28), Arrays.copyOfRange(data, 36, 40));
        if (data.length >= 60) {
            updateWorkingKey(WorkingKeyType.DATAENCRYPT, Arrays.copyOfRange(data, 40, 56), Arrays.copyOfRange(data, 56, 60));
        }
    }

    /**
     * 写入一个工作密钥并校验
     */
    public void updateWorkingKey(WorkingKeyType keyType, byte[] key, byte[] checkValue) {
        // The index follows the key type: PIN and MAC keys get their default indexes, and any
        // other type gets the track-key index; all load under the default master key index.
        int index = keyType == WorkingKeyType.PININPUT ? Const.PinWKIndexConst.DEFAULT_PIN_WK_INDEX
                : keyType == WorkingKeyType.MAC ? Const.MacWKIndexConst.DEFAULT_MAC_WK_INDEX
                : Const.DataEncryptWKIndexConst.DEFAULT_TRACK_WK_INDEX;
        try {
            // Any failure becomes DeviceRTException 1009, so the first key that fails stops
            // updateWorkingKey(byte[]) before the remaining keys are loaded.
            getPinInput().loadWorkingKeyAndVerify(keyType, Const.MKIndexConst.DEFAULT_MK_INDEX, index, key, checkValue);
        } catch (Exception e) {
            throw new DeviceRTException(1009, "工作密钥写入失败");
        }
    }

    /**
     * 刷卡/插卡：25 磁条卡结果，39 IC卡，26 超时，28 出错
     */
    @Override
    public void openCardReader(final Handler handler, String cardReaderInfo, final String showWaitCard, long amount) {
        // Waits for a swipe or insert on a new thread; once a card is detected the handler gets
        // CARD_READING, followed by one result message.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    CardReader cardReader = (CardReader) device.getStandardModule(ModuleType.COMMON_CARDREADER);
                    ModuleType type = cardReader.openCardReader(showWaitCard, Const.TRANS_CONNECT_TIMEOUT_MILL);
                    // A null module type from openCardReader is taken as the wait timing out.
                    if (type == null) {
                        handler.sendEmptyMessage(Msg.CARD_READ_TIMEOUT);
                        return;
                    }
                    handler.sendEmptyMessage(Msg.CARD_READING);
                    if (type == ModuleType.COMMON_SWIPER) {
                        // The swipe is read in plain form, and its account, track 2 data and
                        // expiry date are copied into a ReadCardResult.
                        Swiper.SwipResult swipResult = ((Swiper) device.getStandardModule(ModuleType.COMMON_SWIPER)).readPlainResult();
                        ReadCardResult result = new ReadCardResult();
                        result.setCardNo(swipResult.getAccount());
                        result.setSecondTrackData(swipResult.getSecondTrackData());
                        result.setEffectiveDate(swipResult.getValidDate());
                        Message msg = handler.obtainMessage(Msg.SWIPE_SUCCESS);
                        msg.obj = result;
                        msg.sendToTarget();
                    } else if (type == ModuleType.COMMON_ICCARD) {
                        // An inserted chip card is only announced here; its data comes later
                        // through startEmv.
                        handler.sendEmptyMessage(Msg.PLUG_IN);
                    } else {
                        // Any other module type, like any exception below, is reported as
                        // SWIPE_EXCEPTION.
                        handler.sendEmptyMessage(Msg.SWIPE_EXCEPTION);
                    }
                } catch (Exception e) {
                    handler.sendEmptyMessage(Msg.SWIPE_EXCEPTION);
                }
            }
        }).start();
    }

    @Override
    public void cancelCardReader() {
        ((CardReader) device.getStandardModule(ModuleType.COMMON_CARDREADER)).cancelCardRead();
    }

    @Override
    public void startEmv(EmvControllerListener emvListener, int transType, BigDecimal amount) {
        // Stored first, so that a later secondIssuance reports to this listener.
        lastEmvControllerListener = emvListener;
        try {
            // Runs on the caller's thread; the returned card data, including the ICC data for
            // field 55, goes to onRequestOnline.
            EmvModule.EmvTransInfo info = ((EmvModule) device.getStandardModule(ModuleType.COMMON_EMV)).startEmv(amount);
            ReadCardResult cardInfo = new ReadCardResult();
            cardInfo.setCardNo(info.getCardNo());
            cardInfo.setCardSequenceNumber(info.getCardSequenceNumber());
            cardInfo.setSecondTrackData(info.getTrack_2_eqv_data());
            cardInfo.setEffectiveDate(info.getCardExpirationDate());
            cardInfo.setField55Data(info.getIccData());
            // If onRequestOnline throws, the catch below also reports that exception through
            // onError.
            emvListener.onRequestOnline(cardInfo);
        } catch (Exception e) {
            emvListener.onError(e);
        }
    }

    @Override
    public void cancelEmv() {
    }

    @Override
    public void secondIssuance(String responseCode, byte[] tlvData) {
        // Without an earlier startEmv there is no listener, and the response is ignored.
        if (lastEmvControllerListener == null)
            return;
        boolean success = false;
        try {
            // A failure in the EMV module leaves success false instead of propagating.
            success = ((EmvModule) device.getStandardModule(ModuleType.COMMON_EMV)).secondIssuance(responseCode, tlvData);
        } catch (Exception e) {
        }
        try {
            // onEmvFinished receives null card data, and any exception it throws is swallowed.
            lastEmvControllerListener.onEmvFinished(success, null);
        } catch (Exception e) {
        }
    }
}
