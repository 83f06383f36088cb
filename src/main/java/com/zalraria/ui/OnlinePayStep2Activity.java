/*
 * Runs the second step of an online card payment. The user asks for an SMS verification code for
 * the order in App's online pay info, then submits that code to authorize the payment. Both
 * network calls run on worker threads, and every widget change goes back through runOnUiThread, so
 * a button is disabled while its request is pending and re-enabled on any failure. A shared
 * timeout counter drives a 120-second countdown on the captcha button, started when the screen
 * opens and again after each successful code request. On success the app stores a TradeInfo, may
 * offer to save the card, and finishes with RESULT_OK, opening the signature screen unless the
 * order type is "1".
 */
package com.zalraria.ui;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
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
import com.zalraria.model.CardInfo;
import com.zalraria.model.TradeInfo;
import com.zalraria.oem.yiqufu.R;
import com.zalraria.ui.base.BaseActivity;
import com.zalraria.utils.DialogUtils;
import com.zalraria.utils.HttpUtils;
import com.zalraria.utils.PayUtils;
import com.zalraria.utils.SoundUtils;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 验证短信Activity
 *
 */
public class OnlinePayStep2Activity extends BaseActivity {
    @ViewInject(R.id.btn_get_captcha)
    private Button btnGetCaptcha;

    @ViewInject(R.id.btn_next)
    private Button btnNext;

    @ViewInject(R.id.text_amount)
    private TextView textAmount;

    @ViewInject(R.id.text_card_no)
    private TextView textCardNo;

    @ViewInject(R.id.text_phone)
    private TextView textPhone;

    @ViewInject(R.id.edit_captcha)
    private EditText editCaptcha;

    /**
     * Seconds left in the captcha countdown. countDown decrements it from a worker thread once per
     * second and sets it back to 120 when it reaches zero, so a full run shows 120 down to 1
     * before the resend label appears.
     */
    int timeout=120; //倒计时
    //消息提示框
    ProgressDialog progressDialog;

    /**
     * 单击:获取验证码
     *
     * @param view
     */
    @OnClick(R.id.btn_get_captcha)
    public void onGetVerifyCodeButtonClick(View view) {
        // The HTTP request must not run on the UI thread, so sendVerifyCode runs on a new thread;
        // this catch only sees exceptions that escape sendVerifyCode's own handling, such as ones
        // thrown while building the request, and restores the button before alerting.
        new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    sendVerifyCode();
                } catch (Exception e) {
                    runOnUiThread(new Runnable() {

                        public void run() {
                            btnGetCaptcha.setEnabled(true);
                            DialogUtils.alertDialog("错误提示", "获取验证码时报错!", R.drawable.icon_error, OnlinePayStep2Activity.this, null);
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * 单击：下一步
     *
     * @param view
     */
    @OnClick(R.id.btn_next)
    public void onNextButtonClick(View view) {
        toNext();
    }

    /**
     * 下一步
     */
    private void toNext() {
        // Trimmed so a code made only of spaces counts as empty, which keeps the user on this
        // screen with focus on the field.
        final String verifyCode = editCaptcha.getText().toString().trim();
        if (TextUtils.isEmpty(verifyCode)) {
            Toast.makeText(this, "请输入验证码", Toast.LENGTH_SHORT).show();
            editCaptcha.requestFocus();
        } else {
            // Kept in the field so whichever onlinePay branch finishes can dismiss it; every
            // result path below dismisses it before showing its alert or leaving the screen.
            progressDialog = ProgressDialog.show(this, "", "正在验证请求，请稍后...");
            new Thread(new Runnable() {

                @Override
                public void run() {
                    try {
                        // onlinePay handles its own UI for success, server refusal, parse errors
                        // and a null response; this catch covers exceptions outside those, for
                        // example while building the parameters.
                        onlinePay(verifyCode);
                    } catch (Exception e) {
                        runOnUiThread(new Runnable() {

                            public void run() {
                                try {
                                    if (progressDialog != null) {
                                        progressDialog.dismiss();
                                    }
                                } catch (Exception e) {
                                }
                                DialogUtils.alertDialog("错误提示", "交易失败，未知异常!", R.drawable.icon_error, OnlinePayStep2Activity.this, null);
                            }
                        });
                    }
                }
            }).start();
        }
    }

    /**
     * 发送验证码
     */
    private void sendVerifyCode() {
        // Disabled first so repeated taps cannot send several requests while this one is pending;
        // each failure branch re-enables it, while on success countDown keeps it disabled until
        // the timer runs out.
        runOnUiThread(new Runnable() {

            public void run() {
                btnGetCaptcha.setEnabled(false);
            }
        });
        // Order id and phone come from the card info held in App, and type comes from the
        // logged-in user's online pay type.
        CardInfo onlinePayInfo = App.getInstance().getOnlinePayInfo();
        Map<String, String> params = new HashMap<>();
        params.put("cmd", "getCaptcha");
        params.put("type", App.getInstance().getUserInfo().getOlPayType());
        params.put("orderId", onlinePayInfo.getOrderId());
        params.put("payerMobNo", onlinePayInfo.getTel());

        // A null response is treated as a network failure; otherwise the JSON must carry a boolean
        // success and a string message, and a missing key throws into the catch below.
        final String response = HttpUtils.httpPost(Constants.ONLINE_PAY_URL, params);
        if (response != null) {
            try {
                JSONObject jsonObject = new JSONObject(response);
                boolean success = jsonObject.getBoolean("success");
                final String message = jsonObject.getString("message");
                if (success) {
                    // A fresh countdown starts only on success, so a refused request leaves the
                    // button usable at once.
                    countDown();
                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            btnGetCaptcha.setEnabled(true);
                            DialogUtils.alertDialog("错误提示", message, R.drawable.icon_error, OnlinePayStep2Activity.this, null);
                        }
                    });
                }
            } catch (Exception e) {
                runOnUiThread(new Runnable() {

                    public void run() {
                        btnGetCaptcha.setEnabled(true);
                        DialogUtils.alertDialog("错误提示", "获取验证码,出现异常", R.drawable.icon_error, OnlinePayStep2Activity.this, null);
                    }
                });
            }
        } else {
            runOnUiThread(new Runnable() {

                public void run() {
                    btnGetCaptcha.setEnabled(true);
                    DialogUtils.alertDialog("错误提示", "获取验证码，请检测网络状态!", R.drawable.icon_error, OnlinePayStep2Activity.this, null);
                }
            });
        }
    }

    /**
     * 验证码倒计时
     */
    public void countDown() {
        // Counts down one second per pass: starting at 120 the button shows 120, 119 and so on for
        // about two minutes, then the counter is reset and the button is re-enabled with the
        // resend label.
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
                        Thread.sleep(1000);
                    } catch (Exception e) {

                    }
                }
                // Reset here so the next countDown call starts again from 120.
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

