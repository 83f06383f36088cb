/*
 * Lets a logged-in user change the login password after confirming a server-issued captcha sent
 * for their phone number. onCreate inflates the layout, binds the views through xUtils and calls
 * initView, which closes the screen if BaseActivity reports no login. The captcha button starts a
 * worker thread that calls sendVerifyCode; on success, countDown runs its own thread that relabels
 * the button each second using the shared timeout field. The submit button validates the inputs
 * and hands them to updatePwd, which posts the encrypted passwords on another thread, then sends
 * the user to LoginActivity on success. Every view change made from a worker thread is posted
 * through runOnUiThread.
 */
package com.zalraria.ui;

import android.app.ProgressDialog;
import android.content.Intent;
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
 * Description : 修改密码
 * 
 */
public class ChangePasswordActivity extends BaseActivity {
	/**
	 * View fields are filled by ViewUtils.inject in onCreate and stay null until that call.
	 */
	@ViewInject(R.id.edit_old_password)
	private EditText editOldPassword;
	@ViewInject(R.id.edit_password)
	private EditText editPassword;
	@ViewInject(R.id.edit_confirm_password)
	private EditText editConfirmPassword;
	@ViewInject(R.id.btn_change_password)
	private Button btnChangePassword;
	@ViewInject(R.id.edit_captcha)
	private EditText editCaptcha;
	@ViewInject(R.id.btn_get_captcha)
	private Button btnGetCaptcha;
	/**
	 * Shown on the UI thread in updatePwd and dismissed from its worker thread once the response
	 * arrives.
	 */
	ProgressDialog progressDialog;

	/**
	 * Seconds left on the captcha button. countDown shows and decrements it once per second and
	 * puts it back to 120 at the end, so a full run takes about two minutes.
	 */
	int timeout = 120;

