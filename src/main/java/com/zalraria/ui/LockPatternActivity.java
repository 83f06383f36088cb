/*
 * Sets up or checks the gesture lock pattern, in one of two modes chosen by the
 * KEY_LOCK_PATTERN_STATUS extra. In verify mode (true), each drawn pattern is checked against the
 * stored one, and a match logs in again with the saved user and password. In setup mode (false),
 * the pattern must be drawn twice, and a match saves it in AppConfig. The drawing callbacks share
 * isLogin, isFristGestrue, userPattern and the inputNum counter with the click handlers. The
 * forget and other-login buttons hand off to LoginActivity and pass its result back to this
 * screen's caller.
 */
package com.zalraria.ui;

import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.zalraria.common.AppConfig;
import com.zalraria.oem.yiqufu.R;
import com.zalraria.ui.base.BaseActivity;
import com.zalraria.ui.view.LockPatternView;
import com.zalraria.utils.LockPatternUtils;
import com.zalraria.utils.UserUtils;

import java.util.List;

public class LockPatternActivity extends BaseActivity {
	@ViewInject(R.id.lpv_lock)private LockPatternView lockPatternView;
	@ViewInject(R.id.text_redraw)private TextView textRedraw;
	@ViewInject(R.id.text_forget)private TextView textForget;
	@ViewInject(R.id.text_login_other)private TextView textLoginOther;
	@ViewInject(R.id.layout_title)private RelativeLayout layoutTitle;
	@ViewInject(R.id.text_login_user)private TextView textLoginUser;
	@ViewInject(R.id.text_tip)private TextView textTip;
	private LockPatternUtils lockPatternUtils;
	/**
	 * Counts the wrong tries left and is checked before it is decremented. In verify mode,
	 * starting at 4 allows five wrong draws: the tips show 4, 3, 2 and 1, and the fifth wrong
	 * draw, with the counter at 0, closes the screen.
	 */
	private int inputNum = 4;
	public static final String KEY_LOCK_PATTERN_STATUS = "keyLockPatternStatus";
	boolean isLogin = false;
	/**
	 * The setup phase: true while waiting for the first draw, false while waiting for the
	 * confirming second draw.
	 */
	private boolean isFristGestrue = true;
	/**
	 * Holds the stored pattern string in verify mode, or the first drawn pattern string in setup
	 * mode.
	 */
	private String userPattern = "";
	
	@Override
	protected void initView() {
		super.initView();
		WindowManager windowManager = getWindowManager();
		Display display = windowManager.getDefaultDisplay();
		DisplayMetrics displayMetrics = new DisplayMetrics();
		display.getMetrics(displayMetrics);
		int width = displayMetrics.widthPixels;
		int height = displayMetrics.heightPixels;
		

		lockPatternUtils = new LockPatternUtils(this);
		textRedraw.setVisibility(View.INVISIBLE);
		textLoginUser.setText(AppConfig.getInstance().getLastLoginUser());
		// A missing extra defaults to false, so the screen opens in setup mode.
		isLogin = getIntent().getBooleanExtra(KEY_LOCK_PATTERN_STATUS, false);
		textTip.setText("请绘制手势密码");
		// In setup mode the title bar, with its return and clear buttons, is shown, and the login
		// links are hidden.
		if(!isLogin){
			textForget.setVisibility(View.INVISIBLE);
			textLoginOther.setVisibility(View.INVISIBLE);
			layoutTitle.setVisibility(View.VISIBLE);
		}else{
			userPattern = AppConfig.getInstance().getLockPattern();
			textForget.setVisibility(View.VISIBLE);
			textLoginOther.setVisibility(View.VISIBLE);
			layoutTitle.setVisibility(View.INVISIBLE);
		}
		
		lockPatternView.setOnPatternListener(patternListener);
	}	
	
	@OnClick(R.id.btn_return)
	public void onBackButtonClick(View view){
		finish();
		overridePendingTransition(R.anim.push_right_in,R.anim.push_right_out);
	}
	
	@OnClick(R.id.btn_clear)
	public void onClearButonClick(View view){
		// Puts setup back to the first-draw state with a full counter, so a user stuck after
		// mismatched second draws can start over.
		isFristGestrue = true;
		textTip.setText("请绘制您的手势密码");
		lockPatternView.clearPattern();
		inputNum = 4;
	}
	
	@OnClick(R.id.btn_forget)
	public void onForgetButonClick(View view){
		// Setting this flag makes LoginActivity, after a successful login, open this screen in
		// setup mode so that a new pattern gets drawn.
		AppConfig.getInstance().setFirstSetLockPattern(true);
		Intent intent = new Intent(this,LoginActivity.class);
		intent.putExtra(LoginActivity.IS_CLEAR_LOGIN_USER, false);
		startActivityForResult(intent, LoginActivity.REG_USER);
	}
	