    /**
     * Called on a worker thread from toNext; the next button stays disabled until a failure branch
     * re-enables it, so the authorization is not submitted twice.
     */
    private void onlinePay(final String verifyCode) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                btnNext.setEnabled(false);
            }
        });
        final CardInfo onlinePayInfo = App.getInstance().getOnlinePayInfo();
        Map<String, String> params = new HashMap<>();
        params.put("cmd", "authPay");
        params.put("type", App.getInstance().getUserInfo().getOlPayType());
        params.put("orderId", onlinePayInfo.getOrderId());
        params.put("payerMobNo", onlinePayInfo.getTel());
        params.put("verifyCode", verifyCode);
        // orderType decides the flow: for "1" the shop order id is also sent, and on success no
        // signature screen is opened. A null order type throws on the equals call below and
        // reaches the catch in toNext.
        params.put("orderType", onlinePayInfo.getOrderType());
        if (onlinePayInfo.getOrderType().equals("1")) {
            params.put("shopOrderId", onlinePayInfo.getShopOrderId());
        }
        final String response = HttpUtils.httpPost(Constants.ONLINE_PAY_URL, params);
        if (response != null) {
            try {
                JSONObject jsonObject = new JSONObject(response);
                final boolean success = jsonObject.getBoolean("success");
                final String message = jsonObject.getString("message");
                if (success) {
                    /** 交易成功 */
                    TradeInfo info = new TradeInfo();
                    // The receipt record is built from the payment info: the order id serves as
                    // both flow number and reference number, the card number is masked, the time
                    // is the current local time, and the status is fixed as still being processed.
                    info.amount = onlinePayInfo.getAmount();
                    info.merchantName = App.getInstance().getUserInfo().getMerchantName();
                    info.dateTime = PayUtils.formatDate(new Date(), "yyyy-MM-dd HH:mm:ss");
                    info.appFlowNo = onlinePayInfo.getOrderId();
                    info.refNo = onlinePayInfo.getOrderId();
                    info.cardNo = PayUtils.formatMaskCardNo(onlinePayInfo.getCardNo());
                    info.statusText = "受理中";
                    info.chType = "1";
                    // Stored in App so a later screen can read it after this activity finishes.
                    App.getInstance().setTradeInfo(info);
                    // The card table must exist before findByCardNo queries it in the UI runnable
                    // below.
                    CardInfo.createTableIfNotExist();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Only a card not yet saved triggers the save question; a known card
                            // goes straight to the finishing steps.
                            if (CardInfo.findByCardNo(onlinePayInfo.getCardNo()) == null) {
                                /** 询问保存卡信息 **/
                                DialogUtils.confirmDialog("提示信息", "是否将此卡加入常用列表", OnlinePayStep2Activity.this, new DialogUtils.DialogListener() {
                                    @Override
                                    public void onClick(int which) {
                                        // A which value of 1 saves the card; any choice then
                                        // continues to the same finishing steps.
                                        if (which == 1) {
                                            CardInfo.save(onlinePayInfo);
                                        }
                                        // The success sound plays only in this branch, where the
                                        // user was asked about saving; the known-card branch opens
                                        // the signature screen without it.
                                        if (!onlinePayInfo.getOrderType().equals("1")) {
                                            SoundUtils.successSound();
                                            Intent intent = new Intent(OnlinePayStep2Activity.this, ElectronicSignatureActivity.class);
                                            startActivity(intent);
                                        }
                                        try {
                                            if (progressDialog != null) {
                                                progressDialog.dismiss();
                                            }
                                        } catch (Exception e) {

                                        }
                                        // RESULT_OK is set before finish so the calling screen
                                        // receives it.
                                        setResult(RESULT_OK);
                                        finish();
                                    }
                                });
                            } else {
                                if (!onlinePayInfo.getOrderType().equals("1")) {
                                    Intent intent = new Intent(OnlinePayStep2Activity.this, ElectronicSignatureActivity.class);
                                    startActivity(intent);
                                }
                                try {
                                    if (progressDialog != null) {
                                        progressDialog.dismiss();
                                    }
                                } catch (Exception e) {
                                }
                                setResult(RESULT_OK);
                                finish();
                            }
                        }
                    });
                } else {
                    // The server refused the payment: the next button is enabled again so the user
                    // can retry, and the server's own message is shown.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            btnNext.setEnabled(true);
                            try {
                                if (progressDialog != null) {
                                    progressDialog.dismiss();
                                }
                            } catch (Exception e) {
                            }
                            DialogUtils.alertDialog("错误提示", message, R.drawable.icon_error, OnlinePayStep2Activity.this, null);

                        }
                    });
                }
            } catch (Exception e) {
                // Reached when the response is not valid JSON or lacks the success or message key;
                // the user is asked to pay again.
                runOnUiThread(new Runnable() {

                    public void run() {
                        btnNext.setEnabled(true);
                        try {
                            if (progressDialog != null) {
                                progressDialog.dismiss();
                            }
                        } catch (Exception e) {
                        }
                        DialogUtils.alertDialog("错误提示", "交易异常，请重新支付", R.drawable.icon_error, OnlinePayStep2Activity.this, null);
                    }
                });
            }
        } else {
            // A null response from httpPost is handled as a network failure, with the button
            // restored for another attempt.
            runOnUiThread(new Runnable() {

                public void run() {
                    btnNext.setEnabled(true);
                    try {
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                        }
                    } catch (Exception e) {

                    }
                    DialogUtils.alertDialog("错误提示", "获取验证码，请检测网络状态!", R.drawable.icon_error, OnlinePayStep2Activity.this, null);
                }
            });
        }
    }


    /**
     * 单击：后退按钮
     *
     * @param view
     */
    @OnClick(R.id.btn_back)
    public void onBackButtonClick(View view) {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_online_pay_phone_verify);
        // Views are injected before initView, which writes to them.
        ViewUtils.inject(this);
        initView();
    }

    @Override
    protected void initView() {
        super.initView();
        // Without a logged-in user and loaded config the screen closes at once; the return keeps
        // the code below from reading the pay info.
        if (!isLoginAndLoadConfig()) {
            finish();
            return;
        }
        CardInfo cardInfo = App.getInstance().getOnlinePayInfo();
        textAmount.setText(cardInfo.getAmount() + "元");
        textCardNo.setText(PayUtils.formatMaskCardNo(cardInfo.getCardNo()));
        textPhone.setText(PayUtils.formatMaskPhoneNumber(cardInfo.getTel()));
        // The first countdown starts on entry, so the captcha button is locked for 120 seconds as
        // soon as the screen opens.
        countDown();
    }
}
