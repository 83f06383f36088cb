/*
 * Provides the shared skeleton for payment transactions: it holds the card read result, PIN, input
 * bundle and a UI Handler, and gives the EMV and PIN callbacks empty defaults for subclasses to
 * override. Outcomes reach the screen as Handler messages (TRANS_SUCCESS, TRANS_FAIL, BALANCE)
 * carrying a string in the message Bundle. The device controller, current activity, device
 * parameters and user info are fetched from the App singleton on each call rather than kept in
 * fields. A reversal runs on a worker thread, reports its outcome as a message, and then advances
 * the trace number through an AsyncTask.
 */
package com.zalraria.pospay;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.zalraria.core.RequestData;
import com.zalraria.core.ResponseData;
import com.zalraria.device.CardType;
import com.zalraria.device.Msg;
import com.zalraria.device.ReadCardResult;
import com.zalraria.device.controller.DeviceController;
import com.zalraria.device.controller.PinInputable;
import com.zalraria.device.controller.Showable;
import com.zalraria.device.listener.EmvControllerListener;
import com.zalraria.model.DeviceParams;
import com.zalraria.model.TradeInfo;
import com.zalraria.model.UserInfo;
import com.zalraria.protocol.message.TransactionMessage;
import com.zalraria.ui.App;
import com.zalraria.ui.ElectronicSignatureActivity;
import com.zalraria.ui.dialog.TradeProcessDialog;
import com.zalraria.utils.PayUtils;
import com.zalraria.utils.SoundUtils;

import java.util.Date;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 交易处理基类
 */
public abstract class BaseTrans implements EmvControllerListener, ITransHandler {
	/* 刷卡结果实体 */
	protected ReadCardResult swipResult;
	/* 输入的密码 */
	protected byte[] pin;
	/* 处理结果监听器 */
	protected TransHandlerListener transHandlerListener;
	/* 传入的参数 */
	protected Bundle bundle;
	/* androidActivity消息处理器 */
	protected Handler handler;
	/* 记录刷卡接口类型 */
	protected CardType moduleType;
	
	/**
	 * UIHandler构造通用交易处理类 handler UI处理器
	 */
	public BaseTrans(android.os.Bundle bundle, android.os.Handler handler) {
		this.handler = handler;
		this.bundle = bundle;
	}

	/**
	 * 获取业务参数检查
	 * @return
	 */
	public boolean checkAvailableDeviceParams() {
		// Returns true only when the parameters exist and the serial, merchant and terminal
		// numbers are each non-null and non-empty; a null params object short-circuits before any
		// getter is called.
		DeviceParams params = getDeviceParams();
		if (params != null && 
				!(params.getSN()==null) && !params.getSN().equals("") &&
				!(params.getMerchantNo() == null) && !params.getMerchantNo().equals("") &&
				!(params.getTerminalNo() == null) && !params.getTerminalNo().equals("")
				) {
			return true;
		}
			return false;
	}

	/**
	 * 获取传入的bundle
	 * 
	 * @return bundle
	 */
	public Bundle getBundle() {
		return bundle;
	}

	/**
	 * 获取上下文Activity
	 * 
	 * @return activity
	 */
	public Activity getContext() {
		// Looked up on every call, so it follows whichever activity App reports as current at that
		// moment, not the one current when this object was built.
		return App.getInstance().getCurrentActivity();
	}

	/**
	 * 获取清算硬件设备
	 * 
	 * @return 硬件
	 */
	public DeviceController getController() {
		return App.getInstance().getController();
	}

	/**
	 * 获取设备参数
	 * 
	 * @return 设备号，商户号，终端号等参数
	 */
	public DeviceParams getDeviceParams() {
		return App.getInstance().getDeviceParams();
	}

	/**
	 * 获取androidUIHandler
	 * 
	 * @return UIHandler
	 */
	public Handler getHandler() {
		return this.handler;
	}

	/**
	 * 由子类重写<br>
	 * 
	 * @return 显示信息
	 */
	public String getShowMessage() {
		// Null by default; ConsumeTrans overrides it to build a prompt from the bundle amount.
		return null;
	}

	/**
	 * 获取结果处理监听器
	 * 
	 * @return 监听器
	 */
	public TransHandlerListener getTransHandlerListener() {
		return transHandlerListener;
	}

	/**
	 * 交易金额
	 * 
	 * @return 分
	 */
	public Long getTxAmount() {
		// Base value of 0 for transactions without an amount; subclasses return the amount in fen.
		return 0L;
	}

	/**
	 * 获取商户信息
	 * 
	 * @return 商户信息
	 */
	public UserInfo getUserInfo() {
		return App.getInstance().getUserInfo();
	}

	/**
	 * IC卡处理 <br>
	 * 由子类重写<br>
	 */
	@Override
	public void icCardHandler() {
		
	}

