/*
 * Lets a merchant withdraw either the online wallet balance (withdrawType 0) or the POS balance
 * (withdrawType 1). initView picks the source and starts a background fetch of the matching
 * balance into availableBalance. The withdraw button stays disabled until that fetch succeeds and
 * re-enables it on the UI thread, and switching source through WithdrawOptionActivity runs the
 * same fetch again. A click checks the typed amount against per-source limits from AppConfig and
 * against availableBalance, fills the static withdrawInfo and asks for confirmation. It then posts
 * a withdraw request whose success opens WithdrawInfoActivity, and returning from that screen
 * closes this one with RESULT_OK.
 */
package com.zalraria.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.zalraria.common.AppConfig;
import com.zalraria.common.Constants;
import com.zalraria.model.UserInfo;
import com.zalraria.model.WithdrawInfo;
import com.zalraria.oem.yiqufu.R;
import com.zalraria.ui.base.BaseActivity;
import com.zalraria.ui.view.watcher.AmountTextWatcher;
import com.zalraria.utils.DialogUtils;
import com.zalraria.utils.HttpUtils;
import com.zalraria.utils.NumericUtils;
import com.zalraria.utils.PayUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class WithdrawActivity extends BaseActivity {

    @ViewInject(R.id.text_title)
    TextView textTitle;

    /**
     * Exactly one of the two tip layouts is visible, matching withdrawType; initView and
     * changeOption both set the pair together.
     */
    @ViewInject(R.id.layout_offline_tip)
    LinearLayout layoutOfflineTip;
    @ViewInject(R.id.layout_online_tip)
    LinearLayout layoutOnlineTip;

    /**
     * Shows availableBalance followed by the "元" suffix once a fetch succeeds, and doubles as the
     * tap target that opens the source picker.
     */
    @ViewInject(R.id.text_balance)
    TextView textBalance;
    @ViewInject(R.id.text_acc_name)
    TextView textAccName;
    @ViewInject(R.id.text_card_no)
    TextView textCardNo;
    @ViewInject(R.id.text_branch)
    TextView textBranch;
    /**
     * An AmountTextWatcher is attached in initView; the text is parsed as a float only when the
     * withdraw button is clicked.
     */
    @ViewInject(R.id.edit_withdraw_amt)
    EditText editWithdrawAmt;
    /**
     * Disabled in initView and re-enabled only by a successful balance fetch, so a withdrawal
     * cannot start before availableBalance has been loaded.
     */
    @ViewInject(R.id.btn_withdraw)
    Button btnWithdraw;

    @ViewInject(R.id.text_tip)
    TextView textTip;


    /**
     * Upper bound for any withdrawal, written from the background thread of getWallet or
     * getPosAmount and read on the UI thread in onWithdrawButtonClick; it stays 0 until the first
     * fetch succeeds.
     */
    float availableBalance = 0;

    /**
     * Replaced on every click that passes validation and completed with batchNo, isSuccess and tip
     * by the withdraw task just before WithdrawInfoActivity starts; being static, it outlives this
     * activity instance.
     */
    public static WithdrawInfo withdrawInfo;
    private int withdrawType = 0;//withdraw type, 0=online, 1=pos

    /**
     * Each switch refetches the balance so availableBalance matches the chosen source before the limit
     * checks run.
     */
    WithdrawOptionActivity.OnWithdrawOptionChangeListener optionChangeListener = new WithdrawOptionActivity.OnWithdrawOptionChangeListener() {
        @Override
        public void changeOption(int type) {

            // A type other than 0 or 1 changes nothing: withdrawType, the balance and the tip
            // layouts all stay as they were.
            if (type == 0) {
                //online withdraw
                withdrawType = 0;
                // Replaces availableBalance with the online wallet amount once the request succeeds.
                getWallet();
                // The layouts switch at once, while the balance text and availableBalance only
                // change when the fetch posts its result.
                layoutOnlineTip.setVisibility(View.VISIBLE);
                layoutOfflineTip.setVisibility(View.GONE);
            } else if (type == 1) {
                // offline withdraw
                withdrawType = 1;
                // Replaces availableBalance with the POS amount once the request succeeds.
                getPosAmount();
                layoutOnlineTip.setVisibility(View.GONE);
                layoutOfflineTip.setVisibility(View.VISIBLE);
            }

        }
    };

    /**
     * 选择提现来源：结果经 optionChangeListener 返回，取消选择时本界面一并关闭（请求 4353）
     */
    @OnClick(R.id.text_balance)
    public void onBalanceClick(View v) {
        WithdrawOptionActivity.showWithdrawOption(this, optionChangeListener);
    }

    @OnClick(R.id.btn_back)
    public void onBackButtonClick(View v) {
        finish();
    }

    /**
     * Shared by every network call on this screen; each call dismisses the previous dialog before
     * showing its own, so retries do not stack spinners.
     */
    ProgressDialog progressDialog;

    /**
     * Fetches the POS balance into availableBalance and enables the withdraw button on success. On a
     * server error or any exception, a dialog lets the user retry (which == 1) or leave with
     * RESULT_CANCELED.
     */
    private void getPosAmount() {
        // Any exception from dismissing the old dialog is swallowed, so a new fetch can still
        // start.
        try {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
        } catch (Exception e) {

        }
        progressDialog = ProgressDialog.show(this, "", "正在获取POS支付余额信息...");
        putAsyncTask(new AsyncTask<String, String, Boolean>() {
            @Override
            protected Boolean doInBackground(String... params) {

                Map<String, String> map = new HashMap<>();
                // The merchant number comes from the logged-in user; the command name selects the
                // balance query on the T0 endpoint, which the withdraw requests also use.
                map.put("cmd", "queryMerchantAmount");
                map.put("merchantId", App.getInstance().getUserInfo().getMerchantNo());
                String json = "";

                try {
                    json = HttpUtils.httpPost(Constants.T0_URL, map);

                    // Both null and empty responses end up as an empty string, which makes new
                    // JSONObject throw; the catch below then routes to the generic retry dialog.
                    if (json == null || json.equals("")) {
                        json = "";
                    }

                    final JSONObject jsonObject = new JSONObject(json);
                    // getBoolean and getString throw when a key is missing, which also leads to
                    // the generic retry dialog rather than the server-message one.
                    final boolean success = jsonObject.getBoolean("success");
                    final String message = jsonObject.getString("message");


                    if (success) {
                        // On success the "message" field carries the amount itself, e.g. "12.5"
                        // gives availableBalance 12.5 and the label "12.5元"; a non-numeric message
                        // throws NumberFormatException and falls to the generic dialog.
                        availableBalance = Float.parseFloat(jsonObject.getString("message"));
                        final String amtBalance = availableBalance + "元";

                        // View updates must run on the main thread, so the result is posted from
                        // doInBackground through runOnUiThread.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                //close dialog
                                try {
                                    if (progressDialog != null) {
                                        progressDialog.dismiss();
                                    }
                                } catch (Exception e) {

                                }
                                textBalance.setText(amtBalance);
                                // Enabling comes after availableBalance is assigned, so the first
                                // click possible already compares against the fetched amount.
                                btnWithdraw.setEnabled(true);

                            }
                        });

                        return true;
                    } else {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                //close dialog
                                try {
                                    if (progressDialog != null) {
                                        progressDialog.dismiss();
                                    }
                                } catch (Exception e) {

                                }
                                // Shows the server's own message; which == 1 runs the whole fetch
                                // again with a fresh progress dialog, any other choice leaves the
                                // screen with RESULT_CANCELED.
                                DialogUtils.confirmDialog("错误提示", message, WithdrawActivity.this, new DialogUtils.DialogListener() {
                                    @Override
                                    public void onClick(int which) {

                                        if (which == 1) {
                                            getPosAmount();
                                        } else {
                                            setResult(Activity.RESULT_CANCELED);
                                            finish();
                                        }

                                    }
                                });
                            }
                        });
                        return false;
                    }
                } catch (Exception e) {

                }

                // Reached only when an exception was thrown inside the try, since both the success
                // and failure branches return before this point.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        //close dialog
                        try {
                            if (progressDialog != null) {
                                progressDialog.dismiss();
                            }
                        } catch (Exception e) {

                        }
                        // Same retry-or-leave choice as above, but with a fixed text because no
                        // server message is available.
                        DialogUtils.confirmDialog("错误提示", "获取POS支付余额失败，是否重新获取", WithdrawActivity.this, new DialogUtils.DialogListener() {
                            @Override
                            public void onClick(int which) {

                                if (which == 1) {
                                    getPosAmount();
                                } else {
                                    setResult(Activity.RESULT_CANCELED);
                                    finish();
                                }

                            }
                        });
                    }
                });
                return false;
            }
        });

    }

    /**
     * Online counterpart of getPosAmount: it queries EPAY_URL with the getWallet command and uses
     * the same retry-or-cancel dialogs on failure.
     */
    private void getWallet() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        progressDialog = ProgressDialog.show(this, "", "正在获取钱包信息...");
        putAsyncTask(new AsyncTask<String, String, Boolean>() {
            @Override
            protected Boolean doInBackground(String... params) {

                Map<String, String> map = new HashMap<>();
                map.put("cmd", "getWallet");
                map.put("merchantId", App.getInstance().getUserInfo().getMerchantNo());

                String json = "";
                try {
                    // Unlike the POS query and the withdraw calls, the wallet comes from EPAY_URL
                    // rather than T0_URL.
                    json = HttpUtils.httpPost(Constants.EPAY_URL, map);

                    if (json == null || json.equals("")) {
                        json = "";
                    }

                    final JSONObject jsonObject = new JSONObject(json);
                    final boolean success = jsonObject.getBoolean("success");
                    final String message = jsonObject.getString("message");


                    if (success) {
                        // Only onlineBalance feeds availableBalance; the other fields are still
                        // read, so a missing key throws and leads to the generic failure dialog.
                        JSONObject object = jsonObject.getJSONObject("data");
                        int balance = NumericUtils.parseInt(object.getString("balance"));
                        int onlineBalance = NumericUtils.parseInt(object.getString("onlineBalance"));
                        String interest = object.getString("interest");

                        // The integer onlineBalance is turned into a string, passed through
                        // PayUtils.formatAmountFTY, and the formatted result is parsed back into
                        // the float used for the limit check.
                        availableBalance = Float.parseFloat(PayUtils.formatAmountFTY("" + onlineBalance));
                        final String amtBalance = availableBalance + "元";
                        final String amtInterest = (PayUtils.formatAmountFTY(interest) + "元");
                        // getInt throws when "integral" is absent; availableBalance has already
                        // been assigned by then, but the button stays disabled because the failure
                        // dialog runs instead.
                        final int integral = object.getInt("integral");

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                //close dialog
                                try {
                                    if (progressDialog != null) {
                                        progressDialog.dismiss();
                                    }
                                } catch (Exception e) {

                                }
                                textBalance.setText(amtBalance);
                                btnWithdraw.setEnabled(true);

                            }
                        });

                        return true;
                    } else {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                //close dialog
                                try {
                                    if (progressDialog != null) {
                                        progressDialog.dismiss();
                                    }
                                } catch (Exception e) {

                                }
                                // which == 1 re-runs getWallet; any other choice closes the screen
                                // with RESULT_CANCELED.
                                DialogUtils.confirmDialog("错误提示", message, WithdrawActivity.this, new DialogUtils.DialogListener() {
                                    @Override
                                    public void onClick(int which) {

                                        if (which == 1) {
                                            getWallet();
                                        } else {
                                            setResult(Activity.RESULT_CANCELED);
                                            finish();
                                        }

                                    }
                                });
                            }
                        });
                        return false;
                    }
                } catch (Exception e) {

                }

                // Reached only when the request or JSON parsing threw, because both branches above
                // return.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        //close dialog
                        try {
                            if (progressDialog != null) {
                                progressDialog.dismiss();
                            }
                        } catch (Exception e) {

                        }
                        DialogUtils.confirmDialog("错误提示", "获取余额信息失败，是否重新获取", WithdrawActivity.this, new DialogUtils.DialogListener() {
                            @Override
                            public void onClick(int which) {

                                if (which == 1) {
                                    getWallet();
                                } else {
                                    setResult(Activity.RESULT_CANCELED);
                                    finish();
                                }

                            }
                        });
                    }
                });
                return false;
            }
        });

    }

    /**
     * Checks run in a fixed order: empty text, parseable number, per-source minimum and maximum,
     * then availableBalance. The first failure focuses the field, shows a toast and stops.
     */
    @OnClick(R.id.btn_withdraw)
    private void onWithdrawButtonClick(View v) {
        float amt = 0;
        // isEmpty covers null and zero-length text; whitespace-only input passes here but fails in
        // parseFloat, which trims it to an empty string.
        if (TextUtils.isEmpty(editWithdrawAmt.getText())) {
            editWithdrawAmt.requestFocus();
            Toast.makeText(this, "提现金额不能为空", Toast.LENGTH_SHORT).show();
            return;
        }

        try {
            // E.g. "100" gives 100.0f, and "abc" lands in the catch with an invalid-amount toast.
            amt = Float.parseFloat("" + editWithdrawAmt.getText());
        } catch (Exception e) {
            editWithdrawAmt.requestFocus();
            Toast.makeText(this, "请输入正确的金额", Toast.LENGTH_SHORT).show();
            return;
        }

        if (withdrawType == 0) {
            // Both bounds are inclusive: an amount equal to the configured minimum or maximum
            // passes.
            if (amt < AppConfig.getInstance().getOnlinePayWithdrawMinAmount()) {
                editWithdrawAmt.requestFocus();
                Toast.makeText(this, "提现金额不能小于" + AppConfig.getInstance().getOnlinePayWithdrawMinAmount() + "元", Toast.LENGTH_SHORT).show();
                return;
            } else if (amt > AppConfig.getInstance().getOnlinePayWithdrawMaxAmount()) {
                editWithdrawAmt.requestFocus();
                Toast.makeText(this, "提现金额不能大于" + AppConfig.getInstance().getOnlinePayWithdrawMaxAmount() + "元", Toast.LENGTH_SHORT).show();
                return;
            }
        } else if (withdrawType == 1) {
            // For POS withdrawals the minimum is checked first; only an amount that clears it
            // reaches the cap selection below.
            if (amt < AppConfig.getInstance().getOfflinePayWithdrawMinAmount()) {
                editWithdrawAmt.requestFocus();
                Toast.makeText(this, "提现金额不能小于" + AppConfig.getInstance().getOfflinePayWithdrawMinAmount() + "元", Toast.LENGTH_SHORT).show();
                return;
            } else if (getUserInfo().isSupportT0()) {
                if (amt > AppConfig.getInstance().getOfflinePayWithdrawMaxAmountIncrease()) {
                    editWithdrawAmt.requestFocus();
                    Toast.makeText(this, "提现金额不能大于" + AppConfig.getInstance().getOfflinePayWithdrawMaxAmountIncrease() + "元", Toast.LENGTH_SHORT).show();
                    return;
                }
            } else if (amt > AppConfig.getInstance().getOfflinePayWithdrawMaxAmount()) {
                editWithdrawAmt.requestFocus();
                Toast.makeText(this, "提现金额不能大于" + AppConfig.getInstance().getOfflinePayWithdrawMaxAmount() + "元", Toast.LENGTH_SHORT).show();
                return;
            }
        }

        // Runs after the configured limits, e.g. with a balance of 12.5 an input of 13 is rejected
        // here even when it is within the limits.
        if (amt > availableBalance) {
            editWithdrawAmt.requestFocus();
            Toast.makeText(this, "提现金额不能大于可提金额", Toast.LENGTH_SHORT).show();
            return;
        }

        // A fresh object on each click means no batchNo, isSuccess or tip from an earlier attempt
        // carries over.
        withdrawInfo = new WithdrawInfo();
        UserInfo info = App.getInstance().getUserInfo();
        withdrawInfo.accName = info.getSettleAccName();
        // The card number is stored masked for display; the withdraw request itself sends only
        // merchant, amount, type and phone.
        withdrawInfo.cardNo = PayUtils.maskCard(info.getSettleCardNo());
        withdrawInfo.branch = info.getSettleBranch();
        // The float is turned back into a string, so an input of "100" is stored and sent as
        // "100.0".
        withdrawInfo.amount = amt + "";
        // Only POS withdrawals warn that an immediate withdrawal incurs an extra fee.
        String msg = withdrawType == 1 ? "立即提现会增收相应手续费用，是否确认提现？" : "您确定现在进行提现？";
        DialogUtils.confirmDialog("确认提现", msg, this, new DialogUtils.DialogListener() {
            @Override
            public void onClick(int which) {

                if (which == 1) {
                    // Only the confirm choice (which == 1) proceeds; any other choice leaves the
                    // screen as it is, with withdrawInfo already replaced.
                    withdraw("");
                }
            }
        });

    }

    /**
     * Shows the single progress dialog for the request, which the finishing task dismisses; the
     * branch uses withdrawType at the time of confirmation, not at the time of the click.
     */
    private void withdraw(String tel) {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        progressDialog = ProgressDialog.show(this, "", "正在提现申请...");
        if (withdrawType == 0) {
            withdrawOnline(tel);
        } else {
            withdrawPos(tel);
        }
    }

    /**
     * Sends type "0" to T0_URL and otherwise matches withdrawPos step for step: a success opens
     * the result screen, and a failure leaves this screen open for another try.
     */
    private void withdrawOnline(String tel) {

        putAsyncTask(new AsyncTask<String, String, Boolean>() {
            @Override
            protected Boolean doInBackground(String... params) {

                // The phone number sent is read from the current user's info.
                String _tel = App.getInstance().getUserInfo().getTel();
                Map<String, String> map = new HashMap<>();
                map.put("cmd", "withdraw");
                map.put("type", "0");
                map.put("merchantId", App.getInstance().getUserInfo().getMerchantNo());
                // Reads the static withdrawInfo from the background thread; it was filled on the
                // UI thread before the confirmation dialog was shown.
                map.put("amount", withdrawInfo.amount);
                map.put("tel", _tel);
                String json = "";
                try {

                    json = HttpUtils.httpPost(Constants.T0_URL, map);

                    if (json == null || json.equals("")) {
                        json = "";
                    }

                    JSONObject jsonObject = new JSONObject(json);
                    final boolean success = jsonObject.getBoolean("success");
                    final String message = jsonObject.getString("message");


                    if (success) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                //close dialog
                                try {
                                    if (progressDialog != null) {
                                        progressDialog.dismiss();
                                    }
                                } catch (Exception e) {

                                }
                                // On success the server's message is taken as the batch number
                                // shown on the result screen.
                                withdrawInfo.batchNo = message;
                                withdrawInfo.isSuccess = true;
                                withdrawInfo.tip = "审核通过将在2小时内到账";
                                // Request code 1001 is what onActivityResult uses to close this
                                // screen with RESULT_OK.
                                startActivityForResult(WithdrawInfoActivity.class, 1001);

                            }
                        });

                        return true;
                    } else {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                //close dialog
                                try {
                                    if (progressDialog != null) {
                                        progressDialog.dismiss();
                                    }
                                } catch (Exception e) {

                                }
                                // The server's failure message is shown as a toast and the screen
                                // stays open, so the user can edit the amount and try again.
                                Toast.makeText(WithdrawActivity.this, message, Toast.LENGTH_SHORT).show();
                            }
                        });
                        return false;
                    }
                } catch (Exception e) {

                }

                // Reached when the request or parsing threw; the toast points the user at the
                // network.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        //close dialog
                        try {
                            if (progressDialog != null) {
                                progressDialog.dismiss();
                            }
                        } catch (Exception e) {

                        }
                        Toast.makeText(WithdrawActivity.this, "申请提现时出现异常，请检查网络", Toast.LENGTH_SHORT).show();
                    }
                });
                return false;
            }
        });
    }

    /**
     * POS variant: identical to withdrawOnline except that the request carries type "1".
     */
    private void withdrawPos(String tel) {

        putAsyncTask(new AsyncTask<String, String, Boolean>() {
            @Override
            protected Boolean doInBackground(String... params) {

                String _tel = App.getInstance().getUserInfo().getTel();
                Map<String, String> map = new HashMap<>();
                map.put("cmd", "withdraw");
                map.put("type", "1");
                map.put("merchantId", App.getInstance().getUserInfo().getMerchantNo());
                map.put("amount", withdrawInfo.amount);
                map.put("tel", _tel);
                String json = "";

                try {
                    json = HttpUtils.httpPost(Constants.T0_URL, map);

                    if (json == null || json.equals("")) {
                        json = "";
                    }

                    JSONObject jsonObject = new JSONObject(json);
                    final boolean success = jsonObject.getBoolean("success");
                    final String message = jsonObject.getString("message");


                    if (success) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                //close dialog
                                try {
                                    if (progressDialog != null) {
                                        progressDialog.dismiss();
                                    }
                                } catch (Exception e) {

                                }
                                // Same completion of withdrawInfo as the online path, including
                                // the fixed arrival tip.
                                withdrawInfo.batchNo = message;
                                withdrawInfo.isSuccess = true;
                                withdrawInfo.tip = "审核通过将在2小时内到账";
                                // Uses the same request code 1001, so both paths end in the same
                                // way in onActivityResult.
                                startActivityForResult(WithdrawInfoActivity.class, 1001);

                            }
                        });

                        return true;
                    } else {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                //close dialog
                                try {
                                    if (progressDialog != null) {
                                        progressDialog.dismiss();
                                    }
                                } catch (Exception e) {

                                }
                                // The failure message from the server is shown as a toast; the
                                // button stays enabled for another attempt.
                                Toast.makeText(WithdrawActivity.this, message, Toast.LENGTH_SHORT).show();
                            }
                        });
                        return false;
                    }
                } catch (Exception e) {

                }

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        //close dialog
                        try {
                            if (progressDialog != null) {
                                progressDialog.dismiss();
                            }
                        } catch (Exception e) {

                        }
                        // Exception path, with the same network hint as the online variant.
                        Toast.makeText(WithdrawActivity.this, "申请提现时出现异常，请检查网络", Toast.LENGTH_SHORT).show();
                    }
                });
                return false;
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The order matters: the layout must be set and injected before initView, because initView
        // reads the injected views straight away.
        try {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_withdraw);
            ViewUtils.inject(this);
            initView();
        } catch (Exception e) {

        }
    }

    @Override
    protected void initView() {
        super.initView();
        if (!isLoginAndLoadConfig()) {
            finish();
        }
        // The caller picks the source through the "withdrawType" extra (default 0), but when
        // online pay is not configured the screen is forced to POS, e.g. a passed 0 becomes 1.
        withdrawType = getIntent().getIntExtra("withdrawType", 0);
        if (!AppConfig.getInstance().isHavOnlinePay()) {
            withdrawType = 1;
        }

        // Each branch starts the matching balance fetch and sets the title and tip layouts for
        // that source.
        if (withdrawType == 0) {
            //online
            getWallet();//get wallet

            textTitle.setText("手机支付提现");
            layoutOnlineTip.setVisibility(View.VISIBLE);
            layoutOfflineTip.setVisibility(View.GONE);

            textTip.setText(PayUtils.parseString(this, textTip.getText() + ""));
        } else if (withdrawType == 1) {
            //pos
            getPosAmount();
            textTitle.setText("POS支付提现");
            layoutOnlineTip.setVisibility(View.GONE);
            layoutOfflineTip.setVisibility(View.VISIBLE);
        }
        // This runs before any fetch result: the success handler is posted to the UI thread and
        // runs only after initView returns, so it cannot be overridden by this line.
        btnWithdraw.setEnabled(false);
        UserInfo info = App.getInstance().getUserInfo();

        // The settlement account name, masked card number and branch come from the logged-in user
        // and are shown for display only.
        textAccName.setText(info.getSettleAccName());
        textCardNo.setText(PayUtils.maskCard(info.getSettleCardNo()));
        textBranch.setText(info.getSettleBranch());

        // The watcher is attached once here; later source switches keep the same field and
        // watcher.
        AmountTextWatcher amountTextWatcher = new AmountTextWatcher(editWithdrawAmt);
        editWithdrawAmt.addTextChangedListener(amountTextWatcher);

        // The tip's current text is run through PayUtils.parseString and written back into the
        // same view.
        textTip.setText(PayUtils.parseString(this, textTip.getText() + ""));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Any return from the result screen (request 1001) closes this screen with RESULT_OK,
        // whatever result code that screen set.
        if (requestCode == 1001) {
            setResult(Activity.RESULT_OK);
            finish();
        } else if (requestCode == WithdrawOptionActivity.REQUEST_WITHDRAW_OPTION && resultCode == RESULT_CANCELED) {
            setResult(Activity.RESULT_CANCELED);
            finish();
        }
        // The superclass is called after the result handling, so it also sees codes that were
        // handled above.
        super.onActivityResult(requestCode, resultCode, data);
    }
}
