/*
 * Collects a payment amount from a digit keypad, shows it as a yuan figure and sends it into one
 * of four payment flows. Each key press edits amountText through NumberAction (or CommandAction
 * for arithmetic), then setResultText, whose resetCalc call revokes payability and restarts the
 * countdown cnt. A background thread started in initView decrements cnt every half second; at zero
 * it runs consume on the UI thread, which sets canPay and highlights the amount box. Tapping the
 * amount box, or the pay button when no type popup is offered, runs payClickListener. That
 * listener checks the selected payType's control flag and amount limits before opening the
 * matching screen or transaction. onDestroy clears isCheckAmount to stop the thread.
 */
package com.zalraria.ui;

import android.content.Intent;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zalraria.common.AppConfig;
import com.zalraria.model.PayType;
import com.zalraria.model.TradeInfo;
import com.zalraria.oem.yiqufu.R;
import com.zalraria.pospay.ConsumeTrans;
import com.zalraria.pospay.QuickPayTrans;
import com.zalraria.pospay.TransHandlerListener;
import com.zalraria.pospay.TransactionProcess;
import com.zalraria.ui.base.BaseActivity;
import com.zalraria.ui.popup.PayTypeSelectWindow;
import com.zalraria.utils.DialogUtils;
import com.zalraria.utils.PayUtils;
import com.zalraria.utils.UserUtils;

import java.text.DecimalFormat;
import java.util.Date;

/**
 * Keypad screen for entering an amount and paying it with the selected type. The amount is built
 * as a string in amountText and offered for payment by consume() once input pauses.
 */
public class CalculatorActivity extends BaseActivity implements PayTypeSelectWindow.OnPayTypeItemClickListener {
    ImageButton btnback;
    TextView dateTextView;
    TextView payTipTextView;
    TextView btnPayTipTextView;
    TextView confirmTipTextView;
    ImageView imageTip;
    ImageView btnImageTip;
    ImageView imageConfirm;
    /**
     * Shows the amount and is also a tap target for payClickListener; consume and resetCalc swap
     * its background between the highlighted and normal drawables.
     */
    LinearLayout layoutAmount;
    LinearLayout layoutPay;
    /**
     * Built in initView with this activity as its listener, so a choice in it arrives at
     * onPayClick; it is shown from layoutPay only when online pay is available.
     */
    private PayTypeSelectWindow mPayTypePopupWindow;

    /**
     * True while amountText is empty or holds the "0.00" placeholder left by the back button;
     * NumberAction uses it to apply first-key rules and drop that placeholder.
     */
    private boolean firstFlag;

    /**
     * Slots 0 and 1 hold the "0" and "00" keys, slots 2 to 11 hold "1" to "9" in order, and slot
     * 11 holds the point; the key's label text is what gets appended.
     */
    private Button[] btnNum = new Button[12];
    /**
     * Operator buttons; only non-null entries receive the CommandAction listener in initView.
     */
    private Button[] btnCommand = new Button[5];

    /**
     * Shows "￥" plus amountText; it stays null until initView finds it, so resetCalc and
     * setResultText must not run before that.
     */
    private TextView textView = null;
    /**
     * Running total that CommandAction folds each finished operand into.
     */
    private double result;
    /**
     * Operator still waiting for its right operand; "=" means the next operand replaces result
     * instead of combining with it.
     */
    private String lastCommand;
    /**
     * Formats results with two decimals and at least one integer digit, so 0.5 becomes "0.50" and
     * 15 becomes "15.00".
     */
    DecimalFormat df = new DecimalFormat("######0.00");

    /**
     * Starting value only; initView replaces it with the last saved choice.
     */
    PayType payType = PayType.ONLINE;

    /**
     * amountText is the amount being typed and the value sent to payment. pendingOperation holds a
     * pending operand with its operator.
     */
    String amountText = "";
    String pendingOperation = "";

    /**
     * Half-second ticks left before consume runs. resetCalc sets it to 2, and clearResultText in
     * initView does so before the thread starts, so the initial 3 is never counted down.
     */
    int cnt = 3;

