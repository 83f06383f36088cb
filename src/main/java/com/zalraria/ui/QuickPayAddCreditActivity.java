/*
 * Form for adding a credit card for quick pay, with fields for card number, phone, holder name and
 * identity number. The next button checks the fields one at a time and shows a progress dialog. It
 * then posts the fields, with cmd addCreditCard and the user's merchant number, to
 * Constants.QUICK_PAY_URL in an AsyncTask. The reply is read as JSON with a success flag and a
 * message. Success returns RESULT_OK to the caller and closes the screen; otherwise the message or
 * a network error is shown as a toast.
 */
package com.zalraria.ui;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.zalraria.common.Constants;
import com.zalraria.oem.yiqufu.R;
import com.zalraria.ui.base.BaseActivity;
import com.zalraria.ui.view.watcher.CardNoTextWatcher;
import com.zalraria.ui.view.watcher.PhoneNumberTextWatcher;
import com.zalraria.utils.HttpUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class QuickPayAddCreditActivity extends BaseActivity {
    @ViewInject(R.id.edit_card_no)          EditText editCardNo;
    @ViewInject(R.id.edit_tel)              EditText editTel;
    @ViewInject(R.id.edit_acct_name)        EditText editAcctName;
    @ViewInject(R.id.edit_identity_id)      EditText editIdentityId;
    @ViewInject(R.id.btn_next)              Button   btnNext;

    /**
     * Held so that a dialog left from an earlier press is dismissed before a new one is shown, and
     * so the background task can dismiss it.
     */
    ProgressDialog progressDialog;

    @OnClick(R.id.btn_next)
    private void onNextButtonClick(View v) {
        // Spaces are removed from the card number and phone, so "6222 0000" is sent as "62220000"
        // and input of only spaces counts as empty. Name and identity number are taken exactly as
        // typed.
        String cardNo    = editCardNo.getText().toString().replace(" ", "");
        String tel       = editTel.getText().toString().replace(" ", "");
        String acctName  = editAcctName.getText().toString();
        String identityId= editIdentityId.getText().toString();

        // Checks run in the order card, name, identity, phone, which is not the field order. The
        // first empty field gets a toast and focus, and nothing is sent.
        if (TextUtils.isEmpty(cardNo)) {
            Toast.makeText(this, "请输入信用卡号", Toast.LENGTH_SHORT).show();
            editCardNo.requestFocus();
            return;
        }
        if (TextUtils.isEmpty(acctName)) {
            Toast.makeText(this, "请输入持卡人姓名", Toast.LENGTH_SHORT).show();
            editAcctName.requestFocus();
            return;
        }
        if (TextUtils.isEmpty(identityId)) {
            Toast.makeText(this, "请输入身份证号", Toast.LENGTH_SHORT).show();
            editIdentityId.requestFocus();
            return;
        }
        if (TextUtils.isEmpty(tel)) {
            Toast.makeText(this, "请输入银行预留手机号", Toast.LENGTH_SHORT).show();
            editTel.requestFocus();
            return;
        }
        // A failure to show the dialog is ignored, and the request still goes out.
        try {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            progressDialog = ProgressDialog.show(this, "", "正在认证信用卡信息...");
        } catch (Exception e) {
        }
        final Map<String, String> params = new HashMap<String, String>();
        params.put("cmd", "addCreditCard");
        params.put("merchantId", App.getInstance().getUserInfo().getMerchantNo());
        params.put("acctNo", cardNo);
        params.put("tel", tel);
        params.put("acctName", acctName);
        params.put("identityId", identityId);
        putAsyncTask(new AsyncTask<String, String, Boolean>() {

            @Override
            protected Boolean doInBackground(String... args) {
                try {
                    // Runs on the background thread, so every UI change below is posted with
                    // runOnUiThread.
                    String result = HttpUtils.httpPost(Constants.QUICK_PAY_URL, params);
                    // The dialog is closed as soon as a reply arrives, before the reply is parsed.
                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            try {
                                if (progressDialog != null) {
                                    progressDialog.dismiss();
                                }
                            } catch (Exception e) {
                            }
                        }
                    });
                    // A null or empty reply skips parsing and ends in the final return false, with
                    // no toast shown.
                    if (result != null && !result.equals("")) {
                        JSONObject retObj = new JSONObject(result);
                        // getBoolean and getString throw when a key is missing or has the wrong
                        // type. That lands in the catch below and shows the network failure toast.
                        boolean success = retObj.getBoolean("success");
                        final String message = retObj.getString("message");
                        if (success) {
                            runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    // RESULT_OK tells the opening activity the card was added, and
                                    // then this screen closes.
                                    setResult(RESULT_OK);
                                    finish();
                                }
                            });
                            return true;
                        } else {
                            runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    Toast.makeText(QuickPayAddCreditActivity.this, message, Toast.LENGTH_SHORT).show();
                                }
                            });
                            return false;
                        }
                    }
                } catch (Exception e) {
                    // Network errors and malformed JSON both end here. The dialog is closed again
                    // in case the earlier dismissal was not reached, and a generic failure toast
                    // is shown.
                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            try {
                                if (progressDialog != null) {
                                    progressDialog.dismiss();
                                }
                            } catch (Exception e) {

                            }
                            Toast.makeText(QuickPayAddCreditActivity.this, "添加失败，请检查网络", Toast.LENGTH_SHORT)
                                    .show();
                        }
                    });
                }
                return false;
            }
        });
    }

    @OnClick(R.id.btn_back)
    public void onBackButtonClick(View v) {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_quick_pay_add_credit);
        ViewUtils.inject(this);
        initView();
    }

    @Override
    protected void initView() {
        super.initView();
        if (!this.isLoginAndLoadConfig()) {
            finish();
        }
        // The formatting watchers are attached after the login check; the spaces in both fields
        // are stripped again in onNextButtonClick.
        editTel.addTextChangedListener(new PhoneNumberTextWatcher(editTel));
        editCardNo.addTextChangedListener(new CardNoTextWatcher(editCardNo));
    }
}
