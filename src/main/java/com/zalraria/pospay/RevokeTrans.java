/*
 * Voids the transaction held in App by reading the card, collecting a PIN and sending a revoke
 * request on a background task. A swipe or the EMV kernel's online request stores the card data in
 * swipResult and sets isOnline. pinInputHandler then asks for the PIN, and onPinInputResult starts
 * RevokeTask. On a "00" reply, an IC card goes through second issuance, whose end in onEmvFinished
 * leads to signature, while a swiped card goes straight to signature. The trace number is advanced
 * after both success and failure.
 */
package com.zalraria.pospay;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.zalraria.common.AppConfig;
import com.zalraria.core.RequestData;
import com.zalraria.core.ResponseData;
import com.zalraria.device.CardType;
import com.zalraria.device.Msg;
import com.zalraria.device.ReadCardResult;
import com.zalraria.model.TransDetail;
import com.zalraria.protocol.message.TransactionMessage;
import com.zalraria.ui.App;
import com.zalraria.ui.PwdInputActivity;
import com.zalraria.ui.dialog.TradeProcessDialog;
import com.zalraria.utils.NumericUtils;
import com.zalraria.utils.PayUtils;
import com.zalraria.utils.SoundUtils;

import java.math.BigDecimal;

public class RevokeTrans extends BaseTrans {
	private static final String TAG = RevokeTrans.class.getName();
	/**
	 * Must be true before RevokeTask will send anything; it is static, so every RevokeTrans
	 * instance shares the same flag.
	 */
	private static boolean isOnline = false;
	/**
	 * Set by onFallback so the next swipe of a chip card is accepted as a magnetic swipe instead
	 * of being sent back to the chip reader; one accepted swipe clears it.
	 */
	private boolean isFallBack = false;
	/**
	 * Marks that the EMV kernel is finishing after the host reply, so onEmvFinished goes to
	 * signature and onError stays silent.
	 */
	public boolean isSecondIssuance = false;
	private TransDetail transDetail;
	ResponseData responseData = null;
	public RevokeTrans(Bundle bundle, Handler handler) {
		super(bundle, handler);
		// The transaction being revoked; its amount, not the bundle's, feeds both the request and
		// the EMV kernel.
		transDetail = App.getInstance().getTransDetail();
	}

	@Override
	public boolean isOpenCardReader() {
		return true;
	}

	class RevokeTask extends AsyncTask<String, String, Boolean> {