	/**
	 * 根据当前用户的手机号，从服务器获取验证码
	 * 
	 * @param tel
	 */
	private void sendVerifyCode(final String tel) {
		// sendVerifyCode is called on a worker thread, so the button is disabled through the UI
		// thread, which stops further taps while the request is in flight.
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
		// The pay-password screen sends type "4" with the same getCaptcha command.
		param.put("type", "2");
		// Blocking HTTP call, which is why the method runs off the main thread. A null result
		// means no response and falls to the network-error branch; an empty string goes to the
		// JSON parser instead and ends in the catch.
		String rspStr = HttpUtils.httpPost(Constants.EPAY_URL, param);
		if (rspStr != null) {
			try {
				JSONObject object = new JSONObject(rspStr);
				// getBoolean and getString throw when a key is missing, so even a successful reply
				// must carry both "success" and "message"; otherwise the catch re-enables the
				// button.
				boolean success = object.getBoolean("success");
				final String message = object.getString("message");
				if (success) {
					// The button stays disabled on success and is only re-enabled when countDown
					// finishes.
					countDown(); // 开始倒计时
				} else {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							btnGetCaptcha.setEnabled(true);
							Toast.makeText(ChangePasswordActivity.this,
									message, Toast.LENGTH_SHORT).show();
						}
					});
				}
			} catch (Exception ex) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						btnGetCaptcha.setEnabled(true);
						Toast.makeText(ChangePasswordActivity.this,
								"获取验证码，出现异常!", Toast.LENGTH_SHORT).show();
					}
				});
			}
		} else {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					btnGetCaptcha.setEnabled(true);
					Toast.makeText(ChangePasswordActivity.this,
							"获取验证码，请检测网络状态!", Toast.LENGTH_SHORT).show();
				}
			});
		}
	}

	public void countDown() {
		Thread th = new Thread(new Runnable() {
			@Override
			public void run() {
				// With timeout at 120, the loop posts 120 label updates one second apart before
				// leaving.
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
				// Reset so the next captcha request counts down from the full 120 again.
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
		// If isLoginAndLoadConfig returns false, the screen is closed at once.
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
		// The password fields are taken as typed, spaces included; only the captcha is trimmed.
		String oldPassword = editOldPassword.getText().toString(); // 原密码
		String password = editPassword.getText().toString(); // 新密码
		String confirmPassword = editConfirmPassword.getText().toString(); // 确认密码
		String captcha = editCaptcha.getText().toString().trim(); // 验证码
		// 校验
		if (TextUtils.isEmpty(oldPassword)) {
			// The checks stop at the first failure, in this order: old password, new password,
			// confirmation, match, then captcha. Each failure shows a toast and focuses the field
			// to correct.
			Toast.makeText(this, "请输入原始密码", Toast.LENGTH_SHORT).show();
			editOldPassword.requestFocus();
		} else if (TextUtils.isEmpty(password)) {
			Toast.makeText(this, "请输入新密码", Toast.LENGTH_SHORT).show();
			editPassword.requestFocus();
		} else if (TextUtils.isEmpty(confirmPassword)) {
			Toast.makeText(this, "请输入确认密码", Toast.LENGTH_SHORT).show();
			editConfirmPassword.requestFocus();
		} else if (!password.equals(confirmPassword)) {
			Toast.makeText(this, "新密码与确认密码不一致", Toast.LENGTH_SHORT).show();
			// Only the new password and its confirmation are compared; nothing checks the new
			// password against the old one.
			editConfirmPassword.requestFocus();
		} else if (TextUtils.isEmpty(captcha)) {
			Toast.makeText(this, "请输入验证码", Toast.LENGTH_SHORT).show();
			editCaptcha.requestFocus();
		} else {
			// 调用修改密码的接口
			updatePwd(oldPassword, password, captcha);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_change_pwd);
		// Must follow setContentView, because the injected views are looked up in the inflated
		// layout.
		ViewUtils.inject(this);
		initView();
	}

	@OnClick(R.id.btn_get_captcha)
	public void onGetVerifyCodeButtonClick(View view) {
		// The user info and phone number are read on this worker thread. Any exception thrown
		// while reading them or sending the request re-enables the button and shows an error
		// dialog.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					UserInfo userInfo = App.getInstance().getUserInfo();
					ChangePasswordActivity.this.sendVerifyCode(userInfo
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
									ChangePasswordActivity.this, null);// 获取用户信息失败
						}
					});
				}
			}
		}).start();
	}

	/**
	 * 
	 * Description : 更新密码
	 * 
	 */
	public void updatePwd(final String oldPassword, final String password,
			final String code) {
		// A previous dialog is dismissed first so repeated submits do not stack dialogs. Any
		// exception from showing the dialog is ignored and the request is still sent.
		try {
			if (progressDialog != null) {
				progressDialog.dismiss();
			}
			progressDialog = ProgressDialog.show(this, "", "正在请求修改密码，请稍后...");
		} catch (Exception ex) {
		}
		// The phone number is read once on the UI thread. It is sent as "tel" and is also passed
		// to encryptPwd with each password.
		final String tel = App.getInstance().getUserInfo().getTel();
		new Thread(new Runnable() {
			@Override
			public void run() {
				Map<String, String> param = new HashMap<String, String>();
				param.put("cmd", "updatePwd");
				param.put("tel", tel);
				param.put("oldPwd", PayUtils.encryptPwd(tel, oldPassword));
				param.put("newPwd", PayUtils.encryptPwd(tel, password));
				// The captcha is sent as entered, while both passwords are encrypted.
				param.put("captcha", code);
				String rspStr = HttpUtils.httpPost(Constants.EPAY_URL, param);
				try {
					// The dialog is closed whatever the outcome, before the response is examined.
					if (progressDialog != null) {
						progressDialog.dismiss();
					}
				} catch (Exception ex) {
				}
				// An empty reply is treated the same as no reply and reported as a network
				// problem.
				if (rspStr != null && !"".equals(rspStr)) {
					try {
						JSONObject object = new JSONObject(rspStr);
						boolean success = object.getBoolean("success");
						final String message = object.getString("message");
						if (success) {
							// The stored user info is cleared as soon as the server reports
							// success, before the user taps the dialog. The dialog's listener then
							// closes this screen and opens LoginActivity.
							App.getInstance().setUserInfo(null);
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									btnGetCaptcha.setEnabled(true);
									DialogUtils
											.alertDialog(
													"提示信息",
													"密码修改成功，请重新登录!",
													R.drawable.icon_success,
													ChangePasswordActivity.this,
													new DialogUtils.DialogListener() {
														@Override
														public void onClick(
																int which) {
															ChangePasswordActivity.this
																	.finish();
															Intent intent = new Intent(
																	ChangePasswordActivity.this,
																	LoginActivity.class);
															startActivity(intent);
														}
													});
								}
							});
						} else {
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									Toast.makeText(
											ChangePasswordActivity.this,
											message, Toast.LENGTH_SHORT)
											.show();
								}
							});
						}
					} catch (Exception ex) {
						// A reply that is not JSON, or lacks "success" or "message", ends up here.
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								Toast.makeText(ChangePasswordActivity.this,
										"密码修改失败，请联系客服人员", Toast.LENGTH_SHORT)
										.show();
							}
						});
					}
				} else {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(ChangePasswordActivity.this,
									"密码修改失败，请检测网络状态!", Toast.LENGTH_SHORT).show();
						}
					});
				}
			}
		}).start();
	}

}
