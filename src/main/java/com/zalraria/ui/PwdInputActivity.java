/*
 * Collects a six-digit PIN on an on-screen keypad whose digit labels are shuffled each time the
 * view is set up, then hands the PIN to the app handler. Digit taps append the button's label to
 * value until it holds length digits, delete and clear shrink it, and valueChange mirrors value
 * into the password field. A background thread started from initView polls the controller once a
 * second and closes the screen when the device is missing or disconnected. bCheckDeviceStatus is
 * the flag shared by that poll and every exit path. On next, the PIN is either encrypted by the
 * controller or sent as raw bytes, depending on the encryptPin extra.
 */
package com.zalraria.ui;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.zalraria.device.Msg;
import com.zalraria.oem.yiqufu.R;
import com.zalraria.ui.base.BaseActivity;
import com.zalraria.ui.dialog.TradeProcessDialog;
import com.zalraria.utils.DialogUtils;

import java.util.Random;

public class PwdInputActivity extends BaseActivity implements Runnable {
	
	/**
	 * Intent extra keys under which callers put the amount label text and the encrypt flag.
	 */
	public static final String KEY_AMOUNT_LABEL = "amountLabelTextKey";
	public static final String KEY_ENCRYPT_PIN = "encryptPin";
	
	
	@ViewInject(R.id.amount_layout)		private LinearLayout amountLayout;
	@ViewInject(R.id.text_amount_label)	private TextView textAmountLabel;
	@ViewInject(R.id.tv_cardno)			private TextView mcardNoTexView;
	@ViewInject(R.id.tv_tip)			private TextView mTipTextView ;
	
	@ViewInject(R.id.content_scroll_view)				private ScrollView mContentScrollView;
	
	@ViewInject(R.id.tv_amount)			private TextView mAmountTextView;
	@ViewInject(R.id.et_pwd)	private EditText mPwdEditText;
	
	
	@ViewInject(R.id.keyboard_btn_clear)				private Button btn_clear;
	
	@ViewInject(R.id.keyboard_btn0)				private Button btn0;
	@ViewInject(R.id.keyboard_btn1)				private Button btn1;
	@ViewInject(R.id.keyboard_btn2)				private Button btn2;
	@ViewInject(R.id.keyboard_btn3)				private Button btn3;
	@ViewInject(R.id.keyboard_btn4)				private Button btn4;
	@ViewInject(R.id.keyboard_btn5)				private Button btn5;
	@ViewInject(R.id.keyboard_btn6)				private Button btn6;
	@ViewInject(R.id.keyboard_btn7)				private Button btn7;
	@ViewInject(R.id.keyboard_btn8)				private Button btn8;
	@ViewInject(R.id.keyboard_btn9)				private Button btn9;
	@ViewInject(R.id.keyboard_btn_del)					private ImageButton btn_del;
	
	@ViewInject(R.id.btn_next)			private Button btnNext;
	
	/**
	 * The digits entered so far. It never holds more than length characters because the digit
	 * listener checks the length before appending.
	 */
	private String value = "";//存储输入的值
    private int length =6;//可以输入的密码长度
    
    /**
     * Keeps the device poll in run() alive. It is cleared on back, on next, or when the poll
     * itself finds the device gone.
     */
    boolean bCheckDeviceStatus = true;
    
    boolean isEncryptPin = true;
	
	/**
	 * 生成0-9的随机排列，用于打乱键盘数字
	 */
	private int[] getRandomNum(){
		// Slots not yet filled still hold 0, so the duplicate scan cannot tell a drawn 0 from an
		// empty slot. zeroFirst handles this: the first 0 drawn is accepted by leaving its slot at
		// the default 0, and every later 0 matches that slot and is redrawn. For example, draws 3,
		// 0, 3, 7 fill slots 0 to 2 with 3, 0, 7, and the second 3 is rejected as a duplicate.
		Random random = new Random();
		int[] result=new int[10];
		boolean zeroFirst=true;
		for(int index=0;index<result.length;index++){
			boolean first=true;
			while(first){
				int num =random.nextInt(10);
				if(num==0&&zeroFirst){
					zeroFirst=false;
					break;
				}				
				// Scans all ten slots, so first ends true only if num already appears somewhere in
				// result.
				for(int i:result){
					if(num==i){
						first=true;
						break;
					}
					first=false;
				}
				if(first==false){
					result[index]=num;
					first=false;
					break;
				}
			}
		}
		return result;
	}

	/**
	 * 更新键盘
	 */
	private void updateKeyBoard() {
		// Button k shows nums[k], so each digit's position changes between setups.
		int[] nums = this.getRandomNum();
		
		btn0.setText(""+nums[0]);
		btn1.setText(""+nums[1]);
		btn2.setText(""+nums[2]);
		btn3.setText(""+nums[3]);
		btn4.setText(""+nums[4]);
		btn5.setText(""+nums[5]);
		btn6.setText(""+nums[6]);
		btn7.setText(""+nums[7]);
		btn8.setText(""+nums[8]);
		btn9.setText(""+nums[9]);
	}
	
	
	
	/* (non-Javadoc)
	 * @see com.zalraria.ui.base.BaseActivity#canSetCurrentActivity()
	 */
	@Override
	protected boolean canSetCurrentActivity() {
		return false;
	}

