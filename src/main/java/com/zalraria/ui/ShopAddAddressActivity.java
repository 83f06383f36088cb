/*
 * A form that adds a new shipping address, or edits the one held in
 * ShopAddressListActivity.selectAddress when KEY_IS_EDIT is true. initView fills the fields in
 * edit mode, and onNextButtonClick checks that each field is filled in. It then posts an
 * addAddress or editAddress command through a background task. progressDialog is shared between
 * the click handler and the task's UI-thread callbacks, and each outcome dismisses it. Success
 * finishes with RESULT_OK; a failure shows the server message or a network error toast.
 */
package com.zalraria.ui;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.zalraria.common.Constants;
import com.zalraria.oem.yiqufu.R;
import com.zalraria.ui.base.BaseActivity;
import com.zalraria.utils.HttpUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class ShopAddAddressActivity extends BaseActivity {

	@ViewInject(R.id.text_title)
	TextView textView;
	@ViewInject(R.id.edit_linkman)
	EditText editLinkman;
	@ViewInject(R.id.edit_tel)
	EditText editTel;
	@ViewInject(R.id.edit_post_code)
	EditText editPostCode;
	@ViewInject(R.id.edit_address)
	EditText editAddress;
	@ViewInject(R.id.btn_next)
	Button btnNext;
	/**
	 * At most one dialog is kept here; a new submit dismisses the old one before showing another.
	 */
	ProgressDialog progressDialog;

	/**
	 * Boolean extra; when true, submits edit the static selectAddress rather than create a new
	 * address.
	 */
	public static final String KEY_IS_EDIT = "isEdit";

	boolean isEdit = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_shop_add_address);
		ViewUtils.inject(this);

		initView();
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void initView() {
		super.initView();

		if (!isLoginAndLoadConfig()) {
			finish();
		}

		isEdit = getIntent().getBooleanExtra(KEY_IS_EDIT, false);

		if (isEdit) {
			// If selectAddress is null, the fields stay empty and the labels stay in add mode,
			// though isEdit remains true.
			if (ShopAddressListActivity.selectAddress != null) {
				editLinkman.setText(ShopAddressListActivity.selectAddress
						.getLinkman());
				editTel.setText(ShopAddressListActivity.selectAddress.getTel());
				editPostCode.setText(ShopAddressListActivity.selectAddress
						.getPostCode());
				editAddress.setText(ShopAddressListActivity.selectAddress
						.getAddress());
				btnNext.setText("修改");
				textView.setText("修改地址");
			}
		}

		// The watcher may insert spaces while typing, which is why onNextButtonClick strips them.
		editTel.addTextChangedListener(new PhoneNumberFormattingTextWatcher());
	}

	@OnClick(R.id.btn_back)
	public void onBackButtonClick(View v) {
		finish();
	}

	@OnClick(R.id.btn_next)
	private void onNextButtonClick(View v) {
		final String linkman = editLinkman.getText().toString();
		// For example "138 0013 8000" is sent as "13800138000".
		final String tel = editTel.getText().toString().replace(" ", "");
		final String postCode = editPostCode.getText().toString();
		final String address = editAddress.getText().toString();

		// Fields are checked in order; the first empty one gets a toast and the focus, and nothing
		// is sent. Only emptiness is checked, so a lone space passes.
		if (TextUtils.isEmpty(linkman)) {
			Toast.makeText(ShopAddAddressActivity.this, "请输入收货人姓名",
					Toast.LENGTH_SHORT).show();
			editLinkman.requestFocus();
		} else if (TextUtils.isEmpty(tel)) {
			Toast.makeText(ShopAddAddressActivity.this, "请输入联系人",
					Toast.LENGTH_SHORT).show();
			editTel.requestFocus();
		} else if (TextUtils.isEmpty(postCode)) {
			Toast.makeText(ShopAddAddressActivity.this, "请输入邮政编码",
					Toast.LENGTH_SHORT).show();
			editPostCode.requestFocus();
		} else if (TextUtils.isEmpty(address)) {
			Toast.makeText(ShopAddAddressActivity.this, "请输入收货地址",
					Toast.LENGTH_SHORT).show();
			editAddress.requestFocus();
		} else {
			try {
				// Dialog errors are swallowed so that a failed show or dismiss does not stop the
				// request.
				if (progressDialog != null)
					progressDialog.dismiss();
				progressDialog = ProgressDialog.show(ShopAddAddressActivity.this,
						"", "正在添加收货地址...");
			} catch (Exception e) {
			}

			final Map<String, String> params = new HashMap<String, String>();
			// The cmd value picks add or edit; only edit also sends the address id.
			if (isEdit) {
				params.put("cmd", "editAddress");
				params.put("id", ShopAddressListActivity.selectAddress
						.getId());
			} else {
				params.put("cmd", "addAddress");
			}
			// The merchant number comes from the logged-in user's info.
			params.put("merchantId", App.getInstance().getUserInfo()
					.getMerchantNo());
			params.put("linkman", linkman);
			params.put("tel", tel);
			params.put("postCode", postCode);
			params.put("linkman", linkman);
			params.put("address", address);

			// All UI work is posted with runOnUiThread from doInBackground; the returned Boolean
			// only records whether the server reported success.
			putAsyncTask(new AsyncTask<String, String, Boolean>() {

				@Override
				protected Boolean doInBackground(String... arg0) {
					try {
						String resultStr = HttpUtils.httpPost(Constants.SHOP_URL,
								params);
						if (resultStr != null && !resultStr.equals("")) {
							JSONObject json = new JSONObject(resultStr);
							final boolean success = json.getBoolean("success");
							// With org.json, a reply lacking "message" throws here and ends in the
							// catch block's network-error toast.
							final String message = json.getString("message");
							if (success) {
								runOnUiThread(new Runnable() {

									@Override
									public void run() {
										try {
											if (progressDialog != null)
												progressDialog.dismiss();
										} catch (Exception e) {

										}
										// The caller receives RESULT_OK with no data.
										setResult(RESULT_OK);
										finish();
									}
								});

								return true;
							} else {
								runOnUiThread(new Runnable() {

									@Override
									public void run() {
										try {
											if (progressDialog != null)
												progressDialog.dismiss();
										} catch (Exception e) {

										}
										Toast.makeText(ShopAddAddressActivity.this,
												message, Toast.LENGTH_SHORT).show();
									}
								});

								return false;
							}
						} else {
							// An empty or null reply and any exception both show the same
							// network-error toast; the server's own message is shown only when
							// "success" is false.
							runOnUiThread(new Runnable() {

								@Override
								public void run() {
									try {
										if (progressDialog != null)
											progressDialog.dismiss();
									} catch (Exception e) {

									}
									Toast.makeText(ShopAddAddressActivity.this,
											"编辑失败，请检查网络", Toast.LENGTH_SHORT)
											.show();
								}
							});
						}
					} catch (Exception e) {
						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								try {
									if (progressDialog != null)
										progressDialog.dismiss();
								} catch (Exception e) {

								}
								Toast.makeText(ShopAddAddressActivity.this,
										"编辑失败，请检查网络", Toast.LENGTH_SHORT)
										.show();
							}
						});
					}

					// Reached after an empty reply or a caught exception.
					return false;
				}

			});
		}
	}
}
