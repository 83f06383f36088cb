/*
 * Second check of the rebinding flow: verifies a credit card against the holder's name and ID
 * number with the quick-pay server. ViewUtils.inject in onCreate binds the @ViewInject fields
 * before initView fills them from MerchantInfo, and the name comes from the accName that step 2
 * stored. toNext checks the card number and phone, saves them into merchantInfo, and then
 * verifyCreditCard posts a form from a background task. A successful reply opens step 4, and step
 * 4's OK result finishes this screen with OK, which in turn closes step 2.
 */
package com.zalraria.ui;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.zalraria.common.Constants;
import com.zalraria.model.MerchantInfo;
import com.zalraria.oem.yiqufu.R;
import com.zalraria.ui.base.BaseActivity;
import com.zalraria.ui.view.watcher.CardNoTextWatcher;
import com.zalraria.ui.view.watcher.PhoneNumberTextWatcher;
import com.zalraria.utils.HttpUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 绑定换商户-认证信用卡信息
 * 
 */
public class BindMerchantInfoStep3Activity extends BaseActivity {
	private static final int REQUEST_BANK_BARNCH = 102;
	/**
	 * Request code for step 4; onActivityResult passes its OK result up.
	 */
	private static final int REQUEST_NEXT_STEP = 103;
	@ViewInject(R.id.et_account_name)
	private EditText editAccountName;
	@ViewInject(R.id.et_id_no)
	private EditText editIdCardNo;
	@ViewInject(R.id.et_credit_card_no)
	private EditText editCreditCardNo;
	@ViewInject(R.id.et_tel)
	private EditText editTel;
	private MerchantInfo merchantInfo;
	/**
	 * Shared by the UI thread and the background task's callbacks, which dismiss it on every
	 * outcome.
	 */
	ProgressDialog progressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bind_merchant_info_step3);
		// Must come before initView, which reads the injected fields.
		ViewUtils.inject(this);
		merchantInfo = App.getInstance().getMerchantInfo();
		if(merchantInfo==null){
			finish();
		}else{
			initView();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_NEXT_STEP) {
			if (resultCode == RESULT_OK) {
				setResult(RESULT_OK);
				finish();
			}
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
	@Override
	protected void initView() {
		super.initView();
		if (!isLoginAndLoadConfig()) {
			finish();
		}
		editCreditCardNo.addTextChangedListener(new CardNoTextWatcher(
				editCreditCardNo));
		editTel.addTextChangedListener(
				new PhoneNumberTextWatcher(editTel));
		editAccountName.setText(merchantInfo.accName);
		editIdCardNo.setText(merchantInfo.IdNo);
		editCreditCardNo.setText(merchantInfo.creditCardNo);
		editTel.setText(merchantInfo.creditCardReservedTel);
	}

	@OnClick({R.id.btn_next, R.id.btn_back })
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_next:
			toNext();
			break;
		case R.id.btn_back:
			finish();
			break;
		default:
			break;
		}
	}

	private void toNext() {
		final String creditCardNo = editCreditCardNo.getText().toString()
				.replace(" ", "").trim();
		final String tel = editTel.getText().toString()
				.replace(" ", "").trim();
		// After spaces are stripped, the card number needs at least 15 characters and the phone at
		// least 11, so a 10-digit phone is rejected.
		if (TextUtils.isEmpty(creditCardNo) || creditCardNo.length() < 15) {
			Toast.makeText(BindMerchantInfoStep3Activity.this, "请输入正确的信用卡号",
					Toast.LENGTH_SHORT).show();
			editCreditCardNo.requestFocus();
		} else if (TextUtils.isEmpty(tel) || tel.length() < 11) {
			Toast
					.makeText(BindMerchantInfoStep3Activity.this, "请输入正确的预留手机号码",
							Toast.LENGTH_SHORT).show();
			editTel.requestFocus();
		} else {
			merchantInfo.creditCardNo=creditCardNo;
			merchantInfo.creditCardReservedTel=tel;
			// The name and ID number are sent as typed, trimmed, with no local checks.
			verifyCreditCard(editAccountName.getText().toString().trim(),editIdCardNo.getText().toString().trim(),merchantInfo.creditCardNo,merchantInfo.creditCardReservedTel);
		}
	}
	private void verifyCreditCard(final String acctName, final String identityId,
			final String creditCardNo,final String tel) {
		try {
			// A dialog still showing is dismissed first so two are never stacked; exceptions from
			// dismiss or show are swallowed so the request still starts.
			if (progressDialog != null)
				progressDialog.dismiss();
			progressDialog = ProgressDialog.show(BindMerchantInfoStep3Activity.this,
					"", "正在认证信用卡信息...");
		} catch (Exception e) {
		}
		// The request runs off the UI thread, and every UI change inside it goes through
		// runOnUiThread.
		putAsyncTask(new AsyncTask<String, String, Boolean>() {
			@Override
			protected Boolean doInBackground(String... params) {
				Map<String, String> form = new HashMap<String, String>();
				form.put("cmd", "verifyCreditCard");
				form.put("acctNo", creditCardNo);
				form.put("acctName", acctName);
				form.put("identityId", identityId);
				form.put("tel", tel);
				try {
					String response = HttpUtils.httpPost(Constants.QUICK_PAY_URL, form);
					// The dialog is dismissed as soon as the request returns, before the reply is
					// parsed.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							try {
								if (progressDialog != null)
									progressDialog.dismiss();
							} catch (Exception e) {
							}
						}
					});
					// A null or empty reply falls through to return false with no message shown.
					if (response != null && !response.equals("")) {
						JSONObject json = new JSONObject(response);
						// If "success" or "message" is missing, JSONException is thrown and the
						// catch block shows the generic failure toast.
						final boolean result = json.getBoolean("success");
						final String message = json.getString("message");
						if (result) {
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									// Step 4 is opened with REQUEST_NEXT_STEP so its success
									// flows back through onActivityResult.
									startActivityForResult(BindMerchantInfoStep4Activity.class, REQUEST_NEXT_STEP);
								}
							});
							return true;
						} else {
							// The server's message is appended to the failure toast, and focus
							// goes back to the card number.
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									Toast.makeText(BindMerchantInfoStep3Activity.this,
											"认证失败，" + message, Toast.LENGTH_SHORT).show();
									editCreditCardNo.requestFocus();
								}
							});
						}
					}

				} catch (Exception e) {
					// Network and parse errors also dismiss the dialog and return focus to the
					// card field.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							try {
								if (progressDialog != null)
									progressDialog.dismiss();
							} catch (Exception e) {
							}
							Toast.makeText(BindMerchantInfoStep3Activity.this,
									"信用卡认证失败", Toast.LENGTH_SHORT).show();
							editCreditCardNo.requestFocus();
						}
					});
				}
				// true is returned only on the success path; every other outcome ends here.
				return false;
			}
		});
	}
}
