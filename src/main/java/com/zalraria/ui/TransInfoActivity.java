/*
 * Shows the details of one transaction, taken from the app-wide App instance, and lets the user
 * open its voucher or ask the caller to revoke it. onCreate sets the layout, injects the annotated
 * views through xUtils and then calls initView. initView fills the text fields and uses the
 * channel type and status codes to choose the labels and decide which rows and buttons stay
 * visible. The back and revoke buttons both close the screen, returning RESULT_CANCELED or
 * RESULT_OK so a caller that started it for a result can act on the choice.
 */
package com.zalraria.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.zalraria.common.Constants;
import com.zalraria.model.TransDetail;
import com.zalraria.oem.yiqufu.R;
import com.zalraria.ui.base.BaseActivity;

public class TransInfoActivity extends BaseActivity {

    /**
     * Boolean intent extra. When it is absent it reads as false, so the revoke button stays hidden
     * for status "1".
     */
    public static final String CAN_REVOKE_KEY = "revokeKey";

    /**
     * Request code offered to callers that start this screen for a result. This class never reads
     * it. It fits in 16 bits, as FragmentActivity.startActivityForResult requires.
     */
    public static final int REVOKE_REQUEST_CODE = 10010;

    /**
     * Set in initView from the App singleton and read later by the order button handler.
     */
    TransDetail transDetail;

    @ViewInject(R.id.image_flag)
    ImageView imageFlag;

    @ViewInject(R.id.text_merchant_name)
    TextView textMerchantName;

    @ViewInject(R.id.text_merchant_no)
    TextView textMerchantNo;

    @ViewInject(R.id.text_terminal_id)
    TextView textTerminalId;

    @ViewInject(R.id.text_card_no)
    TextView textCardNo;

    @ViewInject(R.id.layout_card_no)
    LinearLayout layoutCardNo;

    @ViewInject(R.id.text_trans_time)
    TextView textTransTime;

    @ViewInject(R.id.text_batch_no)
    TextView textBatchNo;

    @ViewInject(R.id.layout_batch_no)
    LinearLayout layoutBatchNo;

    @ViewInject(R.id.text_trace_no)
    TextView textTraceNo;

    @ViewInject(R.id.layout_trace_no)
    LinearLayout layoutTraceNo;

    @ViewInject(R.id.text_ref_no)
    TextView textRefNo;

    @ViewInject(R.id.text_ch_type)
    TextView textChType;

    @ViewInject(R.id.text_amount)
    TextView textAmount;

    @ViewInject(R.id.text_status)
    TextView textStatus;

    @ViewInject(R.id.btn_order)
    Button btnOrder;

    @ViewInject(R.id.btn_revoke)
    Button btnRevoke;

    @ViewInject(R.id.layout_terminal_id)
    LinearLayout layoutTerminalNo;