		@Override
		protected Boolean doInBackground(String... string) {
			
			try {
				// Unless a card flow reached the online step, the task reports failure without
				// sending a request.
				if(!isOnline){
					return false;
				}
				swipResult.setCardType(moduleType);
				swipResult.setAmount(transDetail.getTxAmt()); 
				responseData = RequestHandler.sendRevokeRequest(swipResult, transDetail,
						new ITransHandler.RequestListener() {
					@Override
					public void request(TransactionMessage.TransactionRequest request, RequestData data) {
						TradeProcessDialog.startCountdown();
					}
				});
				// A null response makes the respCode check below throw, and the catch turns that
				// into false.
				Log.i(TAG, "撤销响应码："+ ((responseData!=null)?responseData.getRespCode():"返回码为空"));
				if (!"00".equals(responseData.getRespCode())) {
					return false;
				}
			} catch (Exception e) {
				return false;
			}
			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			try {
				// Cleared before branching so the processing flag is reset on every outcome,
				// including an exception.
				App.getInstance().setTransProcessing(false);
				if (result) {
					
					if(moduleType==CardType.ICCARD){
						isSecondIssuance = true;
						// The chip needs the host's response code and IC data to finish, so the
						// raw last response is parsed again here.
						TransactionMessage.TransactionResponse resp = RequestHandler.parseResponseData(RequestHandler.lastResponseData);
						getController().secondIssuance(resp.getResponseCode(), resp.getIcCardTranData());
					}
					else if(moduleType==CardType.SWIPER){
						signature(2);
					}
						
					// The trace number moves on whether the revoke succeeds or fails, so a retry
					// never reuses it.
					upTraceNo(true);
					if (transHandlerListener != null)
						transHandlerListener.onTransSucceed();
				} else {
					// No response means the failure message is skipped and only the listener is
					// told.
					if(responseData != null){
						transFails("撤销失败：" + responseData.getRespCode() + " "
								+ responseData.getRespMsg());
					}
					upTraceNo(true);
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
			super.onPreExecute();
			TradeProcessDialog.show(getContext(), TradeProcessDialog.TradeStatus.NETWORK, "正在撤销交易，请稍后");
			TradeProcessDialog.startCountdown();
		}
	}

	@Override
	public Long getTxAmount() {
		// Any format or parse failure of the bundle amount is swallowed and leaves 0.
		Long amount = 0l;
		try {
			amount = NumericUtils.parseLong((PayUtils.formatAmountYTF(bundle
					.getString("amount"))));
		} catch (Exception e) {

		}
		return amount;
	}

	@Override
	public void deviceConnected() {

	}

	@Override
	public String getTransName() {
		return "撤销";
	}

	@Override
	public void icCardHandler() {
		// Set before the EMV thread starts so RevokeTask and onPostExecute take the IC branch.
		moduleType= CardType.ICCARD;
		new Thread() {
			public void run() {
				try {
					// Reset so onEmvFinished treats the kernel's first completion as the card read
					// rather than as the end of an online step.
					isOnline = false;
					String rmbAmount = PayUtils
							.formatAmountFTY(transDetail.getTxAmt());
					BigDecimal amount = new BigDecimal(rmbAmount); // 设置金额
					getController().startEmv(RevokeTrans.this, 2, amount);
					
				} catch (Exception e) {
					transFails("电子现金交易异常" + e.getMessage());
				}
			};
		}.start();
	}

	@Override
	public void onError(Exception e) {
		// An error during second issuance only clears the flag; any other error is reported as a
		// failure.
		if(isSecondIssuance){
			isSecondIssuance = false;
		}else{
			transFails("交易异常，试重试");
		}
	}


	@Override
	public void onRequestOnline(ReadCardResult result) throws Exception {
		// The EMV kernel asks to go online: keep its card data and move on to PIN entry.
		isOnline = true;
		swipResult = result;
		pinInputHandler();
	}

	@Override
	public void onSwiperResult(ReadCardResult result) {
		try {
			isOnline = true;
			swipResult = result;
			String tracks = result.getSecondTrackData();
			// Track 2 after '=' begins with four expiry digits, so index 4 is the first
			// service-code digit: for "49122010000" it is "2", a chip card. A track without '='
			// throws and is reported as SWIPE_EXCEPTION.
			String f35 = tracks.split("=")[1];
			String servicecode = f35.substring(4, 5);
			// Unless fallback was requested, a chip card is sent back to the reader and no PIN is
			// asked for.
			if (!isFallBack && ("2".equals(servicecode) || "6".equals(servicecode))) {
				showMessage("IC卡，请插卡...");
				SoundUtils.cardRead1Voice();
				TradeProcessDialog.show(getContext(), TradeProcessDialog.TradeStatus.CARD_READER, "IC卡，请插卡...");
				String message = "交易金额"+bundle.getString("amount")+"元\nIC卡，请插卡...";
				getController().openCardReader(handler, getTransName(),message, getTxAmount());
				return;
			}
			// Fallback is used up by this one swipe.
			isFallBack = false;
			moduleType = CardType.SWIPER;
			pinInputHandler();
		} catch (Exception e) {
			handler.sendEmptyMessage(Msg.SWIPE_EXCEPTION);
		}
	}

	@Override
	public void onFallback() throws Exception {
		// Runs on a worker thread; the dialog is posted to the UI thread while the reader is
		// reopened from here.
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				try {
					// Set before the reader reopens so the next swipe is not redirected to the
					// chip reader.
					isFallBack = true;
					
					showMessage("交易异常，请重新刷卡...");
					getContext().runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							TradeProcessDialog.show(getContext(),TradeProcessDialog.TradeStatus.CARD_READER, "交易异常，请重新刷卡...");
							
						}
					});
					bundle.getString("amount");
					getController().openCardReader(handler,
							getTransName(),	"交易异常，请重新刷卡...", getTxAmount());
					SoundUtils.cardRead2Voice();
					
				} catch (Exception e) {
					e.printStackTrace();
					transFails("打开刷卡器异常");
				}
				
			}
		}).start();
		
	}

	@Override
	public void onPinInputResult(byte[] pinData) {
		// swipResult must already be set by a card read; the PIN is attached before the request is
		// sent.
		swipResult.setPin(pinData);
		new RevokeTask().execute();
	}

	
	@Override
	public void pinInputHandler() {
		SoundUtils.pinVoice();
		getContext().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				TradeProcessDialog.show(getContext(),TradeProcessDialog.TradeStatus.PIN, "请输入密码");
			}
		});
		// A device with a hardware keypad takes the PIN through the handler; otherwise
		// PwdInputActivity is started with the card number and amount.
		if (AppConfig.getInstance().getDeviceType().isHavKeyboard())
			pinInput(handler, swipResult.getCardNo(), "请输入密码");
		else {
			Intent intent = new Intent(getContext(), PwdInputActivity.class);
			intent.putExtra("cardNo", swipResult.getCardNo());
			intent.putExtra("amount", "￥" + bundle.getString("amount"));
			getContext().startActivity(intent);
		}
	}


	@Override
	public void onEmvFinished(boolean isSuccess, ReadCardResult data)
			throws Exception {
		// After second issuance this leads to signature; before going online a success forwards
		// the card data to onRequestOnline and a failure is reported; once online nothing happens.
		if (isSecondIssuance) {
			signature(2);
		}else if(!isOnline){
			if(isSuccess){
				swipResult = data;
				onRequestOnline(data);
			}
			else
				transFails("撤销失败");
		}
	}

	@Override
	public String getShowMessage() {
		
		// Shows the original transaction amount, formatted by formatAmountFTY.
		return "撤销金额:"+PayUtils.formatAmountFTY(transDetail.getTxAmt())+"元\n请刷卡或插入IC卡...";
	}



}