    /**
     * Volatile so the polling thread sees the false written by onDestroy on the UI thread.
     */
    volatile boolean isCheckAmount = true;
    /**
     * Set only by consume once the amount is accepted, cleared by every resetCalc, and read by
     * payClickListener to decide whether a tap pays.
     */
    boolean canPay = false;

    /**
     * Resets the amount, operator state and display together; the display shows "￥0.00" while
     * amountText is empty, and lastCommand "=" makes the next operand start a fresh total.
     */
    private void clearResultText() {
        amountText = "";
        pendingOperation = "";
        result = 0.0;
        firstFlag = true;
        lastCommand = "=";
        textView.setText("￥0.00");
        resetCalc();
    }

    /**
     * Runs on the UI thread, either posted by the polling thread when cnt reaches zero or called
     * directly by payClickListener when canPay is still false.
     */
    private void consume() {
        try {
            // An empty or unparsable amountText throws and lands in the catch, which re-arms the
            // countdown. That makes consume() retry roughly every second until the amount parses.
            // Zero, "0.00" and negative values never become payable.
            if (Float.parseFloat(amountText) > 0) {
                // "5." parses as 5 but stays unpayable. This path also skips resetCalc, so cnt
                // keeps falling below zero and consume is not retried until the next edit resets
                // it.
                if (!amountText.endsWith(".")) {
                    // The confirm label names the selected pay type; a type outside these four
                    // keeps whatever label it had.
                    if (payType == PayType.POS) {
                        confirmTipTextView.setText("点击POS刷卡");
                    } else if (payType == PayType.ONLINE) {
                        confirmTipTextView.setText("点击手机支付");
                    } else if (payType == PayType.WEIXIN) {
                        confirmTipTextView.setText("点击微信支付");
                    } else if (payType == PayType.QUICKPAY){
                    	confirmTipTextView.setText("点击闪付");
                    }
                    imageConfirm.setVisibility(View.VISIBLE);
                    layoutAmount.setBackgroundResource(R.drawable.income_input_blue);
                    textView.setTextColor(0xffffffff);
                    // From here the next tap on the amount box or pay flow goes straight to
                    // payment without calling consume again.
                    canPay = true;
                }
            }
        } catch (Exception e) {
            resetCalc();
        }
    }

    /**
     * Puts the screen back into the not-yet-payable state. Every edit reaches it through
     * setResultText, so payability is always re-derived after input pauses.
     */
    private void resetCalc() {
        imageConfirm.setVisibility(View.INVISIBLE);
        layoutAmount.setBackgroundResource(R.drawable.income_input);
        textView.setTextColor(getResources().getColor(R.color.calc_amount_color));
        confirmTipTextView.setText("");
        // With cnt at 2, the thread goes to 1 and sleeps 500 ms, then hits 0 and posts consume. An
        // amount is therefore offered about half a second to a second after the last key.
        cnt = 2;
        canPay = false;
    }

    /**
     * Single path for showing a new amount; because it ends in resetCalc, any visible change also
     * withdraws a previous "ready to pay" state.
     */
    private void setResultText() {
        if (pendingOperation == null) pendingOperation = "";
        textView.setText("￥" + amountText);
        resetCalc();
    }