	/**
	 * 是否打开刷卡器 <br>
	 * 由子类重写<br>
	 * 
	 * @return
	 */
	public boolean isOpenCardReader() {
		// False by default; ConsumeTrans returns true.
		return false;
	}

	/**
	 * emv后台刷卡异常通知
	 */
	@Override
	public void onError(Exception e) {
		
	}

	/**
	 * emv后台降级通知
	 */
	@Override
	public void onFallback() throws Exception {
		
	}

	/**
	 * 余额查询结果
	 * 
	 * @param balance
	 */
	public void onBalanceResult(String balance) {
		// obtainMessage binds the message to this.handler, so sendToTarget delivers the balance
		// there under the key "balance".
		final Message msg = handler.obtainMessage(Msg.BALANCE);
		Bundle b = new Bundle();
		b.putString("balance", balance);
		msg.setData(b);
		msg.sendToTarget();
	}

	/**
	 * emv后台刷卡完成通知
	 */
	@Override
	public void onEmvFinished(boolean success, ReadCardResult result) 
			throws Exception {

	}

	/**
	 * emv后台密码输入结果通知
	 */
	@Override
	public void onPinInputResult(byte[] pin) {
		
	}

	/**
	 * 联机请求 由子类重写
	 */
	@Override
	public void onRequestOnline(ReadCardResult swipResult) throws Exception {
		
	}

	/**
	 * 刷卡器刷卡结果返回通知<br>
	 * 
	 * @param swipResult
	 *            刷卡结果实体
	 */
	public void onSwiperResult(ReadCardResult swipResult) {
		
	}

	/**
	 * 密码后台输入<br>
	 * 
	 * @param handler
	 * @param cardNo
	 *            卡号
	 * @param message
	 *            显示消息
	 */
	public void pinInput(Handler handler, String cardNo, String message) {
		// A null controller passes the cast and takes the else branch, which sends Msg.CIPHER_CANCEL to
		// the given handler rather than to this.handler.
		PinInputable pinInputable = (PinInputable) getController();
		if (pinInputable != null) {
			pinInputable.pinInput(handler, cardNo, message);
		} else {
			handler.sendEmptyMessage(Msg.CIPHER_CANCEL);
		}
	}

	/**
	 * 密码输入后台监听事件<br>
	 * 由子类重写
	 */
	public void pinInputHandler() {
		
	}

	/**
	 * 冲正
	 * @param message
	 * @return
	 */
	public boolean reversalTrans(final String message) {
		// The reversal request is sent synchronously on the calling thread and only the dialog is
		// posted to the UI thread, which is why reversalTransThread calls this from a worker
		// thread.
		boolean reversalResult = false;
		try {
			getContext().runOnUiThread(new Runnable() {

				@Override
				public void run() {
					TradeProcessDialog.show(getContext(), TradeProcessDialog.TradeStatus.TRADE_FAILED, message);
				}
			});

			// The listener ignores the outgoing request; the result is taken from the return
			// value.
			ResponseData responseData = 
					RequestHandler.sendReversalRequest(new RequestListener() {

						@Override
						public void request(TransactionMessage.TransactionRequest request,
								RequestData data) {
							
						}
			});
			if (responseData != null) {
				String responseCode = responseData.getRespCode();
				// Codes 00, 25, 12 and M7 count as a completed reversal, with M7 compared after
				// upper-casing so "m7" also matches. A null response, a null code, any other code
				// or any exception leaves the result false.
				if (responseCode != null && (responseCode.equals("00")||responseCode.equals("25")||responseCode.equals("12")||responseCode.toUpperCase(Locale.getDefault()).equals("M7"))) {
					reversalResult = true;
				}
			}
		} catch (Exception e) {
		}
		return reversalResult;
	}

	/**
	 * 启动线程进行冲正
	 * 
	 * @param message
	 *            在界面上显示的信息
	 */
	public void reversalTransThread(final String message) {
		SoundUtils.reversalVoice();
		new Thread(new Runnable() {

			@Override
			public void run() {
				int resendCount = 0;
				boolean reversalResult = false;
				// With resendCount starting at 0 and a bound of 1, the request is tried once;
				// after a failure the thread still sleeps one second before leaving the loop.
				while (resendCount < 1) {
					reversalResult = reversalTrans(message + ",开始冲正,请稍后");
					if (reversalResult) {
						break;
					}
					resendCount++;
					try {
						Thread.sleep(1000);
					} catch (Exception e) {
					}
				}
				// Either outcome is posted as a TRANS_SUCCESS or TRANS_FAIL message, and the trace
				// number is advanced afterwards whatever the result.
				if (reversalResult) {
					transSuccess("冲正成功");
				} else {
					transFails("冲正失败");
				}
				upTraceNo(true);
			}
		}).start();
	}

