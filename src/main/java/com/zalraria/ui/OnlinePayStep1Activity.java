/*
 * Collects card and payer details for an online card payment, sends a payment request to the
 * server, and moves to a second step on success. initView reads the order from the intent and sets
 * up the form; the user either types details or picks a saved card, and toNext validates them and
 * stores a CardInfo in the App singleton. toNext then starts a background thread that runs
 * onlinePay, which reads that stored CardInfo, posts the signed request and reports back on the UI
 * thread. On success OnlinePayStep2Activity is started for a result, and onActivityResult finishes
 * this screen with RESULT_OK when step 2 does.
 */
package com.zalraria.ui;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.zalraria.common.Constants;
import com.zalraria.core.util.MD5Encrypt;
import com.zalraria.model.CardInfo;
import com.zalraria.oem.yiqufu.R;
import com.zalraria.ui.adapter.CardInfoListAdapter;
import com.zalraria.ui.base.BaseActivity;
import com.zalraria.ui.dialog.DatePickerDialog;
import com.zalraria.ui.view.watcher.CardNoTextWatcher;
import com.zalraria.ui.view.watcher.PhoneNumberTextWatcher;
import com.zalraria.utils.DialogUtils;
import com.zalraria.utils.HttpUtils;
import com.zalraria.utils.PayUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class OnlinePayStep1Activity extends BaseActivity {

	/**
	 * Intent extra keys read once in initView; only AMOUNT has no fallback value.
	 */
	public static final String KEY_PAY_AMOUNT = "AMOUNT";
	public static final String KEY_ORDER_ID = "ORDERID";
	public static final String KEY_GOODS_NAME = "GOODSNAME";
	public static final String KEY_ORDER_TYPE = "ORDERTYPE";
	
	/**
	 * Request code used when starting OnlinePayStep2Activity after a successful payApply response.
	 */
	private static final int REQUEST_PHONE_VERIFY = 100;
	private static final int REQUEST_SHOW_ORDER_INFO = 200;

	private String orderId;
	private String goodsName;

	private String orderType;

	private String amount;

	@ViewInject(R.id.layout_goods_info)
	private LinearLayout layoutGoodsInfo;

	@ViewInject(R.id.et_card_no)
	private EditText mCardNoEditText;

	@ViewInject(R.id.et_expire_month)
	private TextView mExpireMonthEditText;

	@ViewInject(R.id.et_expire_year)
	private TextView mExpireYearEditText;

	@ViewInject(R.id.et_cvn2)
	private EditText mCvn2EditText;

	@ViewInject(R.id.et_acc_name)
	private EditText mAccNameEditText;

	@ViewInject(R.id.et_identity_no)
	private EditText mIdentityNoEditText;

	@ViewInject(R.id.et_tel)
	private EditText mTelEditText;

	@ViewInject(R.id.tv_amount)
	private TextView mAmountTextView;

	@ViewInject(R.id.tv_order_id)
	private TextView mOrderIdTextView;

	@ViewInject(R.id.img_get_card_list)
	private ImageView imgGetCardList;

	@ViewInject(R.id.img_clear_card_info)
	private ImageView imgClearCardInfo;

	@ViewInject(R.id.text_goods_name)
	private TextView textGoodsName;

	

	/**
	 * Builds a 20-character id: a 17-character millisecond timestamp plus three random digits,
	 * zero-padded so that 7 becomes "007".
	 */
	private String createOrderId() {
		SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmssSSS");
		String dateString = formatter.format(new Date());
		// 追加三位随机数
		Random rand = new Random();
		dateString += String.format("%03d", rand.nextInt(1000));
		return dateString;

	}

	/**
	 * Accepts either exactly 15 digits, or 17 digits followed by a digit, X or x; because
	 * isCorrect uses matches(), the whole string must fit, so 18 digits or a trailing space fail.
	 */
	private boolean idCardNumber(String idNumber) {
		boolean matches = isCorrect("^\\d{15}|^\\d{17}([0-9]|X|x)$", idNumber);

		if (matches) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Compiles the pattern on every call; matches() succeeds only when the entire input matches,
	 * not a substring.
	 */
	public static boolean isCorrect(String regex, String input) {
		Pattern pattern = Pattern.compile(regex);
		Matcher matcher = pattern.matcher(input);
		return matcher.matches();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {

		case REQUEST_PHONE_VERIFY:
			if (resultCode == RESULT_OK) {
				setResult(RESULT_OK);
				finish();
			} else {
				setResult(-2);
			}
			break;

		default:
			super.onActivityResult(requestCode, resultCode, data);
			break;
		}
	}

	@Override
	protected void initView() {
		super.initView();

		// Nothing below runs without a logged-in user and loaded config, since the prefill uses
		// getUserInfo().
		if (!isLoginAndLoadConfig()) {
			finish();
			return;
		}

		amount = getIntent().getStringExtra(KEY_PAY_AMOUNT);
		orderId = getIntent().getStringExtra(KEY_ORDER_ID);
		goodsName = getIntent().getStringExtra(KEY_GOODS_NAME);
		orderType = getIntent().getStringExtra(KEY_ORDER_TYPE);

		// A missing or empty order id is replaced by a generated one, so later code can assume
		// orderId is non-null.
		if (orderId == null || orderId.equals("")) {
			orderId = createOrderId();
		}
		
		// Order type defaults to "0"; only "1" shows the goods panel here and adds shopOrderId in
		// onlinePay.
		if(orderType==null||orderType.equals("")){
			orderType = "0";
		}
		
		if(orderType.equals("1")){
			layoutGoodsInfo.setVisibility(View.VISIBLE);
			textGoodsName.setText(goodsName);
		}
		
		mOrderIdTextView.setText(orderId);

		mAmountTextView.setText(amount + "元");

		mTelEditText.addTextChangedListener(new PhoneNumberTextWatcher(mTelEditText));

		mCardNoEditText.addTextChangedListener(new CardNoTextWatcher(mCardNoEditText));

		// Prefills phone, identity number and account name from the logged-in user; the user can
		// still edit them.
		mTelEditText.setText(getUserInfo().getTel());

		mIdentityNoEditText.setText(getUserInfo().getIdentityNo());

		mAccNameEditText.setText(getUserInfo().getSettleAccName());

		List<CardInfo> cardInfoList = CardInfo.getCardInfoList();
		// With no saved cards the picker button is hidden, so onGetCardListButtonClick is
		// reachable only when a list exists.
		if (cardInfoList == null || cardInfoList.size() == 0) {
			imgGetCardList.setVisibility(View.GONE);
		}

		// The picker writes year as four digits and month as two (month 3 becomes "03"), matching
		// the length checks in toNext.
		datePickerDialog = new DatePickerDialog(this, "请选择有效期");
		datePickerDialog.setDatePickerListener(new DatePickerDialog.DatePickerListener() {
			@Override
			public void onResult(int year, int month) {
				expireYear = year;
				expireMonth = month;
				mExpireYearEditText.setText(String.format("%04d", year));
				mExpireMonthEditText.setText(String.format("%02d", month));
			}
		});

	}

	@OnClick(R.id.btn_back)
	public void onBackButtonClick(View v) {
		finish();
	}

	DatePickerDialog datePickerDialog;

	/**
	 * -1 means no date has been picked yet; onExpireButtonClick only preselects the picker once
	 * both are set.
	 */
	int expireYear = -1;
	int expireMonth = -1;

	CardInfoListAdapter adapter;

	/**
	 * Relies on adapter being assigned in onGetCardListButtonClick before the dialog that uses
	 * this listener is shown.
	 */
	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

			selectCardInfo = (CardInfo) adapter.getItem(position);
			if (selectCardInfo != null) {

				// Fields show masked values and are then disabled, so toNext must take the data
				// from selectCardInfo instead of reading these views.
				mCardNoEditText.setText(PayUtils.formatMaskCardNo(selectCardInfo.getCardNo()));

				mExpireMonthEditText.setText(selectCardInfo.getExpireMonth());
				mExpireYearEditText.setText(selectCardInfo.getExpireYear());
				mCvn2EditText.setText(PayUtils.formatMaskName(selectCardInfo.getCvn2()));
				mAccNameEditText.setText(PayUtils.formatMaskName(selectCardInfo.getAccName()));
				mIdentityNoEditText.setText(PayUtils.formatMaskIdentityNo(selectCardInfo.getIdentityNo()));
				mTelEditText.setText(PayUtils.formatMaskPhoneNumber(selectCardInfo.getTel()));

				imgClearCardInfo.setVisibility(View.VISIBLE);
				imgGetCardList.setVisibility(View.GONE);

				mCardNoEditText.setEnabled(false);
				mExpireMonthEditText.setEnabled(false);
				mExpireYearEditText.setEnabled(false);
				
				mCvn2EditText.setEnabled(false);
				mAccNameEditText.setEnabled(false);
				mIdentityNoEditText.setEnabled(false);
				mTelEditText.setEnabled(false);

			}
		}
	};

	/**
	 * A new adapter is built on each click so the dialog reflects the current saved card list.
	 */
	@OnClick(R.id.img_get_card_list)
	public void onGetCardListButtonClick(View v) {
		List<CardInfo> cardInfoList = CardInfo.getCardInfoList();
		adapter = new CardInfoListAdapter(this, cardInfoList);
		DialogUtils.showItemSelectDialog(this, "请选择银行卡", adapter, itemClickListener);
	}

	@OnClick(R.id.img_clear_card_info)
	public void onClearCardInfoButtonClick(View v) {
		selectCardInfo = null;
		
		mCardNoEditText.setText("");
		mCardNoEditText.setEnabled(true);
		
		mExpireMonthEditText.setText("");
		mExpireMonthEditText.setEnabled(true);
		
		mExpireYearEditText.setText("");
		mExpireYearEditText.setEnabled(true);
		
		mCvn2EditText.setText("");
		mCvn2EditText.setEnabled(true);
		
		mAccNameEditText.setText("");
		mAccNameEditText.setEnabled(true);
		
		mIdentityNoEditText.setText("");
		mIdentityNoEditText.setEnabled(true);
		
		mTelEditText.setText("");
		mTelEditText.setEnabled(true);
		
		imgClearCardInfo.setVisibility(View.GONE);
		imgGetCardList.setVisibility(View.VISIBLE);
	}

	CardInfo selectCardInfo = null;

	@OnClick({ R.id.et_expire_month, R.id.et_expire_year, R.id.img_expire_date_dialog })
	public void onExpireButtonClick(View v) {
		if (expireYear != -1 && expireMonth != -1) {
			datePickerDialog.setDate(expireYear, expireMonth);
		}
		datePickerDialog.show();
	}

	@OnClick(R.id.btn_next)
	public void onNextButtonClick(View v) {

		toNext();

	}

	/**
	 * Validates or reuses card data, stores it in the App singleton for onlinePay and step 2, then
	 * runs the request off the UI thread.
	 */
	private void toNext() {

		if (selectCardInfo == null) {

			// Spaces are removed from card number and phone before checking and storing them.
			String cardNo = mCardNoEditText.getText().toString().trim().replace(" ", "");
			String expireMonth = mExpireMonthEditText.getText().toString().trim();
			String expireYear = mExpireYearEditText.getText().toString().trim();
			String cvn2 = mCvn2EditText.getText().toString().trim();
			String accName = mAccNameEditText.getText().toString().trim();
			String identityNo = mIdentityNoEditText.getText().toString().trim();
			String tel = mTelEditText.getText().toString().trim().replace(" ", "");
			if (TextUtils.isEmpty(cardNo)) {
				Toast.makeText(this, "请输入银行卡号", Toast.LENGTH_SHORT).show();
				mCardNoEditText.requestFocus();
				return;
			}

			// Checks stop at the first failure, show a toast and focus that field; month must be 2
			// characters, year 4, CVN2 exactly 3.
			if (TextUtils.isEmpty(expireMonth) || expireMonth.length() != 2) {
				Toast.makeText(this, "请输入两位卡有效期月份", Toast.LENGTH_SHORT).show();
				mExpireMonthEditText.requestFocus();
				return;
			}
			if (TextUtils.isEmpty(expireYear) || expireYear.length() != 4) {
				Toast.makeText(this, "请输入卡有效期年份", Toast.LENGTH_SHORT).show();
				mExpireYearEditText.requestFocus();
				return;
			}
			if (TextUtils.isEmpty(cvn2) || cvn2.length() != 3) {
				Toast.makeText(this, "请输入三位卡验证码", Toast.LENGTH_SHORT).show();
				mCvn2EditText.requestFocus();
				return;
			}
			if (TextUtils.isEmpty(accName)) {
				Toast.makeText(this, "请输入账号名称", Toast.LENGTH_SHORT).show();
				mAccNameEditText.requestFocus();
				return;
			}
			if (TextUtils.isEmpty(identityNo)) {
				Toast.makeText(this, "请输入正确的身份证号", Toast.LENGTH_SHORT).show();
				mIdentityNoEditText.requestFocus();
				return;
			}

			// The empty check above runs first, so the format check only sees non-empty input.
			if (!idCardNumber(identityNo)) {
				Toast.makeText(this, "请输入正确的身份证号", Toast.LENGTH_SHORT).show();
				mIdentityNoEditText.requestFocus();
				return;
			}
			if (TextUtils.isEmpty(tel)) {
				Toast.makeText(this, "请输入手机号码", Toast.LENGTH_SHORT).show();
				mTelEditText.requestFocus();
				return;
			}
			
			// Order fields are copied in too, and shopOrderId is always set to the same value as
			// orderId.
			CardInfo onlineInfo = new CardInfo();
			onlineInfo.setCardNo(cardNo);
			onlineInfo.setAmount(amount);
			onlineInfo.setExpireMonth(expireMonth);
			onlineInfo.setExpireYear(expireYear);
			onlineInfo.setCvn2(cvn2);
			onlineInfo.setAccName(accName);
			onlineInfo.setIdentityNo(identityNo);
			onlineInfo.setTel(tel);
			onlineInfo.setOrderId(orderId);
			onlineInfo.setShopOrderId(orderId);
			onlineInfo.setOrderType(orderType);
			onlineInfo.setLoginUser(App.getInstance().getUserInfo().getTel());
			
			App.getInstance().setOnlinePayInfo(onlineInfo);
			
		} else {
			// A saved card keeps its stored details; only amount and order fields are refreshed
			// for this payment.
			selectCardInfo.setAmount(amount);
			selectCardInfo.setOrderId(orderId);
			selectCardInfo.setShopOrderId(orderId);
			selectCardInfo.setOrderType(orderType);
			App.getInstance().setOnlinePayInfo(selectCardInfo);
		}
		
		
		
		// Failures showing the dialog are ignored, which is why later dismiss calls check
		// progressDialog for null.
		try {
			progressDialog = ProgressDialog.show(OnlinePayStep1Activity.this, "", "正在交易请求，请稍后...");
		} catch (Exception e) {
		}
		
		// onlinePay performs a blocking HTTP post, so it runs on its own thread; any exception it
		// throws ends in a generic error dialog.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					onlinePay();
				} catch (Exception e) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							try {
								if(progressDialog!=null) progressDialog.dismiss();
							} catch (Exception e) {
							}
							DialogUtils.alertDialog("错误提示", "交易失败，出现异常", R.drawable.icon_error, OnlinePayStep1Activity.this, null);
						}
					});
				}
			}
		}).start();
	}

	ProgressDialog progressDialog;

	/**
	 * ViewUtils.inject must run after setContentView and before initView, since initView uses the
	 * injected view fields.
	 */
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_online_pay);
		ViewUtils.inject(this);
		initView();
	}

	/**
	 * Runs on the worker thread; it reads the CardInfo that toNext stored, so toNext must have run
	 * first.
	 */
	public void onlinePay() {

		CardInfo onlinePayInfo = App.getInstance().getOnlinePayInfo();

		Map<String, String> params = new HashMap<String, String>();
		
		String merchantNo = App.getInstance().getUserInfo().getMerchantNo();
		

		params.put("cmd", "payApply");
		// olPayType "0" sends one set of parameter names with a four-character year; any other
		// type uses alternate names and a two-character year.
		if(App.getInstance().getUserInfo().getOlPayType().equals("0")){
			params.put("buyer", merchantNo);
			params.put("bankCardNo", onlinePayInfo.getCardNo());
			params.put("amount", onlinePayInfo.getAmount());
			params.put("expireMonth", onlinePayInfo.getExpireMonth());
			params.put("expireYear", onlinePayInfo.getExpireYear());
			params.put("cvn2", onlinePayInfo.getCvn2());
			params.put("payerName", onlinePayInfo.getAccName());
			params.put("certNo", onlinePayInfo.getIdentityNo());
		
			params.put("payerMobNo", onlinePayInfo.getTel());
		}else{
			params.put("merchantId", merchantNo);
			params.put("cardNo", onlinePayInfo.getCardNo());
			params.put("amount", onlinePayInfo.getAmount());
			params.put("expireMonth", onlinePayInfo.getExpireMonth());
			String expireYear = onlinePayInfo.getExpireYear();
			// 仅在四位年份时传两位年份
			if(expireYear.length()==4){
				params.put("expireYear", expireYear.substring(2));
			}
			params.put("cvv2", onlinePayInfo.getCvn2());
			params.put("owner", onlinePayInfo.getAccName());
			params.put("certNo", onlinePayInfo.getIdentityNo());
			params.put("phone", onlinePayInfo.getTel());
		}
		
		params.put("type", App.getInstance().getUserInfo().getOlPayType());

		// The same literal is sent as buyerKey and appended as the last part of the signed string.
		params.put("buyerKey", "11111111111111111111111111111111");
		
		params.put("orderType", orderType);
		// shopOrderId is sent only for order type "1"; orderType itself is always sent.
		if(orderType.equals("1")){
			params.put("shopOrderId", orderId);
		}
		
		// Signed string is merchant number, amount, card number, identity number, phone and the
		// buyerKey literal joined without separators, in that order.
		String signData = merchantNo + onlinePayInfo.getAmount() + onlinePayInfo.getCardNo() + onlinePayInfo.getIdentityNo() + onlinePayInfo.getTel() + "11111111111111111111111111111111";
		String sign = MD5Encrypt.getInstance().encrypt(signData);

		params.put("buyerSign", sign);

		// A null result is treated as a network failure in the final else branch.
		String resultString = HttpUtils.httpPost(Constants.ONLINE_PAY_URL, params);
		
		// The progress dialog is dismissed before parsing, so every outcome below shows its result
		// without it.
		runOnUiThread(new Runnable() {	
			@Override
			public void run() {
				try {
					if(progressDialog!=null) progressDialog.dismiss();
				} catch (Exception e) {
				}
			}
		});
		
		if(resultString!=null){
			try {
				// The response must hold a boolean "success" and a string "message"; if either is
				// missing the exception goes to the generic error dialog.
				JSONObject json = new JSONObject(resultString);
				boolean success = json.getBoolean("success");
				final String message = json.getString("message");

				if (success) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							try {
							// On success the server's message becomes the order id on the shared
							// CardInfo that step 2 will read.
							App.getInstance().getOnlinePayInfo().setOrderId(message);
							Intent intent = new Intent(OnlinePayStep1Activity.this, OnlinePayStep2Activity.class);
							startActivityForResult(intent,REQUEST_PHONE_VERIFY);
							} catch (Exception e) {
							}
						}
					});
				} else {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							DialogUtils.alertDialog("错误提示", message, R.drawable.icon_error, OnlinePayStep1Activity.this, null);
						}
					});
				}
			
			} catch (Exception e) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						DialogUtils.alertDialog("错误提示", "交易失败,出现异常", R.drawable.icon_error, OnlinePayStep1Activity.this, null);
					}
				});
			}
			
		}else{
			// Reached when httpPost returns null.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					DialogUtils.alertDialog("错误提示", "交易失败，请检测网络状态!", R.drawable.icon_error, OnlinePayStep1Activity.this, null);
				}
			});
		}
		
	}

}