    private class NumberAction implements View.OnClickListener {
        public void onClick(View v) {
            String input = ((Button) v).getText().toString();
            // firstFlag means amountText is empty or holds the "0.00" placeholder. The first key may
            // not be ".", "00" counts as a single "0", and the placeholder is dropped before
            // appending.
            if (firstFlag) {
                if (input.equals(".")) {
                    return;
                }
                // Keeps a placeholder-like zero from growing with "00", so "0" followed by "00"
                // stays "0".
                if ((amountText.equals("0") || amountText.equals("0.") || amountText.equals("0.0")) && input.equals("00")) {
                    return;
                }
                // Turns "00" as the first key into one "0", so an empty amount becomes "0", not
                // "00".
                if (input.equals("00")) {
                    input = "0";
                }
                // Drops the back button's placeholder so typing "7" after it yields "7", not
                // "0.007".
                if (amountText.equals("0.00")) {
                    amountText = "";
                }
                firstFlag = false;
            } else {
                // This rejects a second point, a point after a lone "-", and "00" after "0".
                if ((amountText.indexOf(".") != -1 && input.equals(".")) || (amountText.equals("-") && input.equals(".")) || (amountText.equals("0") && input.equals("00"))) {
                    return;
                }
                // Replaces a lone leading zero: "0" then "5" gives "5", while "0" then "." keeps
                // the zero and gives "0.".
                if (amountText.equals("0") && (!input.equals("."))) {
                    amountText = "";
                }
                // The last clause caps the integer part at seven digits: "1234567" rejects "8" but
                // still accepts ".". The other clauses stop extra zeros after "0." style prefixes.
                if ((amountText.equals("0.0") && input.equals("0")) || ((amountText.equals("0") || amountText.equals("0.") || amountText.equals("0.0")) && input.equals("00")) || (amountText.length() > 6 && !input.equals(".") && amountText.indexOf(".") == -1)) {
                    return;
                }

                // This local shadows the result field; it is only the candidate text, tested
                // before anything is committed.
                String result = amountText + input;
                // Caps decimals at two and total length at twelve: "12.34" plus "5" gives
                // "12.345", three decimals, so the key is ignored.
                if ((result.indexOf(".") != -1 && result.substring(result.indexOf(".") + 1).length() > 2) || result.length() > 12) {
                    return;
                }
            }
            amountText = amountText + input;

            setResultText();
        }
    }

    /**
     * Folds the typed operand into result using the previous operator. For example, "12", "+",
     * "3", "=" first sets result to 12 and pendingOperation to "12+", then adds 3 and shows
     * "15.00".
     */
    private class CommandAction implements View.OnClickListener {
        public void onClick(View v) {
            String input = (String) ((Button) v).getText();
            double tempValue = 0;
            try {
                // tempValue stays 0 when amountText is empty, so pressing two operators in a row
                // folds in a zero operand.
                tempValue = Double.parseDouble(amountText);
            } catch (Exception ex) {
            }

            // Nothing happens while the operand ends with ".". tempValue stays 0 when amountText is
            // empty or does not parse.
            if (!amountText.endsWith(".")) {
                if (lastCommand.equals("+")) result += tempValue;
                else if (lastCommand.equals("-")) result -= tempValue;
                else if (lastCommand.equals("*")) result *= tempValue;
                else if (lastCommand.equals("/")) result /= tempValue;
                else if (lastCommand.equals("=")) result = tempValue;

                if (!input.equals("=")) {
                    // pendingOperation keeps the operand with its operator, and amountText starts
                    // empty for the next operand.
                    pendingOperation = amountText + input;
                    amountText = "";
                } else {
                    pendingOperation = "";
                    // The formatted total becomes the editable amount, so it can be paid or used
                    // as the first operand of a new calculation.
                    amountText = "" + df.format(result);
                }

                resetCalc();
                setResultText();
                // Stored after the fold, so the operator just pressed is applied when the next
                // operand is completed.
                lastCommand = input;
            }
        }
    }