	@Override
	protected void initView() {
		super.initView();
		
		 View.OnClickListener listener = new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// The button's label text is appended, not its position, so the shuffled
					// layout decides which digit each button enters.
					Button btn = (Button)v;
					String text = btn.getText().toString();
					
					// Taps beyond length are ignored; for example, a seventh digit leaves "123456"
					// unchanged.
					if (value.length() < length) {
			            value += text;//数值加上这次输入的数字
			            valueChange();
			        }
				}
			};
		btn0.setOnClickListener(listener);
		btn1.setOnClickListener(listener);
		btn2.setOnClickListener(listener);
		btn3.setOnClickListener(listener);
		btn4.setOnClickListener(listener);
		btn5.setOnClickListener(listener);
		btn6.setOnClickListener(listener);
		btn7.setOnClickListener(listener);		
		btn8.setOnClickListener(listener);
		btn9.setOnClickListener(listener);
			
		btn_del.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if (value.length() > 0) {
			            value = value.substring(0, value.length() - 1);//去掉最后一位
			            valueChange();
			        }
				}
			});
		btn_clear.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					value = "";//值清为""
			        valueChange();
				}
			});
		
		// Encryption is on unless the caller passes false.
		this.isEncryptPin = this.getIntent().getBooleanExtra(KEY_ENCRYPT_PIN, true);
		
		// Without an "amount" extra, the whole amount row is hidden. The label is only replaced
		// when a non-empty one is given.
		if(this.getIntent().getStringExtra("amount")==null){
			this.amountLayout.setVisibility(View.GONE);
		}else{
			String amountLabel = this.getIntent().getStringExtra(KEY_AMOUNT_LABEL);
			if(amountLabel!=null && !amountLabel.equals("")){
				this.textAmountLabel.setText(amountLabel);
			}
			this.mAmountTextView.setText(this.getIntent().getStringExtra("amount"));
		}
		this.mcardNoTexView.setText(this.getIntent().getStringExtra("cardNo"));
		
		this.updateKeyBoard();
		// Starts the device poll in run(), which ends once bCheckDeviceStatus turns false.
		new Thread(this).start();
	}
	
	private void valueChange() {		
		this.mPwdEditText.setText(this.value);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pwd_keyboard);
		ViewUtils.inject(this);
		initView();
	}
	@OnClick(R.id.btn_back)
    public void onBackButtonClick(View v){
		// Both back paths send Msg.CIPHER_CANCEL to the app handler and stop the poll before finishing.
		App.getInstance().getAppHandler().sendEmptyMessage(Msg.CIPHER_CANCEL);
		this.bCheckDeviceStatus = false;
    	finish();
    }
	 @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean bHandled = false;
		// Only the ACTION_DOWN of the back key cancels; every other key goes to the default
		// handling.
		if(keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
	    	 App.getInstance().getAppHandler().sendEmptyMessage(Msg.CIPHER_CANCEL);
	    	 this.bCheckDeviceStatus = false;
	    	 finish();
	    	 bHandled = true;
	     }else {
	    	 bHandled =  super.onKeyDown(keyCode, event);
	     }
		return bHandled;
	 }    
	@OnClick(R.id.btn_next)
    public void onNextButtonClick(View v){
		// Requires exactly six characters in the field, matching length.
		if(this.mPwdEditText.getText().length()!=6){
			DialogUtils.showToast(this, "请输入正确的密码");
			return;
		}
		// The poll is stopped and finish is called before the PIN is sent, and the progress dialog
		// is opened on App's current activity.
		this.bCheckDeviceStatus = false;
		this.finish();
		// When encrypting, the card number and PIN are handed to the controller on a background
		// thread, with the app handler as the target. Otherwise Msg.CIPHER_SUCCESS carries the PIN's bytes
		// in the platform default charset.
		if(this.isEncryptPin){
			TradeProcessDialog.show(App.getInstance().getCurrentActivity(), TradeProcessDialog.TradeStatus.NETWORK, "正在加密数据");
			new Thread(new Runnable() {
				
		        	@Override
		        	public void run() {
		            	try {
		            		Handler handler = App.getInstance().getAppHandler();
		            		App.getInstance().getController().encryptPin(handler, getIntent().getStringExtra("cardNo"), mPwdEditText.getText().toString());				            		
		            	}catch(Exception e) {
		            		// The PIN could not be handed over: the transaction fails, as when the reader fails to encrypt it.
		            		App.getInstance().getAppHandler().sendEmptyMessage(Msg.TRANS_FAIL);
		            	}                  
		        	}
		    		}).start();
		}
		else{
			Message msg = App.getInstance().getAppHandler().obtainMessage(Msg.CIPHER_SUCCESS);
			msg.obj = this.mPwdEditText.getText().toString().getBytes();
			msg.sendToTarget();
		}
		
		
    }
	/* (non-Javadoc)
	 * @see java.lang.Runnable#run()
	 */
	@Override
	public void run() {
		while( this.bCheckDeviceStatus){
			try {
				// A missing controller is treated the same as a disconnected one. The flag is
				// cleared here so the loop ends after this pass, and finish is posted to the UI
				// thread.
				if(App.getInstance().getController()==null || !App.getInstance().getController().isConnected()){
	        			this.bCheckDeviceStatus = false;
	        			runOnUiThread(new Runnable() {
					
						@Override
						public void run() {
							PwdInputActivity.this.finish();						
						}
					});
				}
				// An exception inside a pass is swallowed, so the loop keeps polling while the
				// flag stays true.
				Thread.sleep(1000);
			}catch (Exception e) {
				
			}
		}		
		
	}
	
}
