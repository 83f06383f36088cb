/*
 * Sets the withdrawal (pay) password once the user's login password and a server-issued captcha
 * are confirmed. The flow mirrors the login-password screen: onCreate binds the views and initView
 * closes the screen without a login. The captcha button calls sendVerifyCode on a worker thread,
 * and a success starts countDown, which relabels the button each second from the shared timeout
 * field. The submit button validates the inputs and calls updatePwd, which posts the login and pay
 * passwords, encrypted with the phone number, under the initPayPwd command. After the success
 * dialog is tapped, the cached user info is marked as having a pay password and the screen closes.
 */
package com.zalraria.ui;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.zalraria.common.AppConfig;
import com.zalraria.common.Constants;
import com.zalraria.model.UserInfo;
import com.zalraria.oem.yiqufu.R;
import com.zalraria.ui.base.BaseActivity;
import com.zalraria.utils.DialogUtils;
import com.zalraria.utils.HttpUtils;
import com.zalraria.utils.PayUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 
 * Description : 设置提现密码
 * 
 */
public class ChangePayPasswordActivity extends BaseActivity {
	/**
	 * Bound by ViewUtils.inject in onCreate; these fields are null before it runs.
	 */
	@ViewInject(R.id.edit_login_password)
	private EditText editLoginPassword;
	@ViewInject(R.id.edit_pay_password)
	private EditText editPayPassword;
	@ViewInject(R.id.edit_confirm_password)
	private EditText editConfirmPassword;
	@ViewInject(R.id.btn_change_password)
	private Button btnChangePassword;
	@ViewInject(R.id.edit_captcha)
	private EditText editCaptcha;
	@ViewInject(R.id.btn_get_captcha)
	private Button btnGetCaptcha;
	/**
	 * Created on the UI thread in updatePwd and dismissed from the request thread.
	 */
	ProgressDialog progressDialog;

	/**
	 * Countdown seconds shared by the countDown thread and the UI updates it posts. It starts at
	 * 120 and is restored to 120 after each run.
	 */
	int timeout = 120;

