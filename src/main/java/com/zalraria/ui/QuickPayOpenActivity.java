/*
 * Lets a logged-in merchant turn on quick pay with a single applyQuickPay request. The open button
 * shows a progress dialog and posts the request from a task passed to putAsyncTask, and every view
 * change is switched back to the UI thread. On success the shared UserInfo is marked as opened and
 * stamped with the current time, and QuickPayInputAmtActivity uses that stamp to block payments
 * for the next 10 minutes.
 */
package com.zalraria.ui;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.zalraria.common.Constants;
import com.zalraria.oem.yiqufu.R;
import com.zalraria.ui.base.BaseActivity;
import com.zalraria.utils.HttpUtils;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class QuickPayOpenActivity extends BaseActivity {

    @ViewInject(R.id.btn_open)
    Button btnOpen;

    @ViewInject(R.id.image_tip)
    ImageView imageTip;

    @ViewInject(R.id.text_show_tip)
    TextView textShowTip;

    ProgressDialog progressDialog;


    @OnClick(R.id.btn_open)
    private void onOpenButtonClick(View v){

        try {
            // Any earlier dialog is dismissed first so a repeated tap doesn't leave an old one on
            // screen; exceptions from showing the dialog are ignored.
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            progressDialog = ProgressDialog.show(this, "", "正在开通闪付...");
        }catch (Exception ex){

        }

        final Map<String, String> params = new HashMap<String, String>();
        params.put("cmd", "applyQuickPay");
        // The merchant number is read on the UI thread before the task starts.
        params.put("merchantId", App.getInstance().getUserInfo().getMerchantNo());

        putAsyncTask(new AsyncTask<String,String,Boolean>(){
            @Override
            protected Boolean doInBackground(String... strings) {
                try {
                    String result = HttpUtils.httpPost(Constants.QUICK_PAY_URL, params);

                    // The dialog is closed as soon as the request returns, before the result is
                    // parsed, so each path below runs with it already gone.
                    QuickPayOpenActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                if (progressDialog != null) {
                                    progressDialog.dismiss();
                                }
                            }catch (Exception ex){}
                        }
                    });

                    // A null or empty response shows no message and falls through to return false.
                    if(result != null && !result.equals("")){
                        JSONObject responseObj = new JSONObject(result);
                        // A missing success or message key throws, which leads to the catch below
                        // and its network-failure toast.
                        final boolean success = responseObj.getBoolean("success");
                        final String message = responseObj.getString("message");
                        if(success){ // 开通成功
                            QuickPayOpenActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // The shared UserInfo is updated on the UI thread, and the
                                    // stored date is what the amount screen's 10-minute check
                                    // compares against.
                                    App.getInstance().getUserInfo().setOpenQuickPay(true);
                                    App.getInstance().getUserInfo().setOpenQuickPayDate(new Date());
                                    textShowTip.setText(message + "\n请10分钟后再进行闪付交易");
                                    // The button is hidden after a successful opening so the
                                    // request cannot be sent again from this screen.
                                    btnOpen.setVisibility(View.GONE);
                                    imageTip.setImageResource(R.drawable.icon_success);
                                }
                            });
                            return true;
                        }else{
                            QuickPayOpenActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(QuickPayOpenActivity.this, message,Toast.LENGTH_SHORT).show();
                                }
                            });
                        }
                    }

                }catch (Exception ex){
                    QuickPayOpenActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                if (progressDialog != null) {
                                    progressDialog.dismiss();
                                }
                            }catch (Exception ex){

                            }
                            Toast.makeText(QuickPayOpenActivity.this, "开通失败，请检查网络",Toast.LENGTH_SHORT).show();
                        }
                    });
                }
                return false;
            }
        });
    }

    @OnClick(R.id.btn_back)
    public void onBackButtonClick(View v){
        QuickPayOpenActivity.this.finish();
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_quick_pay_open);
        ViewUtils.inject(this);
        initView();
    }

    @Override
    protected void initView() {
        super.initView();

        // Unlike the list screen, there is no return after finish, but nothing follows it here.
        if(!isLoginAndLoadConfig()){
            finish();
        }
    }
}
