/*
 * Runs a card sale. A chip card goes through EMV via icCardHandler, while a swiped magstripe is
 * checked for a chip service code and is sent back for insertion unless a fallback is active. Both
 * paths end in pinInputHandler, which collects the PIN on the device keyboard or through
 * PwdInputActivity, after which onPinInputResult starts ConsumeTask to send the sale. The static
 * isOnline flag gates both the EMV result and the request. A lost response is checked against the
 * last stored transaction before a reversal is started.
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
import com.zalraria.model.TradeInfo;
import com.zalraria.protocol.message.TransactionMessage;
import com.zalraria.ui.App;
import com.zalraria.ui.ElectronicSignatureActivity;
import com.zalraria.ui.PwdInputActivity;
import com.zalraria.ui.dialog.TradeProcessDialog;
import com.zalraria.utils.NumericUtils;
import com.zalraria.utils.PayUtils;
import com.zalraria.utils.SoundUtils;
import com.zalraria.utils.UserUtils;

import java.math.BigDecimal;

/**
 * 消费处理类
 */
public class ConsumeTrans extends BaseTrans {
	private static final String TAG = ConsumeTrans.class.getName();
	public boolean isSecondIssuance = false;	// 是否需要二次签发
	/**
	 * Static, so every ConsumeTrans instance shares this value; onEmvFinished acts only while it
	 * is false.
	 */
	private static boolean isOnline = false;	// 是否联机
	/**
	 * Set by onFallback so that the next swipe of a chip card is accepted as magstripe; cleared
	 * once such a swipe gets through.
	 */
	private boolean isFallBack = false;			// 是否降级
	/**
	 * 
	 * 消费处理
	 * @param bundle 消费信息bundle
	 * @param handler 传递bundle的UIhandler
	 */
	public ConsumeTrans(android.os.Bundle bundle, android.os.Handler handler) {
		super(bundle,handler);
	}

	@Override
	public void deviceConnected() {
		
	}

	@Override
	public String getShowMessage() {
		return "交易金额"+bundle.getString("amount")+"元\n请刷卡或插入IC卡...";
	}

	@Override
	public String getTransName() {
		return "收款";
	}

	@Override
	public Long getTxAmount() {
		String strAmount = bundle.getString("amount");
		Long longAmount = 0L;
		try {
			// The bundle holds the amount as text shown in yuan; formatAmountYTF converts it and
			// parseLong reads the result, and a missing or malformed amount yields 0 instead of an
			// exception.
			longAmount = NumericUtils.parseLong(PayUtils.formatAmountYTF(strAmount));
		} catch (Exception e) {
		}
		return longAmount;
	}
	
	@Override
	public void icCardHandler() {
		this.moduleType = CardType.ICCARD;
		new Thread() {
			@Override
			public void run() {
				try {
					//刚进插卡交易
					isOnline = false;
					String amount = bundle.getString("amount");
					// new BigDecimal throws on a null or non-numeric amount, and that exception is
					// reported as a failure message.
					getController().startEmv(ConsumeTrans.this, 0, new BigDecimal(amount));
				} catch (Exception e) {
					transFails("电子现金交易异常"+e.getMessage());
				}
			}
		}.start();
	}

	@Override
	public boolean isOpenCardReader() {
		return true;
	}

	@Override
	public void onEmvFinished(boolean success, ReadCardResult swipResult) throws Exception {
		if (isSecondIssuance) {
			//二次签发
		}
		// When isOnline is already true the callback is ignored, so a finish that arrives after
		// the online step does not start a second PIN entry.
		if (!isOnline) {
			if (success) {
				this.swipResult = swipResult;
				onRequestOnline(swipResult);
			} else {
				transFails("读卡失败，交易取消");
			}
		}
	}

	@Override
	public void onError(Exception e) {
		// An error while isSecondIssuance is set, which is during the issuer-data step after an
		// approved sale, only clears the flag and sends no failure message.
		if (isSecondIssuance) {
			isSecondIssuance = false;
		} else {
			transFails("交易异常,请重试");
		}
	}