    @Override
    protected void initView() {
        super.initView();
        // No return follows finish, so the fields below are still filled even when the screen is
        // being closed.
        if (!isLoginAndLoadConfig()) {
            super.finish();
        }
        // initView runs from onCreate on the UI thread, so runOnUiThread runs this block at once
        // instead of posting it.
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                App.getInstance().getUserInfo();
                transDetail = App.getInstance().getTransDetail();
                textMerchantName.setText(transDetail.getMerchantName());
                textMerchantNo.setText(transDetail.getMerchantId());
                textTerminalId.setText(transDetail.getTerminalId());
                textCardNo.setText(transDetail.getMaskCardNo());
                textTransTime.setText(transDetail.getTransDate());
                textBatchNo.setText(transDetail.getBatchNo());
                textTraceNo.setText(transDetail.getTraceNo());
                textRefNo.setText(transDetail.getRefNo());
                // Null or "0" means POS. "1", "2" and "3" each get their own label, and any other
                // value leaves the field as the layout set it.
                if (transDetail.getChType() != null && !transDetail.getChType().equals("0")) {
                    if (transDetail.getChType().equals("1")) {
                        textChType.setText("手机支付");
                    } else if (transDetail.getChType().equals("2")) {
                        textChType.setText("微信支付");
                    } else if (transDetail.getChType().equals("3")) {
                        textChType.setText("闪付");
                    }
                } else {
                    textChType.setText("POS支付");
                }
                textAmount.setText(transDetail.getFormatTxAmt());
                String status = transDetail.getStatus();
                // Type "1" hides the terminal and batch rows and treats "2" as success. Every
                // other non-POS type also hides the card row and treats "3" as success. Type "2"
                // always hides the order button, and type "1" leaves it only on success. The
                // remaining types hide the trace row unless the status is "3". For example, type
                // "2" with status "3" shows success, with the terminal, card, batch and order rows
                // hidden.
                if (transDetail.getChType() != null && !transDetail.getChType().equals("0")) {
                    if (transDetail.getChType().equals("1")) {
                        layoutTerminalNo.setVisibility(View.GONE);
                        layoutBatchNo.setVisibility(View.GONE);
                        if (status.equals("1")) {
                            textStatus.setText("受理中");
                            btnOrder.setVisibility(View.GONE);
                        } else if (status.equals("2")) {
                            textStatus.setText("支付成功");
                        } else {
                            textStatus.setText("支付失败");
                            btnOrder.setVisibility(View.GONE);
                        }
                    } else if (transDetail.getChType().equals("2")) {
                        layoutTerminalNo.setVisibility(View.GONE);
                        layoutCardNo.setVisibility(View.GONE);
                        layoutBatchNo.setVisibility(View.GONE);
                        btnOrder.setVisibility(View.GONE);
                        if (status.equals("1")) {
                            textStatus.setText("受理中");
                        } else if (status.equals("3")) {
                            textStatus.setText("支付成功");
                        } else {
                            textStatus.setText("支付失败");
                        }
                    } else {
                        layoutTerminalNo.setVisibility(View.GONE);
                        layoutCardNo.setVisibility(View.GONE);
                        layoutBatchNo.setVisibility(View.GONE);
                        if (status.equals("1")) {
                            textStatus.setText("受理中");
                            layoutTraceNo.setVisibility(View.GONE);
                        } else if (status.equals("3")) {
                            textStatus.setText("支付成功");
                        } else {
                            textStatus.setText("支付失败");
                            layoutTraceNo.setVisibility(View.GONE);
                        }
                    }
                } else {
                    // For POS, status "1" is a plain success and any other value is shown as paid
                    // and then revoked.
                    if (status.equals("1")) {
                        textStatus.setText("支付成功");
                    } else {
                        textStatus.setText("支付成功，撤销成功");
                    }
                }
                // Revoke is offered only for status "1", and only when the caller allowed it. For
                // other statuses the button's visibility is left as the layout set it.
                if (status.equals("1")) {
                    if (getIntent().getBooleanExtra(CAN_REVOKE_KEY, false)) {
                        btnRevoke.setVisibility(View.VISIBLE);
                    } else {
                        btnRevoke.setVisibility(View.GONE);
                    }
                } else if (status.equals("2")) {
                    if (transDetail.getChType() != null && transDetail.getChType().equals("0")) {
                    }
                }
                // Drawable alpha runs from 0 to 255, so 100 draws the flag at about 39% opacity.
                imageFlag.getDrawable().setAlpha(100);
            }
        });
    }

    @OnClick(R.id.btn_order)
    public void onOrderButtonClick(View v) {
        String orderUrl = Constants.getVoucherUrl(transDetail.getId(), transDetail.getChType());
        Intent intent = new Intent(TransInfoActivity.this, OrderActivity.class);
        intent.putExtra("orderUrl", orderUrl);
        intent.putExtra("chType", transDetail.getChType());
        startActivity(intent);
    }

    @OnClick(R.id.btn_back)
    public void onBackButtonClick(View view) {
        setResult(Activity.RESULT_CANCELED);
        super.finish();
    }

    @OnClick(R.id.btn_revoke)
    public void onRevokeButtonClick(View v) {
        // RESULT_OK is the only revoke signal. This screen performs no revoke itself and leaves it
        // to the caller.
        setResult(Activity.RESULT_OK);
        super.finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before injection, and injection must happen before initView;
        // otherwise the view fields would still be null when initView writes to them.
        setContentView(R.layout.activity_trans_info);
        ViewUtils.inject(this);
        initView();
    }

}
