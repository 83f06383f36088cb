/*
 * Signs the terminal in: deviceConnected starts SignInTask, which sends a sign-in request. On
 * response code "00" it installs the working key from the reply, advances the trace number, stores
 * the batch number and marks the device signed in. Failures are sent to the handler as
 * Msg.TRANS_FAIL unless the bundle turns fail messages off, and isShowSuccessMessage controls the
 * success message in the same way. The listener hears the outcome in every case, and the
 * responseData field carries the reply from the task into updateWorkKey.
 */
package com.zalraria.pospay;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.zalraria.core.RequestData;
import com.zalraria.core.ResponseData;
import com.zalraria.core.exception.NetworkRequestException;
import com.zalraria.core.exception.TransResponseException;
import com.zalraria.device.Msg;
import com.zalraria.protocol.message.TransactionMessage;
import com.zalraria.ui.App;
import com.zalraria.ui.dialog.TradeProcessDialog;
import com.zalraria.utils.PayUtils;
import com.zalraria.utils.SoundUtils;

public class SignInTrans extends BaseTrans {
	private static final String TAG = SignInTrans.class.getName();
	/**
	 * Written by doInBackground and read by updateWorkKey, so the key update only works after a
	 * reply is stored.
	 */
	ResponseData responseData = null;
	public SignInTrans(Bundle bundle, Handler handler) {
		super(bundle, handler);
	}

	class SignInTask extends AsyncTask<String, String, Boolean> {

		@Override
		protected Boolean doInBackground(String... string) {
			
			try {

				responseData = RequestHandler.sendSigninRequest(new ITransHandler.RequestListener() {
					@Override
					public void request(TransactionMessage.TransactionRequest request, RequestData data) {
						TradeProcessDialog.startCountdown();
				}});
				// 返回的数据为空或者返回不是"00"返回错误
				if (!"00".equals(responseData.getRespCode())) {
					return false;
				}else{
					// Any exception thrown here, an unreadable response among them, returns false
					// before the signed-in flag is set.
					updateWorkKey();
					// The signed-in flag is set only after the working key was installed without
					// error.
					App.getInstance().getDeviceParams().setSignIn(true);
					Log.i(TAG, "签到响应码："+ ((responseData!=null)?responseData.getRespCode():"返回码为空"));
					return true;
				}

				
			} catch (NetworkRequestException e1) {
				// The message is skipped only when the bundle sets isShowFailMessage to false. A
				// missing bundle or key sends Msg.TRANS_FAIL.
				if (bundle != null
						&& !bundle.getBoolean("isShowFailMessage", true)) {
				} else {
					// Each catch sends the same kind of message: "签到失败," plus the exception text
					// under trans_msg.
					Message m = handler.obtainMessage(Msg.TRANS_FAIL);
					Bundle b = new Bundle();
					b.putString("trans_msg", "签到失败," + e1.getMessage());
					m.setData(b);
					m.sendToTarget();
				}
			} catch (TransResponseException e2) {
				if (bundle != null
						&& !bundle.getBoolean("isShowFailMessage", true)) {
				} else {
					Message m = handler.obtainMessage(Msg.TRANS_FAIL);
					Bundle b = new Bundle();
					b.putString("trans_msg", "签到失败," + e2.getMessage());
					m.setData(b);
					m.sendToTarget();
				}
			} catch (Exception e3) {
				if (bundle != null
						&& !bundle.getBoolean("isShowFailMessage", true)) {
				} else {
					Message m = handler.obtainMessage(Msg.TRANS_FAIL);
					Bundle b = new Bundle();
					b.putString("trans_msg", "签到失败," + e3.getMessage());
					m.setData(b);
					m.sendToTarget();
				}
			}
			// Every exception path ends here and returns false.
			return false;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			App.getInstance().setTransProcessing(false);
			try {
				if (result) {
					// A missing bundle or missing key counts as showing the success message.
					if (bundle == null
							|| bundle.getBoolean("isShowSuccessMessage", true)) {
						transSuccess("签到成功");
					}
					if (transHandlerListener != null)
						transHandlerListener.onTransSucceed();
				} else {
					if (transHandlerListener != null)
						transHandlerListener.onTransFailed();
				}
			} catch (Exception e) {
				if (transHandlerListener != null)
					transHandlerListener.onTransFailed();
			}
		}

		@Override
		protected void onPreExecute() {
			TradeProcessDialog.show(getContext(), TradeProcessDialog.TradeStatus.NETWORK, "正在签到");
			super.onPreExecute();
		}

		@Override
		protected void onProgressUpdate(String... values) {
			// Plays the request sound on each progress update.
			SoundUtils.requstVoice();
			super.onProgressUpdate(values);
		}
	}

	private void updateWorkKey() throws TransResponseException {
		try {
			TransactionMessage.TransactionResponse response = RequestHandler.parseResponseData(responseData);
		
			//获取工作密钥
			byte[] terminalKey = response.getTerminalKey();
			//更新工作密钥
			getController().updateWorkingKey(terminalKey);
			//获取批次号、更新指令号
			String customField = response.getCustomField();
			// A null field or one shorter than 8 chars leaves the trace and batch numbers
			// unchanged; otherwise chars 2 to 7 are the batch, so "01000123" gives "000123".
			if(customField!=null && customField.length()>=8){
				String traceNo = getDeviceParams().getTraceNo();
				
				getDeviceParams().setTraceNo(
						PayUtils.adderIncrease(traceNo));
				String batchno = customField.substring(2, 8);
				getDeviceParams().setBatchNo(batchno);
			}
		} catch (TransResponseException e) {
			e.printStackTrace();
			// Rethrown so doInBackground reports the failure and the signed-in flag stays unset.
			throw e;
		}

	}
	@Override
	public void deviceConnected() {
		// Sign-in begins as soon as the device is connected.
		new SignInTask().execute();

	}

	@Override
	public String getTransName() {
		return "签到";
	}

}