	@OnClick(R.id.btn_login_other)
	public void onLoginOtherButonClick(View view){
		AppConfig.getInstance().setFirstSetLockPattern(true);
		Intent intent = new Intent(this,LoginActivity.class);
		// True makes the login screen start with an empty user name, while the forget path keeps
		// the last user filled in.
		intent.putExtra(LoginActivity.IS_CLEAR_LOGIN_USER, true);
		startActivityForResult(intent, LoginActivity.REG_USER);
	}
	
	protected void onActivityResult(int requestCode, int resultCode, Intent data){
		// Whatever result the login screen returns, for any request code, is handed on to this
		// screen's caller, and this screen closes.
		setResult(resultCode);
		finish();
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * 手势绘制回调事件
	 */
	LockPatternView.OnPatternListener patternListener = new LockPatternView.OnPatternListener() {
		
		@Override
		public void onPatternStart() {			
			textTip.setText("完成后松开手指");
		}
		
		public void onPatternDetected(List<LockPatternView.Cell> pattern) {		
			if(isLogin){
				// A result of 1 means a match and 0 a mismatch; any other value leaves the screen
				// unchanged.
				int verify = lockPatternUtils.checkPattern(pattern,userPattern);
				if(verify == 1){
					lockPatternView.clearPattern();
					String userName = AppConfig.getInstance().getLastLoginUser();
					String password = AppConfig.getInstance().getLastLoginPassword();
					// The screen closes only if this login succeeds; on failure a toast is shown
					// and the lock stays up.
					login(userName,password);
				 }else if(verify == 0){
					 if(inputNum == 0){
						 Toast.makeText(LockPatternActivity.this, "输入次数已过，请使用账号登录", Toast.LENGTH_LONG).show();
						 setResult(RESULT_CANCELED);
						 finish();
					 }else{
						 lockPatternView.setDisplayMode(LockPatternView.DisplayMode.Wrong);
						 textTip.setText("密码输入错误，您还可以输入"+inputNum+"次");
						 inputNum --;
						 lockPatternView.clearPattern();
					 }
				 }		
			}else{
				if(!isFristGestrue){
					// The second draw is compared, as a string, with the first draw saved in
					// userPattern.
					if(userPattern.equals(lockPatternUtils.patternToString(pattern))){
						AppConfig.getInstance().setLockPatternFlag(true);
						AppConfig.getInstance().setLockPattern(userPattern);
						// Persists the flag and pattern set just above, so they must be set before
						// this call.
						AppConfig.getInstance().saveConfig(LockPatternActivity.this);
						setResult(RESULT_OK);
						LockPatternActivity.this.finish();
						return;
					}else{
						// At zero the drawn pattern is not cleared, and further mismatches keep
						// showing the redraw tip until the clear button resets the state.
						if(inputNum == 0){
							textTip.setText("请点击重新绘制");
							lockPatternView.clearFocus();
							textRedraw.setVisibility(View.VISIBLE);
						}else{
							textTip.setText("两次绘制不一样，请重试或重新绘制");
							inputNum --;
							lockPatternView.clearPattern();
						}
					}
				}else{
					// A draw of, for example, three cells is rejected and setup stays at the first
					// draw.
					if (pattern.size() >= 4) {
						userPattern = lockPatternUtils.patternToString(pattern);
						textTip.setText("请再一次绘制手势密码");
						lockPatternView.clearPattern();
						isFristGestrue = false;
						textRedraw.setVisibility(View.VISIBLE);
					 }else{
						 lockPatternView.clearPattern();
						 textTip.setText("最少连接四个点");
					 }
				}
				
			}
		}
		
		public void onPatternCleared() {
		}
		
		public void onPatternCellAdded(List<LockPatternView.Cell> pattern) {
		}
	};
	
	public void login(String userName,String password){
		// The callback's UI work is posted through runOnUiThread, so views and finish are used on
		// the main thread whichever thread reports the result.
		UserUtils.login(this, userName, password,true,new UserUtils.LoginListener(){
			@Override
			public void finish(boolean success,String message) {
				if(success){
					runOnUiThread(new Runnable() {								
						@Override
						public void run() {
							try{
								// Any exception here is swallowed, so RESULT_OK and finish still
								// happen.
								App.getInstance().getMainActivity().refreshUserInfo();
							}catch (Exception e){
								
							}
							setResult(RESULT_OK);
							LockPatternActivity.this.finish();
						}
					});
				}else{
					runOnUiThread(new Runnable() {								
						@Override
						public void run() {
							Toast.makeText(LockPatternActivity.this, message, Toast.LENGTH_SHORT).show();
						}
					});
				}
			}
		});
	}
	
	// 拦截系统的Back 事件
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key is consumed and does nothing, so this screen can't be dismissed with it;
		// only a draw or the on-screen buttons leave it.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set before injection, and injection must run before initView, which
		// uses the injected views.
		setContentView(R.layout.activity_lock_pattern);
		ViewUtils.inject(this);
		initView();
	}	
}
