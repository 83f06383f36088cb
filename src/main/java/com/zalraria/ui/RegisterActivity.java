/*
 * Registers a new user by phone number through two posts to Constants.EPAY_URL: a captcha request
 * and a registration request. Tapping the captcha button checks the number and sends getCaptcha on
 * a worker thread. Success starts a countdown thread that keeps the button disabled until timeout
 * runs out. Tapping register checks every field on the UI thread, then reg posts regUser from a
 * worker thread. Results come back through toasts or dialogs posted with runOnUiThread. The view
 * fields are injected, so onCreate must fill them before initView or any handler uses them.
 */
package com.zalraria.ui;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.zalraria.common.AppConfig;
import com.zalraria.common.Constants;
import com.zalraria.oem.yiqufu.R;
import com.zalraria.ui.base.BaseActivity;
import com.zalraria.ui.view.watcher.PhoneNumberTextWatcher;
import com.zalraria.utils.DialogUtils;
import com.zalraria.utils.HttpUtils;
import com.zalraria.utils.PayUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 注册界面
 */
public class RegisterActivity extends BaseActivity {

    /**
     * Kept across calls so reg can dismiss an earlier dialog before showing a new one; the worker
     * thread dismisses it once the post returns.
     */
    ProgressDialog progressDialog;
    @ViewInject(R.id.btn_get_captcha)
    private Button btnGetCaptcha;
    @ViewInject(R.id.edit_user_name)
    private EditText editUserName;
    @ViewInject(R.id.edit_password)
    private EditText editPassword;
    @ViewInject(R.id.edit_confirm_password)
    private EditText editConfirmPassword;
    @ViewInject(R.id.edit_captcha)
    private EditText editCaptcha;
    @ViewInject(R.id.btn_register)
    private Button btnRegister;
    @ViewInject(R.id.text_license)
    private TextView textLicense;

    /**
     * Public intent extra key under which the registered phone number is handed back to the
     * calling screen.
     */
    public static final String KEY_REG_USER = "regUser";

    /**
     * Seconds left on the captcha countdown. countDown decrements it on its own thread while UI
     * runnables read it, and sets it back to 120 once it reaches zero.
     */
    int timeout = 120;

