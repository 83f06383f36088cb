/*
 * Downloads a terminal master key in a background task started when the device connects. calcKlk
 * encrypts a random 16-character number under PK, and that klk is sent with the download request.
 * On a "00" reply, installMasterKey cuts the encrypted key and check value from the terminal-key
 * field, decrypts the key through calcKek and loads it into the device controller. Success marks
 * the master key loaded and clears sign-in; failure shows an error and notifies the listener.
 */
package com.zalraria.pospay;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.newland.mtype.DeviceRTException;
import com.newland.mtype.util.ISOUtils;
import com.zalraria.core.RequestData;
import com.zalraria.core.ResponseData;
import com.zalraria.core.util.DesUtils;
import com.zalraria.device.field.Field_63_ICCardParam;
import com.zalraria.device.field.Field_63_ICRIDParam;
import com.zalraria.protocol.message.TransactionMessage;
import com.zalraria.ui.App;
import com.zalraria.ui.dialog.TradeProcessDialog;
import com.zalraria.utils.PayUtils;
import com.zalraria.utils.SoundUtils;

/**
 * 主密钥下载
 *
 */
public class MainKeyTrans extends BaseTrans {
	private static final String TAG = MainKeyTrans.class.getName();
	/**
	 * calcKek uses its getBytes result as raw key bytes, and calcKlk passes the text itself to the
	 * string form of encodeDESede.
	 */
	private static final String PK = "3132333435363738";
	Field_63_ICCardParam iccardParam = null;
	Field_63_ICRIDParam icRidParam = null;


	public MainKeyTrans(Bundle transData, Handler handler) {
		super(transData, handler);
	}

	@Override
	public String getTransName() {
		return "";
	}

	/**
	 * 获取密钥
	 */
	public byte[] calcKek(byte[] pk, byte[] klk) {

		// Two decryptions in fixed order, first under PK's bytes and then under klk, with no
		// re-encryption step. Any failure is rethrown as DeviceRTException 1010 instead of
		// returning null.
		try {
			pk = DesUtils.decodeDESede(pk, PK.getBytes());
			pk = DesUtils.decodeDESede(pk, klk);
		} catch (Exception e) {
			throw new DeviceRTException(1010,"主密钥写入失败");	
		}
		return pk;
	}

	/**
	 * 临时主密钥
	 * 
	 * @return
	 */
	public byte[] calcKlk() {
		// A new random value on each call, so each download uses a different klk; an encryption
		// failure is swallowed, and hex2byte then receives the initial value.
		String mKey = PayUtils.getRandomNumber(16);
		String klkHex = "";
		try {
			klkHex = DesUtils.encodeDESede(mKey, PK);
		} catch (Exception e1) {
		}
		return ISOUtils.hex2byte(klkHex);
	}

	@Override
	public void deviceConnected() {
		new InitializeTask().execute();
	}

	/**
	 * 写入主密钥
	 * 
	 * @param klk
	 * @param responseKey
	 */
	private void installMasterKey(byte[] klk, byte[] responseKey) {
		// Layout read from the reply: byte 0 is skipped, bytes 1–16 hold the encrypted key and
		// bytes 17–24 the check value. A reply shorter than 25 bytes makes arraycopy throw, which
		// doInBackground turns into failure.
		byte[] mk = new byte[16];
		byte[] check = new byte[8];
		// 写入密钥
		System.arraycopy(responseKey, 1, mk, 0, mk.length);
		System.arraycopy(responseKey, 17, check, 0, check.length);
		
		System.out.println(""+ISOUtils.hexString(check));
		
		byte[] kek = calcKek(mk, klk);
		
		// The check value goes to loadMainKey unchanged, alongside the key decrypted by calcKek.
		getController().loadMainKey(kek, check);
	}

	/**
	 * async task
	 */
	class InitializeTask extends AsyncTask<String, String, Boolean> {

		@Override
		protected void onPreExecute() {
			SoundUtils.requstVoice();
			TradeProcessDialog.show(getContext(), TradeProcessDialog.TradeStatus.NETWORK,
					"正在下载主密钥，请稍后");
			super.onPreExecute();
		}

		@Override
		protected Boolean doInBackground(String... params) {
			try {
				// 生成临时主密钥
				byte[] klk = calcKlk();
				// 下载主密钥
				ResponseData responseData = RequestHandler.sendDownMasterKeyMsg(
						klk, new ITransHandler.RequestListener() {
							// Restarts the dialog countdown when the download request is sent.
							@Override
							public void request(TransactionMessage.TransactionRequest requestMsg, RequestData requestData) {
								TradeProcessDialog.startCountdown();
							}
						});
				Log.i(TAG, "下载主密钥响应码："
						+ (responseData != null ? responseData.getRespCode()
								: ""));
				if (!"00".equals(responseData.getRespCode()))
					return false;

				// 解析响应数据
				final TransactionMessage.TransactionResponse response = RequestHandler
						.parseResponseData(RequestHandler.lastResponseData);
				// 保存key
				installMasterKey(klk, response.getTerminalKey());
				// Set only if installMasterKey returned without throwing; marking the key loaded
				// also clears the sign-in state.
				App.getInstance().getDeviceParams().setMainKeyLoaded(true);
				App.getInstance().getDeviceParams().setSignIn(false);
				
				return true;
			} catch (Exception e) {
				// 外层异常失败
				return false;
			}
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			// On failure, transFails shows the error before the optional listener is told.
			App.getInstance().setTransProcessing(false);

			// 释放交易标记
			if (result) {
				if (transHandlerListener != null)
					transHandlerListener.onTransSucceed();
			} else {
				transFails("主密钥下载失败");
				if (transHandlerListener != null)
					transHandlerListener.onTransFailed();
			}
		}

		@Override
		protected void onProgressUpdate(String... values) {
			super.onProgressUpdate(values);
		}
	}

}