	/**
	 * 设置结果处理器监听器
	 */
	public void setTransHandlerListener(TransHandlerListener transHandlerListener){
		this.transHandlerListener = transHandlerListener;
	}

	/**
	 * 显示信息
	 * 
	 */
	public void showMessage(String message) {
		// A null controller, or one without a screen, makes this a no-op.
		if (getController() instanceof Showable) {
			((Showable) getController()).showMessage(message);
		}
	}

	/**
	 * 电子签发 <br>
	 * 显示交易金额，银行卡号，商户，交易参考号，日期时间等信息
	 * 
	 * @param type
	 *            1:消费交易 非1:撤销交易
	 */
	public void signature(final int type) {
		SoundUtils.successSound();
		getContext().runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				// Amount, card number and flow number are read from the static
				// RequestHandler.lastCanReversalRequest, so a request must already be recorded
				// there when this runs.
				String amount = PayUtils.formatAmountFTY(RequestHandler.lastCanReversalRequest.getAmount())+"元";	//金额
				String dateTime = PayUtils.formatDate(new Date(), "yyyy-MM-dd HH:mm:ss");		//日期时间
				String cardNo = PayUtils.formatMaskCardNo(RequestHandler.lastCanReversalRequest.getPan());				//银行卡号
				TradeInfo tradeInfo = new TradeInfo();
				tradeInfo.cardNo = cardNo;
				tradeInfo.amount = amount;
				tradeInfo.dateTime = dateTime;
				tradeInfo.merchantName = getUserInfo().getMerchantName();
				/* 返回参考号 */
				TransactionMessage.TransactionResponse responseMessage = null;
				try {
					// If the last response cannot be parsed, refNo stays unset and the signature
					// screen still opens.
					responseMessage = RequestHandler.parseResponseData(RequestHandler.lastResponseData);
					tradeInfo.refNo = responseMessage.getRefNo();
				} catch (Exception e) {
				}
				tradeInfo.appFlowNo = RequestHandler.lastCanReversalRequest.getAppFlowNo();
				tradeInfo.chType = "0";				//默认
				// Type 1 marks a sale; any other value is shown as a void.
				if (type == 1) {
					tradeInfo.statusText = "收款成功";
				} else {
					tradeInfo.statusText = "撤销成功";
				}
				// The trade details are stored on App before the signature activity is started.
				App.getInstance().setTradeInfo(tradeInfo);
				Intent intent = new Intent(getContext(), ElectronicSignatureActivity.class);
				getContext().startActivity(intent);
				// The progress dialog is dismissed one second later from a Timer thread, after the
				// signature activity has been launched.
				Timer timer = new Timer();
				timer.schedule(new TimerTask() {
					
					@Override
					public void run() {
						TradeProcessDialog.dismissDialog();
					}
				}, 1000);
			}
		});
	}

	/**
	 * 交易失败
	 * 
	 * @param message
	 */
	public void transFails(String message) {
		// The text is carried under the key trans_msg, the same key that transSuccess uses.
		Message msg = handler.obtainMessage(Msg.TRANS_FAIL);
		Bundle b = new Bundle();
		b.putString("trans_msg", message);
		msg.setData(b);
		msg.sendToTarget();
	}

	/**
	 * 交易成功
	 * message
	 */
	public void transSuccess(String message) {
		Message msg = handler.obtainMessage(Msg.TRANS_SUCCESS);
		Bundle b = new Bundle();
		b.putString("trans_msg", message);
		msg.setData(b);
		msg.sendToTarget();
	}

	/**
	 * 升级批次号
	 */
	public void upBatchNo(boolean reset) {
		// Increments the batch number with PayUtils.adderIncrease and writes it back to the shared
		// device parameters.
		String batchNo = getDeviceParams().getBatchNo();
			getDeviceParams().setBatchNo(PayUtils.adderIncrease(batchNo));
	}

	/**
	 * 更新流水号，以99999开头时重置为000001并升级批次号
	 */
	public void upTraceNo(boolean reset) {
		// doInBackground runs on a background thread, so the parameter writes happen off the
		// caller's thread.
		new UpdateTraceNoTask().execute(reset);
	}
	
	//更新流水号
	class UpdateTraceNoTask extends AsyncTask<Boolean, Boolean, Boolean> {

		@Override
		protected Boolean doInBackground(Boolean... params) {
			// A missing trace number is treated as 000001 and then incremented like any other
			// value.
			String traceNo = getDeviceParams().getTraceNo();
			if (traceNo == null) {
				traceNo = "000001";
			}
			// A trace number that starts with 99999, for example 999999, wraps to 000001 and
			// advances the batch number instead of being incremented.
			if (traceNo.startsWith("99999")) {
				getDeviceParams().setTraceNo("000001");
				upBatchNo(false);
			} else {
				getDeviceParams().setTraceNo(PayUtils.adderIncrease(traceNo));
			}
			return null;
		}
	}

}
