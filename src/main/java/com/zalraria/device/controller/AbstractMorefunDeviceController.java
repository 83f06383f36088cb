/*
 * Implements the shared card, PIN, MAC, key and EMV operations for Morefun readers by calling the
 * static com.mf.mpos Controler API, leaving connect to subclasses that choose the link type. Card
 * reads and PIN encryption report back as Android Handler messages, with card reading on its own
 * thread, while EMV results go to an EmvControllerListener. startEmv stores that listener so
 * secondIssuance can finish the online step, so secondIssuance does nothing unless startEmv ran
 * first. calcMac and getSN share the idx retry counter, capped by Const.REVERSAL_TIMES, and key
 * loading failures surface as DeviceRTException.
 */
package com.zalraria.device.controller;

import android.os.Handler;
import android.os.Message;

import com.mf.mpos.pub.CommEnum;
import com.mf.mpos.pub.Controler;
import com.mf.mpos.pub.result.CalMacResult;
import com.mf.mpos.pub.result.CalPinResult;
import com.mf.mpos.pub.result.EmvDealOnlineRspResult;
import com.mf.mpos.pub.result.GetEmvDataResult;
import com.mf.mpos.pub.result.LoadMainKeyResult;
import com.mf.mpos.pub.result.LoadWorkKeyResult;
import com.mf.mpos.pub.result.OpenCardReaderResult;
import com.mf.mpos.pub.result.ReadMagcardResult;
import com.mf.mpos.pub.result.ReadPosInfoResult;
import com.mf.mpos.pub.result.StartEmvResult;
import com.newland.mtype.DeviceOutofLineException;
import com.newland.mtype.DeviceRTException;
import com.zalraria.core.util.ISOUtils;
import com.zalraria.device.Msg;
import com.zalraria.device.ReadCardResult;
import com.zalraria.device.common.Const;
import com.zalraria.device.listener.EmvControllerListener;

import java.math.BigDecimal;

/**
 * Morefun设备控制器抽象类
 * 
 */