    /**
     * Order matters here: every view that resetCalc touches is found before clearResultText runs,
     * and the amount is reset before the polling thread starts.
     */
    protected void initView() {
        super.initView();
        if (!isLoginAndLoadConfig()) {
            finish();
        }

        layoutPay = (LinearLayout) findViewById(R.id.btn_pay);
        layoutPay.setClickable(true);
        // With online pay enabled the button opens the type popup; otherwise it behaves exactly
        // like tapping the amount box.
        layoutPay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	if(AppConfig.getInstance().isHavOnlinePay()){
            		mPayTypePopupWindow.showMoreWindow(layoutPay,100);
            	}
            	else{
            		payClickListener.onClick(v);
            	}
            }
        });

        dateTextView = (TextView) findViewById(R.id.tv_date);
        // Shows today's date once; it is not refreshed while the screen stays open.
        dateTextView.setText(PayUtils.formatDate(new Date(), "日期:yyyy-MM-dd"));

        payTipTextView = (TextView) findViewById(R.id.tv_tip);
        btnPayTipTextView = (TextView) findViewById(R.id.tv_btn_pay_text);
        confirmTipTextView = (TextView) findViewById(R.id.tv_confirm_tip);

        imageTip = (ImageView) findViewById(R.id.image_tip);
        btnImageTip = (ImageView) findViewById(R.id.btn_image_tip);

        imageConfirm = (ImageView) findViewById(R.id.img_confirm);

        layoutAmount = (LinearLayout) findViewById(R.id.ll_amount_ctl);
        layoutAmount.setClickable(true);
        // payClickListener is a field initializer, so it already exists when this runs during
        // onCreate.
        layoutAmount.setOnClickListener(payClickListener);

        btnNum[0] = (Button) findViewById(R.id.num0);
        btnNum[1] = (Button) findViewById(R.id.num00);
        btnNum[2] = (Button) findViewById(R.id.num1);
        btnNum[3] = (Button) findViewById(R.id.num2);
        btnNum[4] = (Button) findViewById(R.id.num3);
        btnNum[5] = (Button) findViewById(R.id.num4);
        btnNum[6] = (Button) findViewById(R.id.num5);
        btnNum[7] = (Button) findViewById(R.id.num6);
        btnNum[8] = (Button) findViewById(R.id.num7);
        btnNum[9] = (Button) findViewById(R.id.num8);
        btnNum[10] = (Button) findViewById(R.id.num9);
        btnNum[11] = (Button) findViewById(R.id.point);

        textView = (TextView) findViewById(R.id.result);

        // Sets the empty amount, firstFlag and cnt = 2 before any listener or the polling thread
        // can act.
        clearResultText();

        NumberAction lsNumber = new NumberAction();
        CommandAction lsCommand = new CommandAction();

        for (Button btn : btnCommand) {
            if (btn != null) {
                btn.setOnClickListener(lsCommand);
            }
        }

        // No null check here, so each of the twelve ids must exist in the layout.
        for (Button btn : btnNum) {
            btn.setOnClickListener(lsNumber);
        }

        // Polls the amount; once the countdown hits zero the entered amount is offered for payment
        Thread th = new Thread(new Runnable() {
            @Override
            public void run() {
                while (isCheckAmount) {
                    cnt--;
                    // The zero tick posts consume without sleeping. Later ticks make cnt negative,
                    // so consume is not posted again until resetCalc sets cnt back to 2.
                    if (cnt == 0) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Posted to the UI thread because consume changes views.
                                consume();
                            }
                        });
                    } else {
                        // An interrupt only shortens one sleep; the loop ends only when
                        // isCheckAmount turns false.
                        try {
                            Thread.sleep(500);
                        } catch (InterruptedException e) {

                        }
                    }
                }
            }
        });

        th.start();

        btnback = (ImageButton) findViewById(R.id.back);
        // A long press wipes the whole amount and any pending operator.
        btnback.setOnLongClickListener(new View.OnLongClickListener() {
            public boolean onLongClick(View v) {
                clearResultText();
                return true;
            }
        });
        // Deletes one character per tap, for example "12.5" to "12." to "12" to "1". When the text
        // becomes empty it turns into the "0.00" placeholder; tapping again on the placeholder
        // does nothing.
        btnback.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                String inputString = amountText;
                if (inputString.length() > 0 && !inputString.equals("0.00")) {
                    inputString = inputString.substring(0, inputString.length() - 1);
                    amountText = inputString;
                    setResultText();
                }
                // Restoring firstFlag with the placeholder lets the next digit replace "0.00"
                // instead of appending to it.
                if (amountText.equals("")) {
                    amountText = "0.00";
                    firstFlag = true;
                    setResultText();
                }
            }
        });

        int h = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 128, getResources().getDisplayMetrics());

        // init must run before the popup is shown from layoutPay, and registering this activity
        // routes its choices to onPayClick.
        mPayTypePopupWindow = new PayTypeSelectWindow(this);
        mPayTypePopupWindow.init();
        mPayTypePopupWindow.setOnPayTypeItemClickListener(this);

        findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                finish();
            }
        });

        // Restores the last saved pay type. Any value other than ONLINE, POS or WEIXIN, including
        // QUICKPAY, falls back to POS.
        if(AppConfig.getInstance().getLastSelectPayType() == PayType.ONLINE){
        	onlinePayClick();
        }
        else if(AppConfig.getInstance().getLastSelectPayType() == PayType.POS){
        	posPayClick();
        }
        else if(AppConfig.getInstance().getLastSelectPayType() == PayType.WEIXIN){
        	weixinPayClick();
        }
        else{
        	posPayClick();
        }
        
        // Placed after the restore because each pay-type setter overwrites this button label.
        if(!AppConfig.getInstance().isHavOnlinePay()){
        	btnPayTipTextView.setText("确认收款");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Window features have to be requested before setContentView adds content, and initView
        // needs the inflated layout.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_calculator);

        initView();
    }

    @Override
    protected void onDestroy() {
        // Ends the polling thread, which would otherwise keep running and hold this screen.
        isCheckAmount = false;
        super.onDestroy();
    }

    /**
     * Handles taps on the amount box and direct taps on the pay button. It pays only when canPay
     * is true, and then dispatches on payType.
     */
    View.OnClickListener payClickListener = new View.OnClickListener(){

        @Override
        public void onClick(View v) {
            if(!canPay){
                // Checking the amount immediately means a tap need not wait for the polling pause.
                consume();
            }

            if (canPay) {
                if (payType == PayType.ONLINE) {
                	// A cleared control flag shows the service-unavailable toast. Otherwise ONLINE
                	// is saved as the last choice before the amount limits are checked.
                	if(!UserUtils.checkControlFlag(AppConfig.ControlBitmap.ONLINE_PAY)){
                        Toast.makeText(CalculatorActivity.this, "系统升级中，暂不提供该服务", Toast.LENGTH_LONG).show();
                    } else {
                        AppConfig.getInstance().setLastSelectPayType(PayType.ONLINE);
                        AppConfig.saveConfig(CalculatorActivity.this);

                        final float f = Float.parseFloat(amountText);
                        // Both bounds are inclusive: an amount equal to the minimum or maximum
                        // passes, and only amounts strictly outside them raise the alert.
                        if(f < AppConfig.getInstance().getOnlinePayMinAmount()){
                            DialogUtils.alertDialog("金额提示", "单笔交易金额不能小于" + AppConfig.getInstance().getOnlinePayMinAmount() + "元", R.drawable.icon_alarm, CalculatorActivity.this, null);
                        }
                        else if(f > AppConfig.getInstance().getOnlinePayMaxAmount()){
                            DialogUtils.alertDialog("金额提示", "单笔交易金额不能大于" + AppConfig.getInstance().getOnlinePayMaxAmount() + "元", R.drawable.icon_alarm, CalculatorActivity.this, null);
                        }
                        else {
                            Intent intent = new Intent(CalculatorActivity.this, OnlinePayStep1Activity.class);
                            // The amount travels as the entered string, not as the parsed float.
                            intent.putExtra("AMOUNT", amountText);
                            startActivity(intent);
                        }
                    }
                }  else if (payType == PayType.POS) {
                    if(!UserUtils.checkControlFlag(AppConfig.ControlBitmap.POS_PAY)){
                        Toast.makeText(CalculatorActivity.this, "系统升级中，暂不提供该服务", Toast.LENGTH_LONG).show();
                    }
                    else{
                        // POS is saved as the last choice before its offline limits are checked.
                        AppConfig.getInstance().setLastSelectPayType(PayType.POS);
                        AppConfig.saveConfig(CalculatorActivity.this);

                        final float f = Float.parseFloat(amountText);
                        if(f < AppConfig.getInstance().getOfflinePayMinAmount()){
                            DialogUtils.alertDialog("金额提示", "单笔交易金额不能小于" + AppConfig.getInstance().getOfflinePayMinAmount() + "元", R.drawable.icon_alarm, CalculatorActivity.this, null);
                        }
                        else if(f > AppConfig.getInstance().getOfflinePayMaxAmount()){
                            DialogUtils.alertDialog("金额提示", "单笔交易金额不能大于" + AppConfig.getInstance().getOfflinePayMaxAmount() + "元", R.drawable.icon_alarm, CalculatorActivity.this, null);
                        }
                        else {
                            // Before charging, the previous transaction is fetched; its result is
                            // handled on the UI thread because it shows dialogs and starts
                            // activities.
                            UserUtils.getLastTransDetail(CalculatorActivity.this, new UserUtils.GetLastTransDetailListener() {
                                @Override
                                public void finish(final boolean isSuccess, final TradeInfo tradeInfo) {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // A failed lookup ends the flow silently, with neither
                                            // a dialog nor a transaction.
                                            if (isSuccess) {
                                            	if (tradeInfo != null && !tradeInfo.isSign) {
                                                    DialogUtils.alertDialog("提示信息", "您上一笔交易尚未签名，请立即补签。", R.drawable.icon_info, CalculatorActivity.this, new DialogUtils.DialogListener() {
                                                        @Override
                                                        public void onClick(int which) {
                                                            // The unsigned trade is stored on App for the
                                                            // signature screen, which is opened only after the
                                                            // alert is dismissed.
                                                            App.getInstance().setTradeInfo(tradeInfo);
                                                            Intent intent = new Intent(CalculatorActivity.this, ElectronicSignatureActivity.class);
                                                            startActivity(intent);
                                                        }
                                                    });
                                                } else {

                                                    final Runnable txRunnable = new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            // The activity closes first. The amount is then read
                                                            // from amountText, and the transaction only starts when
                                                            // a TransactionProcess exists.
                                                            CalculatorActivity.this.finish();

                                                            Bundle bundle = new Bundle();
                                                            bundle.putString("amount", amountText);
                                                            
                                                            TransactionProcess process = App.getInstance().getTransactionProcess();
                                                            if (process != null) {
                                                                process.start(ConsumeTrans.class, bundle, true, true, new TransHandlerListener() {
                                                                    @Override
                                                                    public void onTransSucceed() {

                                                                    }

                                                                    @Override
                                                                    public void onTransFailed() {

                                                                    }
                                                                });
                                                            }
                                                        }
                                                    };
                                                    // When the fund-pool warning flag is set, the amount
                                                    // is checked against the pool first. Otherwise the
                                                    // transaction starts at once.
                                                    if (UserUtils.checkControlFlag(AppConfig.ControlBitmap.FUND_POOL_WARNING)) {
                                                        UserUtils.checkFundPool(CalculatorActivity.this, amountText, new UserUtils.CheckFundPoolListener() {
                                                            @Override
                                                            public void finish(final boolean isEnough, final String message) {
                                                                runOnUiThread(new Runnable() {
                                                                    @Override
                                                                    public void run() {
                                                                        try {
                                                                            if (isEnough) {
                                                                                txRunnable.run();
                                                                            } else {
                                                                                DialogUtils.confirmDialog("警告", "D+0资金池不充足，当前交易可能无法提现，交易将默认T+1到账，是否继续？", CalculatorActivity.this, new DialogUtils.DialogListener() {
                                                                                    @Override
                                                                                    public void onClick(int which) {
                                                                                        // Only which == 1 continues; any other button leaves
                                                                                        // the screen open without charging.
                                                                                        if (which == 1) {
                                                                                            txRunnable.run();
                                                                                        }
                                                                                    }
                                                                                });
                                                                            }
                                                                        } catch (Exception ex) {
                                                                            ex.printStackTrace();
                                                                        }
                                                                    }
                                                                });
                                                            }
                                                        });
                                                    } else {
                                                        txRunnable.run();
                                                    }
                                                }
                                            }
                                        }
                                    });
                                }
                            });

                        }
                    }
                } else if(payType == PayType.WEIXIN){
                	// Unlike the online and POS branches, WEIXIN is saved as the last choice only
                	// after the amount passes its limits.
                	if(!UserUtils.checkControlFlag(AppConfig.ControlBitmap.WEIXIN_PAY)){
                		Toast.makeText(CalculatorActivity.this, "系统升级中，暂不提供该服务", Toast.LENGTH_LONG).show();
                	}else{
                        final float f = Float.parseFloat(amountText);
                        if(f < AppConfig.getInstance().getWeixiPayMinAmount()){
                            DialogUtils.alertDialog("金额提示", "单笔交易金额不能小于" + AppConfig.getInstance().getWeixiPayMinAmount() + "元", R.drawable.icon_alarm, CalculatorActivity.this, null);
                        }
                        else if(f > AppConfig.getInstance().getWeixiPayMaxAmount()){
                            DialogUtils.alertDialog("金额提示", "单笔交易金额不能大于" + AppConfig.getInstance().getWeixiPayMaxAmount() + "元", R.drawable.icon_alarm, CalculatorActivity.this, null);
                        }else{
                    		AppConfig.getInstance().setLastSelectPayType(PayType.WEIXIN);
                    		AppConfig.saveConfig(CalculatorActivity.this);
                    		
                    		// The follow-up screen opens only after weixinPay reports success; a
                    		// failure shows its message as a toast.
                    		WeiXinPayActivity.weixinPay(CalculatorActivity.this,amountText, new WeiXinPayActivity.WeiXinPayResultListener() {
                    			
                    			@Override
                    			public void payResult(final boolean isSuccess, final String mes) {
                    				CalculatorActivity.this.runOnUiThread(new Runnable() {
                    					
                    					@Override
                    					public void run() {
                    						if(isSuccess){
                        						Intent intent = new Intent(CalculatorActivity.this, WeiXinPayActivity.class);
                        						intent.putExtra("AMOUNT", amountText);
                        						startActivity(intent);
                    						}
                    						else{
                    							Toast.makeText(CalculatorActivity.this, mes, Toast.LENGTH_LONG).show();
                    						}
                    					}
                    				});
                    					
                    			}
                    		});
                    		

                        }
                	}
                }else {
                        // Handles any type other than the three above. Its control flag is checked
                        // only when it is picked in onPayClick, and it uses the offline amount
                        // limits.
                        AppConfig.getInstance().setLastSelectPayType(PayType.QUICKPAY);
                        AppConfig.saveConfig(CalculatorActivity.this);

                        final float f = Float.parseFloat(amountText);
                        if(f < AppConfig.getInstance().getOfflinePayMinAmount()){
                            DialogUtils.alertDialog("金额提示", "单笔交易金额不能小于" + AppConfig.getInstance().getOfflinePayMinAmount() + "元", R.drawable.icon_alarm, CalculatorActivity.this, null);
                        }
                        else if(f > AppConfig.getInstance().getOfflinePayMaxAmount()){
                            DialogUtils.alertDialog("金额提示", "单笔交易金额不能大于" + AppConfig.getInstance().getOfflinePayMaxAmount() + "元", R.drawable.icon_alarm, CalculatorActivity.this, null);
                        }else {
                            try {
                                // This screen closes before the transaction starts, matching the
                                // POS flow; any exception is only printed.
                                finish();

                                Bundle bundle = new Bundle();
                                bundle.putString("amount", amountText);

                                TransactionProcess process = App.getInstance().getTransactionProcess();
                                if (process != null) {
                                	process.start(QuickPayTrans.class, bundle, true, true, new TransHandlerListener() {
                                        @Override
                                        public void onTransSucceed() {
                                        }

                                        @Override
                                        public void onTransFailed() {
                                        }
                                    });
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                }
            }

        }
    };

    @Override
    public void onPayClick(PayType mPayType) {
        // Reached from the popup. Each type is applied only when its control flag allows it, and a
        // type not listed here is ignored.
        if (mPayType == PayType.POS) {
            if(UserUtils.checkControlFlag(AppConfig.ControlBitmap.POS_PAY)){
                posPayClick();
            }
            else{
                Toast.makeText(CalculatorActivity.this, "系统升级中，暂不提供该服务", Toast.LENGTH_LONG).show();
            }
        } else if (mPayType == PayType.ONLINE) {
            if(UserUtils.checkControlFlag(AppConfig.ControlBitmap.ONLINE_PAY)){
                onlinePayClick();
            }
            else{
                Toast.makeText(CalculatorActivity.this, "系统升级中，暂不提供该服务", Toast.LENGTH_LONG).show();
            }
        }else if(mPayType == PayType.WEIXIN){
        	if(UserUtils.checkControlFlag(AppConfig.ControlBitmap.WEIXIN_PAY)){
        		weixinPayClick();
        	}
        	else{
        		Toast.makeText(CalculatorActivity.this, "系统升级中，暂不提供该服务", Toast.LENGTH_LONG).show();
        	}
        }else if(mPayType == PayType.QUICKPAY){
        	if(UserUtils.checkControlFlag(AppConfig.ControlBitmap.QUICK_PAY)){
        		quickPayClick();
        	}
        	else{
        		Toast.makeText(CalculatorActivity.this, "系统升级中，暂不提供该服务", Toast.LENGTH_LONG).show();
        	}
        }
    }

    /**
     * Each pay-type setter relabels the tips and icons, then calls resetCalc. That clears canPay
     * and the confirm text, so the new type's prompt appears when consume next runs.
     */
    public void onlinePayClick() {
        payType = PayType.ONLINE;

        payTipTextView.setText("当前使用手机支付");
        confirmTipTextView.setHint("请输入金额");
        btnPayTipTextView.setText("手机支付");
        if (canPay) {
            confirmTipTextView.setText("点击手机支付");
        }

        imageTip.setImageResource(R.drawable.onlinepay);
        btnImageTip.setImageResource(R.drawable.onlinepay);

        resetCalc();
    }

    public void posPayClick() {
        payType = PayType.POS;

        payTipTextView.setText("当前使用POS支付");
        confirmTipTextView.setHint("请输入金额");
        btnPayTipTextView.setText("POS支付");
        if (canPay) {
            confirmTipTextView.setText("点击POS刷卡");
        }

        imageTip.setImageResource(R.drawable.keyboard_card_bt);
        btnImageTip.setImageResource(R.drawable.keyboard_card_bt);
        
        resetCalc();
    }
    
    /**
     * QUICKPAY uses its own icon and labels.
     */
    public void quickPayClick() {
        payType = PayType.QUICKPAY;

        payTipTextView.setText("当前使用闪付");
        confirmTipTextView.setHint("请输入金额");
        btnPayTipTextView.setText("闪付");
        if (canPay) {
            confirmTipTextView.setText("点击进行闪付");
        }

        imageTip.setImageResource(R.drawable.icon_quick_pay_s);
        btnImageTip.setImageResource(R.drawable.icon_quick_pay_s);
        
        resetCalc();
    }
    
    /**
     * Switches to WEIXIN with its own icon and labels.
     */
    public void weixinPayClick() {
    	payType = PayType.WEIXIN;
    	
    	payTipTextView.setText("当前使用微信支付");
    	confirmTipTextView.setHint("请输入金额");
    	btnPayTipTextView.setText("微信支付");
    	if (canPay) {
    		confirmTipTextView.setText("点击微信支付");
    	}
    	
    	imageTip.setImageResource(R.drawable.icon_weixin_pay_s);
    	btnImageTip.setImageResource(R.drawable.icon_weixin_pay_s);
    	
        resetCalc();
    }
}
