/*
 * Takes the amount for a quick-pay charge on the card chosen in the list screen and starts the
 * payment transaction. initView reads the static QuickPayCreditListActivity.selectAuthCreditCard
 * and closes at once if it is null. The next button checks the amount against the AppConfig limits
 * and enforces a 10-minute wait after quick pay was opened, then hands the amount and card number
 * to the app's TransactionProcess. The result code is set when the trade dialog is dismissed, and
 * it tells the list screen to close (RESULT_OK) or to reload.
 */
package com.zalraria.ui;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.zalraria.common.AppConfig;
import com.zalraria.model.AuthCreditCard;
import com.zalraria.model.UserInfo;
import com.zalraria.oem.yiqufu.R;
import com.zalraria.pospay.QuickPayTrans;
import com.zalraria.pospay.TransHandlerListener;
import com.zalraria.pospay.TransactionProcess;
import com.zalraria.ui.base.BaseActivity;
import com.zalraria.ui.dialog.TradeProcessDialog;
import com.zalraria.utils.BankResUtils;
import com.zalraria.utils.DialogUtils;

import java.util.Calendar;
import java.util.Date;

public class QuickPayInputAmtActivity extends BaseActivity {


    @ViewInject(R.id.image_bank)
    ImageView imageBank;

    @ViewInject(R.id.text_bank_name)
    TextView textBankName;

    @ViewInject(R.id.text_card_no)
    TextView textCardNo;

    @ViewInject(R.id.text_card_type)
    TextView textCardType;

    @ViewInject(R.id.edit_amount)
    EditText editAmount;

    @OnClick(R.id.btn_back)
    public void onBackButtonClick(View v){
        // RESULT_CANCELED makes the list screen reload rather than close.
        setResult(RESULT_CANCELED);
        QuickPayInputAmtActivity.this.finish();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_quick_pay_input_amt);
        ViewUtils.inject(this);
        initView();
    }

    @Override
    protected void initView() {
        super.initView();
        // This is the card stored by the list screen's row tap.
        AuthCreditCard authCreditCard = QuickPayCreditListActivity.selectAuthCreditCard;
        if(authCreditCard == null){
            finish();
            return;
        }
        textBankName.setText(authCreditCard.getBankName());
        String  acctNo = authCreditCard.getAcctNo();
        // Takes the last four characters; for example, an acctNo ending in 1234 shows 尾号1234.
        String tailNo = acctNo.substring(acctNo.length()-4);
        textCardNo.setText("尾号"+tailNo);
        textCardType.setText(authCreditCard.getCardType());
        imageBank.setImageResource(BankResUtils.getBankImgResId(authCreditCard.getBankName()));

    }

    @OnClick(R.id.btn_next)
    private void onNextButtonClick(View v){
        // Spaces are stripped before parsing, so "1 00" is read as 100.
        String amt = editAmount.getText().toString().replace(" ","");
        if(TextUtils.isEmpty(amt)){
            Toast.makeText(this,"请输入交易金额",Toast.LENGTH_SHORT).show();
            editAmount.requestFocus();
        }else{
            float amount;
            try {
                amount = Float.parseFloat(amt);
            } catch (NumberFormatException e) {
                // Not a number, e.g. a lone "."
                Toast.makeText(this,"请输入交易金额",Toast.LENGTH_SHORT).show();
                editAmount.requestFocus();
                return;
            }
            // Both checks use strict comparisons, so an amount exactly equal to the minimum or the
            // maximum passes.
            if(amount < AppConfig.getInstance().getQuickPayMinAmount()){
                DialogUtils.alertDialog("金额提示","单笔交易金额不能小于" + AppConfig.getInstance().getQuickPayMinAmount() + "元",R.drawable.icon_alarm,this,null);
                return;
            }
            if(amount > AppConfig.getInstance().getQuickPayMaxAmount()){
                DialogUtils.alertDialog("金额提示","单笔交易金额不能大于"+AppConfig.getInstance().getQuickPayMaxAmount()+"元",R.drawable.icon_alarm,this,null);
                return;
            }

            UserInfo userInfo = App.getInstance().getUserInfo();
            Date openQuickPayDate = userInfo.getOpenQuickPayDate();

            // The wait applies only if an opening date is recorded. Example: quick pay opened 7
            // minutes ago gives 420000 ms < 600000 ms, so the user is told to wait and nothing
            // starts.
            if(openQuickPayDate != null){
                Calendar calendar = Calendar.getInstance();
                long now = calendar.getTimeInMillis();
                calendar.setTime(openQuickPayDate);
                long openTime = calendar.getTimeInMillis();
                if(now - openTime < 10 * 60 * 1000){
                    Toast.makeText(this,"闪付开通未满10分钟",Toast.LENGTH_LONG).show();
                    return;
                }
            }

            try {
                Bundle data = new Bundle();
                // The cleaned text is sent rather than the parsed float, so the amount goes out
                // exactly as typed, minus the spaces.
                data.putString("amount", amt);
                data.putString("card_No", QuickPayCreditListActivity.selectAuthCreditCard.getAcctNo());
                TransactionProcess process = App.getInstance().getTransactionProcess();

                // When no transaction process is available, nothing happens and no message is
                // shown.
                if (process != null) {
                    process.start(QuickPayTrans.class, data, true, true, new TransHandlerListener() {
                        @Override
                        public void onTransSucceed() {
                            // The result is set only when the user dismisses the trade dialog,
                            // through a listener set on the shared dialog instance.
                            TradeProcessDialog.getInstance().setDialogListener(new DialogUtils.DialogListener() {
                                @Override
                                public void onClick(int which) {
                                    setResult(RESULT_OK);
                                    QuickPayInputAmtActivity.this.finish();
                                }
                            });
                        }

                        @Override
                        public void onTransFailed() {

                            TradeProcessDialog.getInstance().setDialogListener(new DialogUtils.DialogListener() {
                                @Override
                                public void onClick(int which) {
                                    setResult(RESULT_CANCELED);
                                    QuickPayInputAmtActivity.this.finish();
                                }
                            });
                        }
                    });
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