    /**
     * Runs on the worker thread started by onGetVerifyCodeButtonClick, because httpPost returns
     * its result synchronously. The button is disabled before the post. On every path except
     * success it is enabled again; on success countDown takes over.
     */
    private void sendVerifyCode(String phone) {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                btnGetCaptcha.setEnabled(false);
            }
        });
        // The captcha request carries cmd getCaptcha, the phone with spaces removed, the default
        // organ id from AppConfig and type "1".
        Map<String,String> params = new HashMap<String,String>();
        params.put("cmd","getCaptcha");
        params.put("tel",phone);
        params.put("organId",AppConfig.getInstance().getDefaultOrganId());
        params.put("type","1");
        String result = HttpUtils.httpPost(Constants.EPAY_URL,params);
        // A null result is treated as a network failure and gets an alert dialog rather than a
        // toast.
        if (result != null) {
            try {
                JSONObject jsonObject = new JSONObject(result);
                // getBoolean and getString throw when a key is missing, which lands in the catch
                // below and re-enables the button.
                boolean success = jsonObject.getBoolean("success");
                final String message = jsonObject.getString("message");
                if (success) {
                    countDown();
                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            btnGetCaptcha.setEnabled(true);
                            Toast.makeText(RegisterActivity.this, message, Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            } catch (Exception e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        btnGetCaptcha.setEnabled(true);
                        Toast.makeText(RegisterActivity.this, "获取验证码,出现异常", Toast.LENGTH_SHORT).show();
                    }
                });
            }
        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    btnGetCaptcha.setEnabled(true);
                    DialogUtils.alertDialog("错误提示","获取验证码，请检测网络状态!",
                            R.drawable.icon_error, RegisterActivity.this, null);
                }
            });
        }
    }

    /**
     * Starts a thread that ticks about once a second. Each pass disables the button, shows the
     * current timeout on it and then decrements, so from 120 the loop runs 120 passes, about two
     * minutes. At zero, timeout goes back to 120 and the button is enabled with the resend label.
     */
    public void countDown() {
        new Thread(
            new Runnable() {
                @Override
                public void run() {
                    while (timeout > 0) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                btnGetCaptcha.setEnabled(false);
                                btnGetCaptcha.setText(timeout + "");
                            }
                        });
                        timeout--;

                        try {
                            // An interruption is ignored, so that tick just ends early and the
                            // loop carries on.
                            Thread.sleep(1000);
                        } catch (Exception e) {
                        }
                    }
                    timeout = 120;
                    runOnUiThread(
                        new Runnable() {
                            @Override
                            public void run() {
                                btnGetCaptcha.setEnabled(true);
                                btnGetCaptcha.setText("重新发送");
                            }
                        });
                }
            }).start();
    }

    @Override
    protected void initView() {
        super.initView();
        // Every later read of this field strips spaces before validation, so digits typed with
        // spaces between groups are checked as one run of digits.
        editUserName.addTextChangedListener(new PhoneNumberTextWatcher(editUserName));
    }

    @OnClick(R.id.btn_back)
    public void onBackButtonClick(View view) {
        // overridePendingTransition is called right after finish so the slide animation replaces
        // the default exit transition.
        this.finish();
        overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        // ViewUtils.inject fills the @ViewInject fields and binds the @OnClick methods, so it must
        // follow setContentView and come before initView, which uses editUserName.
        ViewUtils.inject(this);
        initView();
    }

    @OnClick(R.id.btn_get_captcha)
    public void onGetVerifyCodeButtonClick(View view) {

        final String userName = editUserName.getText().toString();

        // Empty or invalid input stops here with a toast and focus on the field, before any thread
        // is started or request is sent.
        if (TextUtils.isEmpty(userName)
            || !PayUtils.isMobileNO(userName.replace(" ", ""))) {
            Toast
                    .makeText(this, "请输入有效的手机号码", Toast.LENGTH_SHORT)
                    .show();
            editUserName.requestFocus();
            return;
        }

        // The post runs off the UI thread. Any exception thrown out of sendVerifyCode re-enables
        // the button on the UI thread and shows an error toast.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String mobilePhone = userName.replace(" ", "");
                    sendVerifyCode(mobilePhone);
                } catch (Exception exception) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            btnGetCaptcha.setEnabled(true);
                            Toast.makeText(RegisterActivity.this, "获取验证码时报错!", Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        }).start();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result;
        // Only the key-down of Back is consumed. It is routed through onBackButtonClick, so the
        // hardware key closes the screen with the same animation as the on-screen back button; the
        // null view is not used there.
        if ((keyCode == KeyEvent.KEYCODE_BACK)
            && (event.getAction() == KeyEvent.ACTION_DOWN)) {
            onBackButtonClick(null);
            result = true;
        } else {
            result = super.onKeyDown(keyCode, event);
        }

        return result;
    }

    @OnClick(R.id.text_license)
    public void onLicenseTextClick(View view) {
        WebBrowserActivity.showWebActivity(this, "用户服务协议", "main/license.html",true);
    }

    /**
     * Checks run in order, and the first failure shows a toast, focuses that field and returns.
     * The order is: phone, a password of at least six characters ("12345" fails), a non-empty
     * confirmation, equal passwords, and a trimmed captcha of exactly four characters.
     */
    @OnClick(R.id.btn_register)
    public void onRegisterButtonClick(View view) {
        String userName = editUserName.getText().toString();
        String password = editPassword.getText().toString();
        String confirmPassword = editConfirmPassword.getText().toString();
        String captcha = editCaptcha.getText().toString().trim();
        // Spaces are removed from the phone only. The password fields are compared exactly as
        // typed, so a trailing space makes them differ.
        String phone = userName.replace(" ", "");
        if (TextUtils.isEmpty(phone) || !PayUtils.isMobileNO(phone)) {
            Toast
                    .makeText(this, "请输入有效的手机号码", Toast.LENGTH_SHORT)
                    .show();
            editUserName.requestFocus();
            return;
        }

        if (TextUtils.isEmpty(password) || password.length() < 6) {
            Toast
                    .makeText(this, "请输入至少六位数的密码", Toast.LENGTH_SHORT)
                    .show();
            editPassword.requestFocus();
            return;
        }

        if (TextUtils.isEmpty(confirmPassword)) {
            Toast
                    .makeText(this, "请输入确认密码", Toast.LENGTH_SHORT)
                    .show();
            editConfirmPassword.requestFocus();
            return;
        }

        if (!password.equals(confirmPassword)) {
            Toast
                .makeText(this, "密码与确认密码不一致", Toast.LENGTH_SHORT)
                .show();
            editConfirmPassword.requestFocus();
            return;
        }

        if (TextUtils.isEmpty(captcha) || captcha.length() != 4) {

            Toast
                .makeText(this, "请输入四位验证码", Toast.LENGTH_SHORT)
                .show();
            editCaptcha.requestFocus();
            return;
        }

        reg(phone,password,confirmPassword,captcha);
    }

    /**
     * Shows a progress dialog, then posts regUser on a worker thread; every outcome is reported
     * back through runOnUiThread.
     */
    public void reg(final String tel,final String password,
                           final String confirmPwd,final String captcha) {


        try {
            // Any earlier dialog is dismissed first so only one shows. An exception while showing
            // is ignored, and the request still goes out.
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            progressDialog = ProgressDialog.show(this, "", "正在注册用户，请稍后...");
        } catch (Exception exception) {}

        new Thread(new Runnable() {
            @Override
            public void run() {

                Map<String,String> params = new HashMap<String,String>();
                params.put("cmd","regUser");
                params.put("tel",tel);
                // Both password fields go through PayUtils.encryptPwd with the phone number as
                // first argument; the captcha is sent unchanged.
                params.put("password", PayUtils.encryptPwd(tel,password));
                params.put("confirmPwd",PayUtils.encryptPwd(tel,confirmPwd));
                params.put("captcha",captcha);
                String result = HttpUtils.httpPost(Constants.EPAY_URL, params);
                try {
                    // The dialog is dismissed before the result is examined, so it closes on every
                    // outcome.
                    if (progressDialog != null)
                        progressDialog.dismiss();
                } catch (Exception e) {

                }

                // A null or empty response is reported as a network problem and ends the thread.
                if (result == null || result.equals("")) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(RegisterActivity.this,"用户注册失败，请检测网络状态!",Toast.LENGTH_SHORT).show();
                        }
                    });
                    return;
                }

                try {
                    JSONObject jsonObject = new JSONObject(result);
                    boolean success = jsonObject.getBoolean("success");
                    final String message = jsonObject.getString("message");
                    if (success) {
                        // On success the user info held by App is set to null before the success
                        // dialog is shown.
                        App.getInstance().setUserInfo(null);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                btnGetCaptcha.setEnabled(true);
                                DialogUtils.alertDialog("提示信息","注册成功，您现在可以登录了!",R.drawable.icon_success, RegisterActivity.this, new DialogUtils.DialogListener() {
                                    @Override
                                    public void onClick(int which) {

                                        Intent intent = new Intent();
                                        // The caller gets RESULT_OK with the registered phone
                                        // number under KEY_REG_USER, but only after the user
                                        // dismisses the success dialog.
                                        intent.putExtra(KEY_REG_USER, tel);
                                        setResult(RESULT_OK,intent);
                                        finish();
                                        overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
                                    }
                                });
                            }
                        });

                    } else {
                        // A false success flag shows the server's message text as it is.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(RegisterActivity.this, message, Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                } catch (Exception ex) {
                    // Malformed JSON or a missing key lands here with a generic failure toast.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(RegisterActivity.this,"用户注册失败，请联系客服人员",Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        }).start();
    }
}