	/**
	 * 根据当前用户的手机号，从服务器获取验证码
	 * 
	 * @param tel
	 */
	private void sendVerifyCode(final String tel) {
		// This method runs on a worker thread, so the button is disabled through runOnUiThread to
		// block repeat taps during the request.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				btnGetCaptcha.setEnabled(false);
			}
		});
		Map<String, String> param = new HashMap<String, String>();
		param.put("cmd", "getCaptcha");
		param.put("tel", tel);
		param.put("organId", AppConfig.getInstance().getDefaultOrganId());
		// The value "4" is what separates this captcha request from the login-password screen,
		// which sends "2".
		param.put("type", "4");
		// Blocking call; a null result goes to the network-error toast, while an empty string
		// fails JSON parsing and is caught below.
		String rspStr = HttpUtils.httpPost(Constants.EPAY_URL, param);
		if (rspStr != null) {
			try {
				JSONObject object = new JSONObject(rspStr);
				// Both keys are required. If either is missing, the exception path re-enables the
				// button.
				boolean success = object.getBoolean("success");
				final String message = object.getString("message");
				if (success) {
					// On success the button stays disabled until the countdown ends.
					countDown(); // 开始倒计时
				} else {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							btnGetCaptcha.setEnabled(true);
							Toast.makeText(ChangePayPasswordActivity.this,
									message, Toast.LENGTH_SHORT).show();
						}
					});
				}
			} catch (Exception ex) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						btnGetCaptcha.setEnabled(true);
						Toast.makeText(ChangePayPasswordActivity.this,
								"获取验证码，出现异常!", Toast.LENGTH_SHORT).show();
					}
				});
			}
		} else {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					btnGetCaptcha.setEnabled(true);
					Toast.makeText(ChangePayPasswordActivity.this,
							"获取验证码，请检测网络状态!", Toast.LENGTH_SHORT).show();
				}
			});
		}
	}

	public void countDown() {
		Thread th = new Thread(new Runnable() {
			@Override
			public void run() {
				// Each pass posts the current count, decrements it and sleeps one second, so 120
				// gives about two minutes.
				while (timeout > 0) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							btnGetCaptcha.setEnabled(false);
							btnGetCaptcha.setText("" + timeout);
						}
					});
					timeout--;
					try {
						Thread.sleep(1000);
					} catch (Exception ex) {
					}
				}
				// Restored so that a later request counts down from 120 again.
				timeout = 120;
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						btnGetCaptcha.setEnabled(true);
						btnGetCaptcha.setText("重新发送");
					}
				});
			}
		});
		th.start();
	}

	@Override
	protected void initView() {
		super.initView();
		// If there is no login or the config fails to load, the screen is closed.
		if (!isLoginAndLoadConfig()) {
			finish();
		}
	}

	@OnClick(R.id.btn_back)
	public void onBackButtonClick(View view) {
		finish();
	}

	@OnClick(R.id.btn_change_password)
	public void onChangePasswordButtonClick(View view) {
		// The passwords are not trimmed, so surrounding spaces are kept; only the captcha is
		// trimmed.
		String loginPassword = editLoginPassword.getText().toString(); // 登录密码
		String payPassword = editPayPassword.getText().toString(); // 提现密码
		String confirmPassword = editConfirmPassword.getText().toString(); // 确认密码
		String captcha = editCaptcha.getText().toString().trim(); // 验证码
		// 校验
		if (TextUtils.isEmpty(loginPassword)) {
			// The first failing check, taken in field order, shows a toast, focuses that field and
			// skips the request.
			Toast.makeText(this, "请输入登录密码", Toast.LENGTH_SHORT).show();
			editLoginPassword.requestFocus();
		} else if (TextUtils.isEmpty(payPassword)) {
			Toast.makeText(this, "请输入提现密码", Toast.LENGTH_SHORT).show();
			editPayPassword.requestFocus();
		} else if (TextUtils.isEmpty(confirmPassword)) {
			Toast.makeText(this, "请输入确认密码", Toast.LENGTH_SHORT).show();
			editConfirmPassword.requestFocus();
		} else if (!payPassword.equals(confirmPassword)) {
			// The pay password must match its confirmation exactly. The login password is only
			// checked for being non-empty.
			Toast.makeText(this, "提现密码密码与确认密码不一致", Toast.LENGTH_SHORT).show();
			editConfirmPassword.requestFocus();
		} else if (TextUtils.isEmpty(captcha)) {
			Toast.makeText(this, "请输入验证码", Toast.LENGTH_SHORT).show();
			editCaptcha.requestFocus();
		} else {
			// 调用设置提现密码的接口
			updatePwd(loginPassword, payPassword, captcha);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_change_pay_pwd);
		// Runs after setContentView so the annotated views can be found in the layout.
		ViewUtils.inject(this);
		initView();
	}

	@OnClick(R.id.btn_get_captcha)
	public void onGetVerifyCodeButtonClick(View view) {
		// The user info lookup and the network call both happen on this thread. Any exception
		// re-enables the button and shows an error dialog.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					UserInfo userInfo = App.getInstance().getUserInfo();
					ChangePayPasswordActivity.this.sendVerifyCode(userInfo
							.getTel());
				} catch (Exception ex) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							btnGetCaptcha.setEnabled(true);
							DialogUtils.alertDialog(
									"错误提示",
									"获取验证码时报错!",
									R.drawable.icon_error,
									ChangePayPasswordActivity.this, null);// 获取用户信息失败
						}
					});
				}
			}
		}).start();
	}

	/**
	 * 
	 * Description : 设置提现密码
	 * 
	 */
	public void updatePwd(final String loginPassword, final String password,
			final String code) {
		// An old dialog is dismissed before a new one is shown. Any exception from showing it is
		// swallowed so the request still goes out.
		try {
			if (progressDialog != null) {
				progressDialog.dismiss();
			}
			progressDialog = ProgressDialog.show(this, "", "正在请求设置提现密码，请稍后...");
		} catch (Exception ex) {
		}
		// Read on the UI thread before the worker starts. It is used both as the "tel" parameter
		// and as the first argument to encryptPwd.
		final String tel = App.getInstance().getUserInfo().getTel();
		new Thread(new Runnable() {
			@Override
			public void run() {
				Map<String, String> param = new HashMap<String, String>();
				param.put("cmd", "initPayPwd");
				param.put("tel", tel);
				// The login password is sent as "password" and the new pay password as
				// "payPassword", each passed through encryptPwd with the phone number.
				param.put("password",
						PayUtils.encryptPwd(tel, loginPassword));
				param.put("payPassword", PayUtils.encryptPwd(tel, password));
				param.put("captcha", code);
				String rspStr = HttpUtils.httpPost(Constants.EPAY_URL, param);
				try {
					// The dialog is dismissed whether or not the request succeeded.
					if (progressDialog != null) {
						progressDialog.dismiss();
					}
				} catch (Exception ex) {
				}
				// A null or empty reply leads to the network-failure toast.
				if (rspStr != null && !"".equals(rspStr)) {
					try {
						JSONObject object = new JSONObject(rspStr);
						boolean success = object.getBoolean("success");
						final String message = object.getString("message");
						if (success) {
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									btnGetCaptcha.setEnabled(true);
									DialogUtils
											.alertDialog(
													"提示信息",
													"提现密码设置成功",
													R.drawable.icon_success,
													ChangePayPasswordActivity.this,
													new DialogUtils.DialogListener() {
														@Override
														public void onClick(int which) {
															// The local flag is set only when the user taps the
															// success dialog. Closing the screen any other way
															// leaves the flag unchanged even though the server
															// reported success.
															App.getInstance().getUserInfo().setSetPayPwd(true);
															ChangePayPasswordActivity.this.finish();
														}
													});
								}
							});
						} else {
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									Toast.makeText(
											ChangePayPasswordActivity.this,
											message, Toast.LENGTH_SHORT)
											.show();
								}
							});
						}
					} catch (Exception ex) {
						// Reached when the reply is not valid JSON or is missing "success" or
						// "message".
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								Toast.makeText(ChangePayPasswordActivity.this,
										"提现密码设置失败，请联系客服人员", Toast.LENGTH_SHORT)
										.show();
							}
						});
					}
				} else {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(ChangePayPasswordActivity.this,
									"提现密码设置失败，请检测网络状态!", Toast.LENGTH_SHORT).show();
						}
					});
				}
			}
		}).start();
	}

}
