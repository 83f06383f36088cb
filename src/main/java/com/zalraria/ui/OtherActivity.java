/*
 * Screen of buttons that each start one POS transaction through App's transaction process:
 * sign-in, main key, or IC card parameters. Sign-in and main key follow the same pattern. They
 * start the transaction with a bundle that turns off its own success message. On success they show
 * a success dialog over the current activity and dismiss it two seconds later from a sleeping
 * background thread. The IC parameter transaction passes no bundle and reacts to neither outcome.
 */
package com.zalraria.ui;

import android.os.Bundle;
import android.view.View;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.zalraria.oem.yiqufu.R;
import com.zalraria.pospay.ICParamsTrans;
import com.zalraria.pospay.MainKeyTrans;
import com.zalraria.pospay.SignInTrans;
import com.zalraria.pospay.TransHandlerListener;
import com.zalraria.ui.base.BaseActivity;
import com.zalraria.ui.dialog.TradeProcessDialog;

public class OtherActivity extends BaseActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		setContentView(R.layout.activity_other);
		ViewUtils.inject(this);		
		initView();
	}
	@Override 
	protected void initView() {
		super.initView();
		if(!this.isLoginAndLoadConfig()){
			finish();
		}
	}	
    @OnClick(R.id.btn_back)
    public void onBackButtonClick(View v){
    	finish();
    }
    @OnClick(R.id.btn_sign_in)
	public void onSignInButtonClick(View v) {
		this.signIn();
	}
    @OnClick(R.id.btn_main_key)
    public void onMainKeyButtonClick(View v) {
    	 this.mainKey();
    }
	@OnClick(R.id.btn_ic_params)
    public void onIcParamsButtonClick(View v) {
    	  this.icParams();
    }
	@OnClick(R.id.btn_reset_device)
    public void onResetDeviceButtonClick(View v) {
    }
	/**
	 * 签到
	 */
	public void signIn(){
		try {
			Bundle b = new Bundle();
			// isShowSuccessMessage is false because success is reported below with this screen's
			// own dialog.
			b.putBoolean("isShowSuccessMessage", false);
			App.getInstance().getTransactionProcess().start(SignInTrans.class, b, true, new TransHandlerListener() {				
				@Override
				public void onTransSucceed() {
					// Dialog work is posted with runOnUiThread, so it runs on the UI thread
					// whichever thread calls the listener.
					runOnUiThread(new Runnable() {				
						@Override
						public void run() {
							TradeProcessDialog.show(App.getInstance().getCurrentActivity(), TradeProcessDialog.TradeStatus.TRADE_SUCCESS, "签到成功", false, false);
						}
					});			
					// A separate thread sleeps 2000 ms so the UI thread is not blocked, then posts
					// the dismissal back. If that thread is interrupted, the dialog stays up.
					new Thread(new Runnable() {					
						@Override
						public void run() {
							try {
								Thread.sleep(2000);
								runOnUiThread(new Runnable() {							
									@Override
									public void run() {
										TradeProcessDialog.dismissDialog();
									}
								});							
							} catch (InterruptedException  e) {						
							}		
						}
					}).start();	
				}
				@Override
				public void onTransFailed() {				
				}
			});
		} catch (Exception e) {
			// Any exception from starting the transaction is only printed, and no message reaches
			// the user.
			e.printStackTrace();
		}
	}
	/**
	 * 主密钥
	 */
	public void mainKey(){
		try {
			Bundle b = new Bundle();
			b.putBoolean("isShowSuccessMessage", false);
			// Same flow as signIn but with MainKeyTrans, except that an exception from start is
			// dropped without printing.
			App.getInstance().getTransactionProcess().start(MainKeyTrans.class, b, true, new TransHandlerListener() {				
				@Override
				public void onTransSucceed() {
					runOnUiThread(new Runnable() {				
						@Override
						public void run() {
							TradeProcessDialog.show(App.getInstance().getCurrentActivity(), TradeProcessDialog.TradeStatus.TRADE_SUCCESS, "主密钥成功", false, false);
						}
					});			
					new Thread(new Runnable() {					
						@Override
						public void run() {
							try {
								Thread.sleep(2000);
								runOnUiThread(new Runnable() {							
									@Override
									public void run() {
										TradeProcessDialog.dismissDialog();
									}
								});							
							} catch (InterruptedException  e) {						
							}		
						}
					}).start();	
				}
				@Override
				public void onTransFailed() {				
				}
			});
		} catch (Exception e) {
		}
	}
	/**
	 * ic卡参数
	 */
	public void icParams(){
		try {
			// Passes a null bundle, and false where the other two pass true. Both listener methods
			// are empty, so neither outcome changes this screen.
			App.getInstance().getTransactionProcess().start(ICParamsTrans.class, null, false, new TransHandlerListener() {				
				@Override
				public void onTransSucceed() {		
				}
				@Override
				public void onTransFailed() {				
				}
			});
		} catch (Exception e) {			
		}	
	}
	
}
