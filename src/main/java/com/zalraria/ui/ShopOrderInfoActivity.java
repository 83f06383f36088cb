/*
 * Shows the details of one shop order and lets the user pay for it again or cancel it. The order
 * comes from the static ShopMainActivity.selectShopGoods, and two boolean intent extras set the
 * pay-success and can-repay-and-cancel flags. onCreate reads these and then calls initView, which
 * fills every view and uses both flags to decide whether the repay/cancel bar is shown. Repay
 * opens the online payment screen for a result, and onActivityResult then sets the pay-success
 * flag and calls initView again. Cancel posts a cancelOrder request on a background task and
 * reports the outcome on the UI thread.
 */
package com.zalraria.ui;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.zalraria.common.Constants;
import com.zalraria.model.ShopGoods;
import com.zalraria.oem.yiqufu.R;
import com.zalraria.ui.base.BaseActivity;
import com.zalraria.utils.DialogUtils;
import com.zalraria.utils.HttpUtils;
import com.zalraria.utils.NumericUtils;
import com.zalraria.utils.PayUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * @Description: (商品订单详细信息显示页面 )
 */
public class ShopOrderInfoActivity extends BaseActivity {

    /**
     * Marks the payment screen's result. Only this request code makes onActivityResult change the
     * pay-success flag and redraw the view.
     */
    static final int APPLY_PAY_REQUEST_CODE = 4098;

    /**
     * Shown when cancel starts and dismissed from the background task once the HTTP call returns.
     */
    ProgressDialog progressDialog;

    @ViewInject(R.id.text_goods_name)
    TextView textGoodsName;

    @ViewInject(R.id.text_total_price)
    TextView textTotalPrice;

    @ViewInject(R.id.text_pay_type)
    TextView textPayType;

    @ViewInject(R.id.text_integral)
    TextView textIntegral;

    @ViewInject(R.id.text_also_need_amount)
    TextView textAlsoNeedAmount;

    @ViewInject(R.id.text_create_date)
    TextView textCreateDate;

    @ViewInject(R.id.text_pay_date)
    TextView textPayDate;

    @ViewInject(R.id.text_order_no)
    TextView textOrderNo;

    @ViewInject(R.id.text_user_name)
    TextView textUserName;

    @ViewInject(R.id.text_tel)
    TextView textTel;

    @ViewInject(R.id.text_postcode)
    TextView textPostcode;

    @ViewInject(R.id.text_address)
    TextView textAddress;

    @ViewInject(R.id.layout_control)
    LinearLayout layoutControl;

    @ViewInject(R.id.btn_repay)
    Button btnRepay;

    @ViewInject(R.id.btn_cancel)
    Button btnCancel;

    @ViewInject(R.id.text_trans_result)
    TextView textTransResult; // 交易结果

    @ViewInject(R.id.img_trans_status)
    ImageView imgTransStatus; // 交易结果状态

    /**
     * Set in onCreate from the shared static before initView runs. initView reads it without a
     * null check, so that order must hold.
     */
    ShopGoods shopGoodsInfo = null;

    /**
     * Starts from the KEY_IS_PAY_SUCCESS extra and is overwritten by each payment result.
     */
    boolean isPaySucces = false;

    /**
     * Comes from the KEY_CAN_REPAY_AND_CANCEL extra and never changes afterwards, so a later
     * payment result cannot re-enable the bar once this is false.
     */
    boolean canRepayAndCancel = false;

