/*
 * Lets a user reset a forgotten password by phone: it requests an SMS captcha, blocks further
 * requests during a countdown, checks the form, and then posts the new password. The captcha
 * button leads to sendVerifyCode on a worker thread. On success, countDown starts a second thread
 * that relabels the button every second from the shared timeout field. The reset button runs
 * onResetPwdButtonClick, which checks the fields in order and calls initPwd. initPwd posts the
 * request off the UI thread and, on success, clears the stored user info and shows a dialog that
 * closes the screen. Each HTTP call here runs on a new thread, and view changes are posted back
 * with runOnUiThread.
 */
package com.zalraria.ui;

import android.app.ProgressDialog;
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

public class InitPwdActivity extends BaseActivity {
    @ViewInject(R.id.edit_user_name)
    private EditText editUserName;
    @ViewInject(R.id.edit_password)
    private EditText editPassword;
    @ViewInject(R.id.edit_captcha)
    private EditText editCaptcha;
    @ViewInject(R.id.edit_confirm_password)
    private EditText editConfirmPassword;
    @ViewInject(R.id.text_license)
    private TextView textLicense;
    @ViewInject(R.id.btn_get_captcha)
    private Button btnGetCaptcha;
    @ViewInject(R.id.btn_reset_pwd)
    private Button btnResPwd;

    /**
     * Shown by initPwd. An earlier instance is dismissed before a new one is shown, and the worker
     * thread dismisses it once the response arrives.
     */
    ProgressDialog progressDialog;

    /**
     * Seconds left before the captcha button is re-enabled. countDown decrements it from its own
     * thread and sets it back to 120 at zero, so each countdown starts from 120.
     */
    int timeout = 120;

    @OnClick(R.id.back_button)
    public void onBackButtonClick(View view) {
        finish();
        // Called after finish so the screen closes with the slide-out animation instead of the
        // default transition.
        this.overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        boolean result = false;
        switch (keyCode) {

            case KeyEvent.KEYCODE_BACK:
                // Only the key-down of Back is consumed and sent to the back-button handler.
                // Key-up and all other keys go to the base class.
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    result = true;
                    // Null is passed because onBackButtonClick does not read its view argument.
                    onBackButtonClick(null);
                } else {
                    result = super.onKeyDown(keyCode, event);
                }
                break;

            default:
                result = super.onKeyDown(keyCode, event);
        }