public abstract class AbstractMorefunDeviceController extends
		AbstractDeviceController {

	/**
	 * Set by startEmv and read by secondIssuance; while it is null, secondIssuance returns without
	 * calling the device.
	 */
	EmvControllerListener lastEmvControllerListener;

	int mCardType = 0;

	/*
	 * 加密信息 （non-Javadoc）
	 * 
	 * @see
	 * com.zalraria.device.controller.AbstractDeviceController#encrypt(int,
	 * byte[])
	 */
	@Override
	public byte[] encrypt(int algType, byte[] data) {
		return null;
	}

	/**
	 * 重试计数
	 */
	int idx = 0;

	/*
	 * 计算MAC（非 Javadoc）
	 * 
	 * @see
	 * com.zalraria.device.controller.AbstractDeviceController#calcMac(byte[])
	 */
	@Override
	public byte[] calcMac(byte[] data) {
		byte[] bRet = null;
		try {
			// The UCB algorithm runs over the whole array; only a NOERROR result yields a MAC, and
			// a swallowed exception counts as a failed attempt.
			CalMacResult res = Controler.CalMac(CommEnum.MACALG.UCB, data, data.length);
			if (res.commResult.equals(com.mf.mpos.pub.CommEnum.COMMRET.NOERROR)) {
				bRet = res.macvalue;
			}
		} catch (Exception e) {
		}
		// idx is shared with getSN and rises on every call, success included; on failure another
		// attempt runs while it is below Const.REVERSAL_TIMES (3), so from 0 the failures at 1 and
		// 2 retry and the third resets it to 0 and returns null.
		idx++;
		if (null == bRet) {
			if (idx < Const.REVERSAL_TIMES) {
				bRet = calcMac(data);
			} else {
				idx = 0;
			}
		}
		return bRet;
	}

	/*
	 * 取消读卡（非 Javadoc）
	 * 
	 * @see
	 * com.zalraria.device.controller.AbstractDeviceController#cancelCardReader()
	 */
	@Override
	public void cancelCardReader() {
		Controler.CancelComm();
	}

	/*
	 * 取消EMV交易
	 */
	@Override
	public void cancelEmv() {
	}

	/*
	 * 断开连接（非 Javadoc）
	 * 
	 * @see
	 * com.zalraria.device.controller.AbstractDeviceController#disConnect(boolean
	 * )
	 */
	@Override
	public void disConnect(boolean isUserCanceled) {
		try {
			// The listener hears onConnectLost before the link is closed; an exception from either
			// step is swallowed, so failures here are not reported to the caller.
			if (this.deviceListener != null)
				this.deviceListener.onConnectLost(isUserCanceled, null);
			Controler.disconnectPos();
		} catch (Exception e) {
		}
	}

	/*
	 * 加密密码（非 Javadoc）
	 * 
	 * @see
	 * com.zalraria.device.controller.AbstractDeviceController#encryptPin(android
	 * .os.Handler, java.lang.String, java.lang.String)
	 */
	@Override
	public void encryptPin(Handler handler, String cardNo, String inputText) {
		try {
			// The result goes to the handler, not the return value: Msg.CIPHER_SUCCESS carries the pin
			// block, and Msg.TRANS_FAIL means failure or an exception.
			CalPinResult result = Controler.CalPin(inputText.getBytes(), cardNo);
			if (result.commResult.equals(CommEnum.COMMRET.NOERROR)) {
				Message msg = handler.obtainMessage(Msg.CIPHER_SUCCESS);
				msg.obj = result.pinBlock;
				msg.sendToTarget();
			} else {
				handler.sendEmptyMessage(Msg.TRANS_FAIL);
			}
		} catch (Exception e) {
			handler.sendEmptyMessage(Msg.TRANS_FAIL);
		}

	}

	/*
	 * 获得SN（非 Javadoc）
	 * 
	 * @see com.zalraria.device.controller.AbstractDeviceController#getSN()
	 */
	@Override
	public String getSN() {
		String sn = null;
		try {
			ReadPosInfoResult info = Controler.ReadPosInfo();
			// Only a TIMEOUT result triggers a retry, through the same idx counter and
			// Const.REVERSAL_TIMES cap as calcMac; any other error or an exception returns null at
			// once.
			if (info.commResult.equals(com.mf.mpos.pub.CommEnum.COMMRET.NOERROR)) {
				sn = info.sn;
			} else if (info.commResult.equals(com.mf.mpos.pub.CommEnum.COMMRET.TIMEOUT)) {
				idx++;
				if (idx < Const.REVERSAL_TIMES) {
					sn = getSN();
				} else {
					idx = 0;
				}
			}
		} catch (Exception e) {
		}
		return sn;
	}

	/*
	 * 判断设备是否连接（非 Javadoc）
	 * 
	 * @see com.zalraria.device.controller.AbstractDeviceController#isConnected()
	 */
	@Override
	public boolean isConnected() {
		return Controler.posConnected();
	}

	/*
	 * 加载主密钥（非 Javadoc）
	 * 
	 * @see
	 * com.zalraria.device.controller.AbstractDeviceController#loadMainKey(byte[]
	 * , byte[])
	 */
	@Override
	public void loadMainKey(byte[] mainKey, byte[] mainKeyCheckValue) {
		// key1 is taken from offset 0 and key2 from offset 8 of the double-length key, and only
		// the leading 4 bytes of the check value are sent; the key is loaded as plaintext into
		// index 0.
		byte[] key1 = ISOUtils.subarray(mainKey, 0, 8);
		byte[] key2 = ISOUtils.subarray(mainKey, 8, 8);
		byte[] checkValue = ISOUtils.subarray(mainKeyCheckValue, 0, 4);
		LoadMainKeyResult result = Controler.LoadMainKey(
				CommEnum.MAINKEYENCRYPT.PLAINTEXT, CommEnum.KEYINDEX.INDEX0,
				CommEnum.MAINKEYTYPE.DOUBLE, key1, key2, checkValue);
		// A communication error or a rejected load both raise DeviceRTException 1010, so callers
		// learn of failure only through the exception.
		if ((!result.commResult.equals(CommEnum.COMMRET.NOERROR))
				|| (!result.loadResult)) {
			throw new DeviceRTException(1010, "主密钥写入失败");
		}
	}

	/*
	 * 刷卡（非 Javadoc）
	 * 
	 * @see
	 * com.zalraria.device.controller.AbstractDeviceController#openCardReader
	 * (android.os.Handler, java.lang.String, java.lang.String, long)
	 */
	@Override
	public void openCardReader(final Handler handler, final String mode,
			final String alertContent, final long amount) {

		// The blocking read runs on a new thread and every outcome becomes a Handler message;
		// timeout and user cancel are checked on cardType before commResult is looked at.
		new Thread(new Runnable() {

			@Override
			public void run() {
				
					OpenCardReaderResult opencard = Controler
							.OpenCardReader(mode, amount,
									Const.TRANS_CONNECT_TIMEOUT_MILL,
									CommEnum.OPENCARDTYPE.COMBINED, alertContent);

					if (opencard.cardType == CommEnum.SWIPECARDTYPE.TIMEOVER) {
						handler.sendEmptyMessage(Msg.CARD_READ_TIMEOUT);
					} else if (opencard.cardType == CommEnum.SWIPECARDTYPE.USERCACEL) {
						handler.sendEmptyMessage(Msg.CARD_READ_CANCEL);
					} else {
						// On NOERROR, CARD_READING is sent first, then the card type picks the
						// next step: magnetic stripe or FORCEIC reads the tracks, ICCARD sends
						// PLUG_IN, and anything else is SWIPE_EXCEPTION.
						if (opencard.commResult
								.equals(CommEnum.COMMRET.NOERROR)) {
							// 读卡开始
							handler.sendEmptyMessage(Msg.CARD_READING);
							if ((opencard.cardType == CommEnum.SWIPECARDTYPE.MAGCARD)
									|| (opencard.cardType == CommEnum.SWIPECARDTYPE.FORCEIC)) {
								
								System.out.println("开始调用读卡指令");
								ReadMagcardResult rm = Controler
										.ReadMagcard(
												CommEnum.READCARDTRACK.COMBINED_N,
												CommEnum.PANMASK.NOMASK);
								System.out
										.println("读卡结束");
								if (rm.commResult.equals(CommEnum.COMMRET.NOERROR)) {
									ReadCardResult result = new ReadCardResult();
									// Every 'D' becomes '=' and every 'F' is removed, so "123D45F"
									// becomes "123=45"; the expiry date is passed through as read.
									String sPan = rm.sPan.replace("D", "=")
											.replace("F", "");
									String sTrack2 = rm.sTrack2.replace(
											"D", "=").replace("F", "");
									result.setCardNo(sPan);
									result.setSecondTrackData(sTrack2);
									result.setEffectiveDate(rm.sExpData);
									Message message = handler
											.obtainMessage(Msg.SWIPE_SUCCESS);
									message.obj = result;
									message.sendToTarget();
								} else {
									// A track read timeout maps to CARD_READ_TIMEOUT like an
									// OpenCardReader timeout; every other error is
									// SWIPE_EXCEPTION.
									if (rm.commResult
											.equals(CommEnum.COMMRET.TIMEOUT)) {
										handler.sendEmptyMessage(Msg.CARD_READ_TIMEOUT);
									} else {
										handler.sendEmptyMessage(Msg.SWIPE_EXCEPTION);
									}
								}
							} else if (opencard.cardType == CommEnum.SWIPECARDTYPE.ICCARD) {

								handler.sendEmptyMessage(Msg.PLUG_IN);
							} else if (opencard.cardType == CommEnum.SWIPECARDTYPE.FORCEIC) {

								handler.sendEmptyMessage(Msg.SWIPE_EXCEPTION);
							} else {
								handler.sendEmptyMessage(Msg.SWIPE_EXCEPTION);
							}
						} else {
							if (opencard.commResult
									.equals(CommEnum.COMMRET.TIMEOUT)) {
								handler.sendEmptyMessage(Msg.CARD_READ_TIMEOUT);
							} else {
								handler.sendEmptyMessage(Msg.SWIPE_EXCEPTION);
							}
						}
					}
				

			}
		}).start();
	}

	/**
	 * Anything non-null other than the exact strings "0" and "false" counts as true, so "1" and
	 * "FALSE" both give true and null gives false.
	 */
	public boolean parseBoolean(String status) {
		boolean rtn = false;
		try {
			if (status != null && !status.equals("0")
					&& !status.equals("false")) {
				rtn = true;
			}
		} catch (Exception e) {
		}
		return rtn;
	}

	/*
	 * IC卡二次授权（非 Javadoc）
	 * 
	 * @see
	 * com.zalraria.device.controller.AbstractDeviceController#secondIssuance
	 * (java.lang.String, byte[])
	 */
	@Override
	public void secondIssuance(String resCode, byte[] issuerData) {
		boolean errorFlag = false;
		try {
			if (lastEmvControllerListener == null)
				return;

			// A response code of exactly "00" is passed as approval and any other code as decline;
			// a null code or null issuerData throws here and falls into the error path below.
			EmvDealOnlineRspResult result = Controler.EmvDealOnlineRsp(
					resCode.equals("00"), issuerData, issuerData.length);
			if (result.commResult.equals(CommEnum.COMMRET.NOERROR)
					&& result.authResult != null
					&& result.authResult.equals(CommEnum.EMVDEALONLINERSP.SUCC)) {
				Controler.EndEmv();
				lastEmvControllerListener.onEmvFinished(true, null);
				return;
			}
			// On every other path EMV is ended, then ended again if an exception occurred, and the
			// listener gets onEmvFinished(false, null).
			Controler.EndEmv();
		} catch (Exception e) {
			errorFlag = true;
		}
		// 出错时再次结束EMV流程
		if (errorFlag) {
			Controler.EndEmv();
		}
		try {
			// The failure callback is wrapped so an exception thrown by the listener does not
			// escape secondIssuance.
			lastEmvControllerListener.onEmvFinished(false, null);
		} catch (Exception e) {
		}
	}

	/*
	 * 启动IC卡EMV流程（非 Javadoc）
	 * 
	 * @see
	 * com.zalraria.device.controller.AbstractDeviceController#startEmv(com
	 * .zalraria.device.listener.EmvControllerListener, int,
	 * java.math.BigDecimal)
	 */
	@Override
	public void startEmv(final EmvControllerListener listener, int transType,
			BigDecimal amount) {
		// Kept for secondIssuance, which reports the end of this same transaction to this
		// listener.
		lastEmvControllerListener = listener;
		long amt = 0;
		try {
			// Any transType other than 0, 2 or 31 stays FUNC_SALE; a null amount is sent as 0.
			CommEnum.TRANSTYPE type = CommEnum.TRANSTYPE.FUNC_SALE;
			// 0: 消费, 2: 消费撤销, 31: 余额查询
			if (transType == 0) {
				type = CommEnum.TRANSTYPE.FUNC_SALE;
			} else if (transType == 2) {
				type = CommEnum.TRANSTYPE.FUNC_VOID_SALE;
			} else if (transType == 31) {
				type = CommEnum.TRANSTYPE.FUNC_BALANCE;
			}
			if (amount != null) {
				// The amount arrives in yuan and the reader takes cents: 12.99 becomes 1299.
				amt = amount.movePointRight(2).longValue();
			}

			StartEmvResult result = Controler.StartEmv(amt, 0, type,
					CommEnum.ECASHPERMIT.FORBIT, CommEnum.EMVEXECTYPE.FULL,
					CommEnum.FORCEONLINE.YES);
			// The connection is checked only after StartEmv returns, so a dropped link throws
			// DeviceOutofLineException into the catch, which ends EMV and calls onError.
			if (!this.isConnected()) throw new DeviceOutofLineException("device not connect!");
			
			// A communication error asks the listener to fall back through onFallback, REJECT or
			// FAIL becomes onError with the result name, and any other result reads the card data
			// for online authorisation.
			if (!result.commResult.equals(CommEnum.COMMRET.NOERROR)) {
				listener.onFallback();
			} else if (!result.execResult.equals(CommEnum.STARTEMVRESULT.REJECT)
					&& !result.execResult.equals(CommEnum.STARTEMVRESULT.FAIL)) {
				GetEmvDataResult emvDataResult = Controler.GetEmvData(type,
						true);
				if (!emvDataResult.commResult.equals(CommEnum.COMMRET.NOERROR)) {
					listener.onError(new Exception("获取EMV数据错误"));
					Controler.EndEmv();
				} else {
					// Card data is cleaned the same way as a magnetic read and the TLV data is
					// handed over as field 55; EMV is not ended on this path, and on it only
					// secondIssuance calls EndEmv.
					ReadCardResult cardInfo = new ReadCardResult();
					String pan = emvDataResult.pan.replace("D", "=").replace(
							"F", "");
					String track2 = emvDataResult.track2.replace("D", "=")
							.replace("F", "");
					cardInfo.setCardNo(pan);
					cardInfo.setCardSequenceNumber(emvDataResult.pansn);
					cardInfo.setSecondTrackData(track2);
					cardInfo.setEffectiveDate(emvDataResult.expiredate);
					cardInfo.setField55Data(emvDataResult.tlvData);
					listener.onRequestOnline(cardInfo);
				}
			} else {
				listener.onError(new Exception("IC卡执行流程出错:"
						+ result.execResult.name()));
			}

		} catch (Exception ex) {
			// EndEmv is attempted before onError and its own exception is ignored, so the listener
			// still hears the original error.
			try {
				Controler.EndEmv();
			} catch (Exception e) {
			}
			listener.onError(ex);
		}
	}

	/*
	 * 更新工作密钥（非 Javadoc）
	 * 
	 * @see
	 * com.zalraria.device.controller.AbstractDeviceController#updateWorkingKey
	 * (byte[])
	 */
	@Override
	public void updateWorkingKey(byte[] data) {
		// data must hold at least 40 bytes laid out as PIN key 0-15, PIN check value 16-19, MAC
		// key 20-27, 8 skipped bytes 28-35 and MAC check value 36-39; a shorter array makes
		// arraycopy throw IndexOutOfBoundsException.
		byte[] pinKey = new byte[16];
		byte[] macKey = new byte[8];
		byte[] pinKeyCV = new byte[4];
		byte[] macKeyCV = new byte[4];

		int index = 0;
		System.arraycopy(data, index, pinKey, 0, pinKey.length);
		index += pinKey.length;

		System.arraycopy(data, index, pinKeyCV, 0, pinKeyCV.length);
		index += pinKeyCV.length;

		System.arraycopy(data, index, macKey, 0, macKey.length);
		index += macKey.length;

		index += 8;
		System.arraycopy(data, index, macKeyCV, 0, macKeyCV.length);
		index += macKeyCV.length;

		// The whole data array is sent with its full length to key index 0 as a double-length work
		// key; a communication error or rejected load raises DeviceRTException 1009.
		LoadWorkKeyResult result = Controler.LoadWorkKey(CommEnum.KEYINDEX.INDEX0,
				CommEnum.WORKKEYTYPE.DOUBLE, data, data.length);
		if ((!result.commResult.equals(CommEnum.COMMRET.NOERROR))
				|| (!result.loadResult)) {
			throw new DeviceRTException(1009, "工作密钥写入失败");
		}
	}

}