    @Override
    protected void initView() {
        super.initView();

        if (!isLoginAndLoadConfig()) {
            this.finish();
        }

        // The control bar ends up visible only when the pay type is 0, payment has not succeeded
        // and canRepayAndCancel is true. For example, type 0, unpaid and modifiable shows it;
        // types 1 and 2 always hide it. A pay type outside 0 to 2 leaves the pay-type label and
        // the bar unchanged, and only the canRepayAndCancel check below applies.
        this.textGoodsName.setText(shopGoodsInfo.getName());
        // 设置商品总价
        this.textTotalPrice.setText("-" + shopGoodsInfo.getTotalPrice());
        // 判断支付方式
        if (shopGoodsInfo.getPayType() == 0) {
            this.textPayType.setText("手机支付");
            // 如果支付成功，动态移除支付信息显示
            if (this.isPaySucces) {
                this.layoutControl.setVisibility(View.GONE);
            } else {
                this.layoutControl.setVisibility(View.VISIBLE);
            }
        } else if (shopGoodsInfo.getPayType() == 1) {
            textPayType.setText("快递到付");
            layoutControl.setVisibility(View.GONE);
        } else if (shopGoodsInfo.getPayType() == 2) {
            // The freight bonus is parsed with a default of 0, so a missing or non-numeric value
            // displays as 0.
            textPayType.setText("e币包邮，扣除"
                    + NumericUtils.parseInt(shopGoodsInfo.getFreightBonus(), 0)
                    + "e币");
            layoutControl.setVisibility(View.GONE);
        }

        // This check runs after the pay-type branch so that it overrides the VISIBLE set there for
        // pay type 0.
        if (!this.canRepayAndCancel) {
            this.layoutControl.setVisibility(View.GONE);
        }

        // Failures here are swallowed, so the view keeps whatever text it had before.
        try {
            this.textIntegral.setText(shopGoodsInfo.getIntegral() + "元");
        } catch (Exception e) {
        }

        try {
            this.textAlsoNeedAmount.setText(shopGoodsInfo.getAlsoNeedAmount()
                    + "元");
        }

        catch (Exception e) {
        }

        try {
            // If formatting fails, for example because the date was never parsed in the list
            // screen, the view shows "-" instead.
            this.textCreateDate.setText(PayUtils.formatDate(
                    shopGoodsInfo.getCreateDate(), "yyyy-MM-dd HH:mm:ss"));
        }

        catch (Exception e) {
            this.textCreateDate.setText("-");
        }

        try {
            this.textPayDate.setText(PayUtils.formatDate(
                    shopGoodsInfo.getPayDate(), "yyyy-MM-dd HH:mm:ss"));
        }

        catch (Exception e) {
            this.textPayDate.setText("-");
        }

        this.textOrderNo.setText(shopGoodsInfo.getOrderId());

        // On success the status reads as placed. For cash-on-delivery orders whose attached order
        // has send status "1", it reads as shipped instead. Any other case shows the failure text
        // and the error icon.
        if (this.isPaySucces) {
            textTransResult.setText("下单成功");
            // 如果是到付的情况下
            if (shopGoodsInfo.getPayType() == 1) {
                if (shopGoodsInfo.getOrderInfo() != null
                        && shopGoodsInfo.getOrderInfo().getSendStatus()
                                .equals("1")) {
                    // 已发货
                    textTransResult.setText("已发货");
                }
            }
            imgTransStatus.setImageResource(R.drawable.icon_order_success);
        } else {
            textTransResult.setText("下单失败");
            imgTransStatus.setImageResource(R.drawable.icon_order_error);
        }

        this.textUserName.setText(shopGoodsInfo.getUserName());
        this.textTel.setText(shopGoodsInfo.getTel());
        this.textPostcode.setText(shopGoodsInfo.getPostcode());
        this.textAddress.setText(shopGoodsInfo.getAddress());
    }