	@Override
	public void onFallback() throws Exception {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// Set before the reader is reopened so that onSwiperResult skips the chip
					// check on the next swipe.
					isFallBack = true;
					getContext().runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							TradeProcessDialog.show(getContext(), TradeProcessDialog.TradeStatus.CARD_READER, "交易异常，请重新刷卡...");
						}
					});
					getController().openCardReader(handler,getTransName(),"交易异常，请重新刷卡...",getTxAmount());
					SoundUtils.cardRead2Voice();
				} catch (Exception e) {
					e.printStackTrace();
					transFails("打开刷卡器异常");
				}
			}
		}).start();
	}

	@Override
	public void onPinInputResult(byte[] pin) {
		// swipResult must already be set by onRequestOnline or onSwiperResult; the PIN is attached
		// to it before the request task reads it.
		swipResult.setPin(pin);
		new ConsumeTask().execute("");
	}

	@Override
	public void onRequestOnline(ReadCardResult swipResult) throws Exception {
		isOnline = true;
		this.swipResult = swipResult;
		pinInputHandler();
	}

	@Override
	public void onSwiperResult(ReadCardResult swipResult) {
		try {
			isOnline = true;
			this.swipResult = swipResult;
			// Track 2 is split at '='; index 4 of the part after it is the first service-code
			// digit after the four-digit expiry, so "=25122..." gives "2".
			String[] items = swipResult.getSecondTrackData().split("=");
			String serviceCode = items[1].substring(4, 5);
			// A service code starting with 2 or 6 marks a chip card; without a fallback the reader
			// is reopened for insertion and PIN entry is skipped.
			if (!isFallBack&&("2".equals(serviceCode) || "6".equals(serviceCode))) {
				/* 是芯片卡 刷磁或插入芯片 */
				SoundUtils.cardRead1Voice();
				TradeProcessDialog.show(getContext(),TradeProcessDialog.TradeStatus.CARD_READER, "IC卡，请插卡...");
				String showMessage = "交易金额"+bundle.getString("amount")+"元\nIC卡，请插卡...";
				getController().openCardReader(handler,getTransName(),showMessage,getTxAmount());
				return;
			}else{
				// Any accepted swipe clears the fallback, so a later chip-card swipe is redirected
				// to insertion again.
				isFallBack = false;
			}
			this.moduleType = CardType.SWIPER;
			/* 如果没有输入密码，则需要输入 */
			pinInputHandler();
		} catch (Exception e) {
			// A track with no '=' or too few characters after it throws in the parsing above and
			// ends here as a swipe exception.
			handler.sendEmptyMessage(Msg.SWIPE_EXCEPTION);	/* 刷卡失败 */
		}
	}

	public void pinInputHandler() {
		SoundUtils.pinVoice();
		getContext().runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				TradeProcessDialog.show(getContext(), TradeProcessDialog.TradeStatus.PIN, "请输入密码");
			}
		});
		// Devices with a keyboard take the PIN through the controller; other devices start
		// PwdInputActivity with the card number and amount.
		if (AppConfig.getInstance().getDeviceType().isHavKeyboard()) {
			pinInput(handler, swipResult.getCardNo(), "请输入密码");
		} else {
			Intent intent = new Intent(getContext(), PwdInputActivity.class);
			intent.putExtra("cardNo", swipResult.getCardNo());
			intent.putExtra("amount", "￥"+bundle.getString("amount"));
			getContext().startActivity(intent);
		}
	}

	/**
	 * 收款请求任务
	 */
	class ConsumeTask extends AsyncTask<String, String, Boolean> {

		//请求异常时，查询最后一笔交易明细确认交易是否已完成
		private boolean isGetTransDetailSuccess = false;
		//请求异常且未找到该笔交易时，应答丢失需要冲正
		private boolean isNeedReversal = false;
		TradeInfo tradeInfo = null;

		@Override
		protected Boolean doInBackground(String... params) {
			try {
				// If not online, this returns failure without sending a request.
				if(!isOnline){
					return false;
				}
				String amount = PayUtils.formatAmountYTF(bundle.getString("amount"));
				// The amount is converted again and set on the read result together with the card
				// interface type before the request is sent.
				swipResult.setAmount(amount);
				swipResult.setCardType(moduleType);
				ResponseData responseData = 
						RequestHandler.sendConsumeRequest(swipResult, new RequestListener() {
					
					@Override
					public void request(TransactionMessage.TransactionRequest request, RequestData data) {
						TradeProcessDialog.startCountdown();	//启动倒计时
					}
				});
				Log.i(TAG, "收款响应码："+(responseData!=null?responseData.getRespCode():"返回码为空"));
				// A null response makes this call throw, so control goes to the catch block and
				// its lost-response handling.
				if ("A0".equals(responseData.getRespCode())) {
					/* 二次请求 */
				}
				// Only code 00 counts as success; any other code returns false.
				return "00".equals(responseData.getRespCode());
			} catch (Exception e) {
				e.printStackTrace();
				// On an exception, the last stored transaction is compared by appFlowNo with
				// RequestHandler.lastIsoRequest; a match means the sale went through, and it is
				// treated as a success.
				tradeInfo = UserUtils.getLastTransDetail(getContext());
				if (tradeInfo != null&&tradeInfo.appFlowNo.equals(RequestHandler.lastIsoRequest.getAppFlowNo())) {
					isGetTransDetailSuccess = true;
					return true;
				}
				// When no record matches, the outcome is unknown, so onPostExecute starts a
				// reversal.
				isNeedReversal = true;
			}
			return false;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			try {
				// The processing flag is cleared first, so it is reset on every outcome, including
				// when a later step throws.
				App.getInstance().setTransProcessing(false);
				if (result) {
					// A sale confirmed from the stored record skips the issuer-data step and
					// reuses that TradeInfo for the signature screen.
					if(isGetTransDetailSuccess){					
						App.getInstance().setTradeInfo(tradeInfo);
						Intent i = new Intent(getContext(),ElectronicSignatureActivity.class);
						getContext().startActivity(i);
					}else{
						if (moduleType == CardType.ICCARD) {
							// Set before secondIssuance so that an onError from that step is
							// absorbed rather than reported as a failed sale.
							isSecondIssuance = true;
							TransactionMessage.TransactionResponse responseMessage = RequestHandler.parseResponseData(RequestHandler.lastResponseData);
							getController().secondIssuance(responseMessage.getResponseCode(), responseMessage.getIcCardTranData());
						}
						signature(1);
					}
					
					// The trace number advances once per attempt, here on success and in the
					// failure branch below.
					upTraceNo(true);

					if(transHandlerListener!=null){
						transHandlerListener.onTransSucceed();
					}
				} else {
					// 有响应且响应码不是98时才通知失败
					boolean notifyFailed = false;
					upTraceNo(true);
					if (isNeedReversal) {
						// 应答丢失（通讯异常、超时）：冲正，不通知失败
						reversalTransThread("收款失败：无应答");
					} else if (RequestHandler.lastResponseData != null) {
						transFails("收款失败：" + RequestHandler.lastResponseData.getRespCode()+" "+ RequestHandler.lastResponseData.getRespMsg());
						// A response code of "98" (no answer from the issuer) shows the failure
						// message, does not call onTransFailed, and is reversed.
						if (!"98".equals(RequestHandler.lastResponseData.getRespCode())) {
							notifyFailed = true;
						} else {
							reversalTransThread("收款失败：" + RequestHandler.lastResponseData.getRespCode());
						}
					} else {
						transFails("收款失败：无响应");
					}
					if(transHandlerListener!=null&&notifyFailed){
						transHandlerListener.onTransFailed();
					}
				}
			} catch (Exception e) {
				// Any exception in these steps is reported only through onTransFailed, with no
				// TRANS_FAIL message.
				if(transHandlerListener!=null){
					transHandlerListener.onTransFailed();
				}
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			SoundUtils.requstVoice();
			TradeProcessDialog.show(getContext(), TradeProcessDialog.TradeStatus.NETWORK, "正在收款请求，请稍后");
		}

	}
}