        return result;
    }

    @OnClick(R.id.btn_get_captcha)
    public void onGetVerifyCodeButtonClick(View view) {
        final String userName = editUserName.getText().toString();
        // Spaces are removed before the mobile-number check, and the same stripped value is later
        // sent as tel. For example, "138 0013 8000" is checked as "13800138000".
        if (TextUtils.isEmpty(userName) || !PayUtils.isMobileNO(userName.replace(" ", ""))) {
            Toast.makeText(this, "请输入有效的手机号码", Toast.LENGTH_SHORT).show();
            editUserName.requestFocus();
        } else {

            // httpPost blocks, so the request runs on a new thread. This catch re-enables the
            // button in case sendVerifyCode threw after disabling it.
            new Thread(new Runnable() {

                @Override
                public void run() {
                    try {
                        final String tel = userName.replace(" ", "");
                        sendVerifyCode(tel);

                    } catch (Exception ex) {
                        runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                btnGetCaptcha.setEnabled(true);
                                Toast.makeText(InitPwdActivity.this, "获取验证码时报错!", Toast.LENGTH_SHORT)
                                        .show();
                            }
                        });
                    }
                }
            }).start();
        }
    }

    /**
     * Runs on the worker thread. It first disables the captcha button so it cannot be tapped while
     * the request is in flight. A null response, success=false, or unparsable JSON each re-enable
     * the button and show a toast. Success hands over to countDown, which keeps the button
     * disabled.
     */
    private void sendVerifyCode(final String tel) {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                btnGetCaptcha.setEnabled(false);
            }
        });

        Map<String, String> params = new HashMap<String, String>();
        params.put("cmd", "getCaptcha");
        params.put("organId", AppConfig.getInstance().getDefaultOrganId());
        params.put("tel", tel);
        params.put("type", "3");

        // A null return is treated as a network failure by the else branch below.
        String sret = HttpUtils.httpPost(Constants.EPAY_URL, params);

        if (sret != null) {
            try {
                JSONObject object = new JSONObject(sret);
                // getBoolean and getString throw if the key is missing, and that lands in the
                // catch that shows the generic error toast.
                boolean success = object.getBoolean("success");
                final String message = object.getString("message");
                if (success) {
                    countDown();
                } else {
                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            btnGetCaptcha.setEnabled(true);
                            Toast.makeText(InitPwdActivity.this, message, Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            } catch (Exception ex) {
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        btnGetCaptcha.setEnabled(true);
                        Toast.makeText(InitPwdActivity.this, "获取验证码,出现异常", Toast.LENGTH_SHORT).show();
                    }
                });
            }
        } else {
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    btnGetCaptcha.setEnabled(true);
                    Toast.makeText(InitPwdActivity.this, "获取验证码，请检测网络状态", Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    /**
     * Starts its own thread, so it can be called from the request worker. Each second it posts the
     * current timeout as the button label and then decrements it. Starting at 120, the loop runs
     * 120 times, about two minutes, before the button comes back with the resend label.
     */
    public void countDown() {
        new Thread(new Runnable() {

            @Override
            public void run() {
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
                        // An interrupt during sleep is ignored; it only shortens that one tick.
                        Thread.sleep(1000);
                    } catch (Exception ex) {
                    }
                }

                // Reset here so the next successful captcha request counts down from 120 again.
                timeout = 120;
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        btnGetCaptcha.setEnabled(true);
                        btnGetCaptcha.setText("重新发送");
                    }
                });
            }
        }).start();
    }

    @OnClick(R.id.btn_reset_pwd)
    public void onResetPwdButtonClick(View view) {
        // Checks run in a fixed order: phone number, password of at least 6 characters, non-empty
        // confirmation, matching confirmation, and a 4-character captcha. The first failing check
        // shows its toast and focuses that field. Only when all pass is initPwd called. For
        // example, a 5-character password stops at the second check.
        final String userName = editUserName.getText().toString();
        final String password = editPassword.getText().toString();
        String confirm_password = editConfirmPassword.getText().toString();
        // The captcha is trimmed, so surrounding spaces do not count toward the required four
        // characters.
        String captcha = editCaptcha.getText().toString().trim();
        final String tel = userName.replace(" ", "");

        if (TextUtils.isEmpty(tel) || !PayUtils.isMobileNO(tel)) {
            Toast.makeText(this, "请输入有效的手机号码", Toast.LENGTH_SHORT).show();
            editUserName.requestFocus();
        } else if (TextUtils.isEmpty(password) || password.length() < 6) {
            Toast.makeText(this, "请输入至少六位数的密码", Toast.LENGTH_SHORT).show();
            editPassword.requestFocus();
        } else if (TextUtils.isEmpty(confirm_password)) {
            Toast.makeText(this, "请输入确认密码", Toast.LENGTH_SHORT).show();
            editConfirmPassword.requestFocus();
        } else if (!password.equals(confirm_password)) {
            Toast.makeText(this, "密码与确认密码不一致", Toast.LENGTH_SHORT).show();
            editConfirmPassword.requestFocus();
        } else if (TextUtils.isEmpty(captcha) || captcha.length() != 4) {
            Toast.makeText(this, "请输入四位验证码", Toast.LENGTH_SHORT).show();
            editCaptcha.requestFocus();
        } else {
            initPwd(tel, password, confirm_password, captcha);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_init_pwd);
        // Must follow setContentView so the @ViewInject fields and @OnClick handlers bind to the
        // inflated layout. initView then uses editUserName.
        ViewUtils.inject(this);
        initView();
    }

    @Override
    protected void initView() {
        super.initView();

        // Both click handlers strip spaces from this field's text before using it.
        editUserName.addTextChangedListener(new PhoneNumberTextWatcher(editUserName));

    }

    /**
     * Called on the UI thread after validation passes. A failure while showing the progress dialog
     * is swallowed, so the request is still sent.
     */
    public void initPwd(final String tel, final String password, final String confirm_pwd, final String captcha) {
        try {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            progressDialog = ProgressDialog.show(this, "", "正在重置密码，请稍后...");
        } catch (Exception ex) {

        }
        new Thread(new Runnable() {

            @Override
            public void run() {

                Map<String, String> params = new HashMap<String, String>();
                params.put("cmd", "initPwd");
                params.put("tel", tel);

                // Each password goes through PayUtils.encryptPwd together with the phone number
                // before it is sent. Plain-text passwords are never put into params.
                params.put("password", PayUtils.encryptPwd(tel, password));
                params.put("confirmPwd", PayUtils.encryptPwd(tel, confirm_pwd));
                params.put("captcha", captcha);
                final String sret = HttpUtils.httpPost(Constants.EPAY_URL, params);

                try {
                    // The dismiss is wrapped in try so a failure there cannot stop the response
                    // handling below.
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                } catch (Exception ex) {
                }
                // Unlike sendVerifyCode, an empty response also counts as a network failure here.
                if (sret != null && !sret.equals("")) {
                    try {
                        JSONObject object = new JSONObject(sret);
                        boolean success = object.getBoolean("success");
                        final String message = object.getString("message");
                        if (success) {
                            // The user info held by App is cleared on this worker thread, before
                            // the success dialog is posted.
                            App.getInstance().setUserInfo(null);
                            runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    // Re-enables the captcha button, which may have been left
                                    // disabled by an earlier request or countdown.
                                    btnGetCaptcha.setEnabled(true);

                                    DialogUtils.alertDialog("提示信息", "密码重置成功，您现在可以登录了!", R.drawable.icon_success,
                                            InitPwdActivity.this, new DialogUtils.DialogListener() {

                                                @Override
                                                public void onClick(int which) {
                                                    // Dismissing the dialog closes the screen with the
                                                    // same slide animation as the back button.
                                                    InitPwdActivity.this.finish();
                                                    InitPwdActivity.this.overridePendingTransition(
                                                            R.anim.push_left_in, R.anim.push_left_out);
                                                }
                                            });
                                }
                            });
                        } else {
                            runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    // The server's message is shown as-is when success is false.
                                    Toast.makeText(InitPwdActivity.this, message, Toast.LENGTH_SHORT).show();
                                }
                            });
                        }
                    } catch (Exception ex) {
                        runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                Toast.makeText(InitPwdActivity.this, "密码重置失败，请联系客服人员", Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                } else {
                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            Toast.makeText(InitPwdActivity.this, "密码重置失败，请检测网络状态!", Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        }).start();
    }

}