    // 重新支付
    @OnClick(R.id.btn_repay)
    public void onRepayButtonClick(View v) {
        // Repay hands the amount still to pay, order id, order type "1" and goods name to the online payment
        // flow. The outcome comes back through onActivityResult under APPLY_PAY_REQUEST_CODE.
        Intent intent = new Intent(ShopOrderInfoActivity.this,
                OnlinePayStep1Activity.class);
        // The amount handed on is the amount still due, not the total price.
        intent.putExtra("AMOUNT", shopGoodsInfo.getAlsoNeedAmount());
        intent.putExtra("ORDERID", shopGoodsInfo.getOrderId());
        intent.putExtra("ORDERTYPE", "1");
        intent.putExtra("GOODSNAME", shopGoodsInfo.getName());
        startActivityForResult(intent, APPLY_PAY_REQUEST_CODE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results for other request codes are only passed on to super.
        if (requestCode == APPLY_PAY_REQUEST_CODE) {
            final Intent intent = new Intent(this, ShopOrderInfoActivity.class);
            if (resultCode == RESULT_OK) {
                isPaySucces = true;
            } else {
                isPaySucces = false;
            }

            // Re-running initView redraws the status text, icon and bar visibility from the new
            // flag. After a successful payment the bar hides because isPaySucces is true.
            this.initView();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @OnClick(R.id.btn_back)
    public void onBackButtonClick(View v) {
        // ShopOrderListActivity reloads its first page on any result, so the code returned here
        // does not change that.
        setResult(RESULT_OK);
        this.finish();
    }

    // 取消订单
    @OnClick(R.id.btn_cancel)
    public void onCancelButtonClick(View v) {
        // The dialog is shown on the UI thread before the task starts. The task dismisses it
        // whatever the server answers.
        this.progressDialog = ProgressDialog.show(this, "",
                "正在取消订单，请稍后...");

        // The task returns true on every path. The outcome reaches the user only through the
        // toasts and the dialog posted back with runOnUiThread.
        this.putAsyncTask(new AsyncTask<String, String, Boolean>() {
            @Override
            protected Boolean doInBackground(String... params) {

                try {
                    Map<String, String> data = new HashMap<String, String>();
                    data.put("cmd", "cancelOrder");
                    data.put("orderId", shopGoodsInfo.getOrderId());

                    // A null or empty response is treated as a network failure. Any other text is
                    // parsed as JSON with a boolean "success" and, on failure, a "message".
                    String result = HttpUtils.httpPost(Constants.SHOP_URL, data);

                    try {
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                        }
                    } catch (Exception e) {
                    }

                    if (result == null || result.equals("")) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(ShopOrderInfoActivity.this,
                                        "订单取消失败，请检测网络状态!", Toast.LENGTH_SHORT)
                                        .show();
                            }
                        });
                    } else {
                        try {
                            JSONObject json = new JSONObject(result);
                            // On success the alert's button closes this screen. A false flag shows
                            // the server's message as a toast instead.
                            if (json.getBoolean("success")) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        DialogUtils.alertDialog("提示信息",
                                                "订单取消成功",
                                                R.drawable.icon_success,
                                                ShopOrderInfoActivity.this,
                                                new DialogUtils.DialogListener() {
                                                    @Override
                                                    public void onClick(
                                                            int which) {
                                                        ShopOrderInfoActivity.this
                                                                .finish();
                                                    }
                                                });
                                    }
                                });
                            } else {
                                final String message = json
                                        .getString("message");
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(
                                                ShopOrderInfoActivity.this,
                                                message, Toast.LENGTH_SHORT)
                                                .show();
                                    }
                                });
                            }
                        } catch (Exception e) {
                            // Reached when the body is not valid JSON or lacks the expected
                            // fields.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(ShopOrderInfoActivity.this,
                                            "订单取消失败，返回的信息有误!",
                                            Toast.LENGTH_SHORT).show();
                                }
                            });
                        }

                    }
                } catch (Exception e) {
                    // Catches failures while building the request or posting it. It shows a
                    // different failure text from the parse-error branch.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(ShopOrderInfoActivity.this,
                                    "创建订单失败，返回的信息有误!", Toast.LENGTH_SHORT)
                                    .show();
                        }
                    });
                }

                return true;
            }
        });

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without a selected order the screen returns RESULT_CANCELED and closes before inflating
        // its layout, so initView never runs.
        if (null == ShopMainActivity.selectShopGoods) {
            setResult(RESULT_CANCELED);
            this.finish();
        } else {
            shopGoodsInfo = ShopMainActivity.selectShopGoods;
            setContentView(R.layout.activity_shop_order_info);
            // Injection must follow setContentView so the annotated fields bind to views in this
            // layout.
            ViewUtils.inject(this);
            // Both extras default to false, so an intent without them shows the failure status and
            // hides the control bar.
            isPaySucces = this.getIntent().getBooleanExtra(KEY_IS_PAY_SUCCESS,
                    false);
            canRepayAndCancel = this.getIntent().getBooleanExtra(
                    KEY_CAN_REPAY_AND_CANCEL, false);
            this.initView();
        }
    }

    /**
     * ShopOrderListActivity sets both keys when it opens this screen.
     */
    public static final String KEY_IS_PAY_SUCCESS = "isPaySuccess";
    public static final String KEY_CAN_REPAY_AND_CANCEL = "canRepayAndCancel";
}
