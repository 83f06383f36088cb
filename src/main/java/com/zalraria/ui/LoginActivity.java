/*
 * Logs in with a mobile number and password. The input is checked locally, then UserUtils.login
 * runs and reports back through a listener. On success the main screen's user info is refreshed
 * and RESULT_OK is set. If AppConfig's first-set-lock-pattern flag is on, the flag is cleared and
 * LockPatternActivity opens in setup mode before this screen finishes. Registration runs as a
 * sub-activity, and its returned "regUser" fills the user name. A layout listener hides the phone
 * row while the soft keyboard appears to be open.
 */
package com.zalraria.ui;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.zalraria.common.AppConfig;
import com.zalraria.oem.yiqufu.R;
import com.zalraria.ui.base.BaseActivity;
import com.zalraria.ui.view.watcher.PhoneNumberTextWatcher;
import com.zalraria.utils.KeyWordUtils;
import com.zalraria.utils.PayUtils;
import com.zalraria.utils.UserUtils;

public class LoginActivity extends BaseActivity {
	ProgressDialog progressDialog;
	@ViewInject(R.id.edit_user_name)private EditText editUserName;
	@ViewInject(R.id.edit_password)private EditText editPassword;
	@ViewInject(R.id.layout_root)private RelativeLayout layoutRoot;
	@ViewInject(R.id.layout_content)private ScrollView layoutContent;
	@ViewInject(R.id.layout_tel)private LinearLayout layoutTel;
	@ViewInject(R.id.btn_register)private Button btnRegister;
	@ViewInject(R.id.btn_login)private Button btnLogin;
	@ViewInject(R.id.txt_right_link)private TextView textRightLink;
	public static final String IS_CLEAR_LOGIN_USER = "isClearLoginUser";
    /**
     * Request code for registration; LockPatternActivity also uses it when starting this screen.
     */
    public static final int REG_USER = 1;

	@Override
	protected void initView() {
		super.initView();
		
		editUserName.addTextChangedListener(new PhoneNumberTextWatcher(editUserName));

		// 弹出关键词
		KeyWordUtils.pullKeywordTop(this,layoutRoot.getId(),btnRegister.getId(),layoutContent.getId());
		
		// 获取屏幕高度
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		// The threshold is a quarter of the screen height; for a 1920-pixel screen, only a change
		// of more than 480 pixels counts as the keyboard opening or closing.
		int mKeyHeight = wm.getDefaultDisplay().getHeight() / 4;
		
		layoutRoot.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {			
			@Override
			public void onLayoutChange(View v, int left, int top, int right,
					int bottom, int oldLeft, int oldTop, int oldRight,
					int oldBottom) {
				
				// Positive when the root got shorter: for example, a bottom going from 1920 to
				// 1200 gives 720, which exceeds 480 and hides the phone row. The reverse gives
				// -720, which shows it again. A change of 100 pixels does neither.
				int changeHeight = oldBottom - bottom;
				if(changeHeight > mKeyHeight){//键盘显示
					layoutTel.setVisibility(View.INVISIBLE);
				}else if(-changeHeight > mKeyHeight){//键盘关闭
					runOnUiThread(new Runnable() {							
						@Override
						public void run() {
							layoutTel.setVisibility(View.VISIBLE);
						}
					});
				}
			}
		});
		
		boolean isClearLoginUser = getIntent().getBooleanExtra(IS_CLEAR_LOGIN_USER, false);
		// The last user is filled in only if it is non-null and non-empty, and focus then moves to
		// the password field.
		if(!isClearLoginUser){
			String lastLoginUser = AppConfig.getInstance().getLastLoginUser();
			if(lastLoginUser != null && !lastLoginUser.equals("")){
				editUserName.setText(lastLoginUser);
				editPassword.requestFocus();
			} 
		}else{
			editUserName.setText("");
			editUserName.requestFocus();
		}
	}
	
	@OnClick(R.id.btn_return)
	public void onBackButtonClick(View view){
		finish();
		overridePendingTransition(R.anim.push_right_in,R.anim.push_right_out);
	}
	
	@OnClick(R.id.btn_register)
	public void onRegisterButtonClick(View view){
		Intent intent = new Intent(this, RegisterActivity.class);
		startActivityForResult(intent, REG_USER);
	}
	
	@OnClick(R.id.btn_login)
	public void onLoginButtonClick(View view){
		String userName = editUserName.getText().toString();
		String password = editPassword.getText().toString();
		// Spaces are removed before checking, so an input of only spaces becomes empty and is
		// rejected.
		userName = userName.replace(" ", "");
		// isEmpty is checked first, so isMobileNO only ever sees a non-empty string.
		if(TextUtils.isEmpty(userName) || !PayUtils.isMobileNO(userName)){
			Toast.makeText(this, "请输入有效的手机号码", Toast.LENGTH_SHORT).show();
			editUserName.requestFocus();
			return ;
		}
		
		// The password must have at least six characters; "12345" is rejected with a toast and
		// focus returns to the field.
		if(TextUtils.isEmpty(password) || password.length()<6){
			Toast.makeText(this, "请输入至少六位数的密码", Toast.LENGTH_SHORT).show();
			editPassword.requestFocus();
			return ;
		}
		
		login(userName,password);
	}
	
	public void login(String userName,String password){
		
		// The result is handled through runOnUiThread, so views, setResult and finish are used on
		// the main thread.
		UserUtils.login(this, userName, password,false,new UserUtils.LoginListener(){
			@Override
			public void finish(boolean success,String message) {
				if(success){
					runOnUiThread(new Runnable() {								
						@Override
						public void run() {
							App.getInstance().getMainActivity().refreshUserInfo();
							setResult(RESULT_OK);
							// 判断是否第一次登录
							if(AppConfig.getInstance().isFirstSetLockPattern()){
								AppConfig.getInstance().setFirstSetLockPattern(false);
								Intent intent = new Intent(LoginActivity.this,LockPatternActivity.class);
								intent.putExtra(LockPatternActivity.KEY_LOCK_PATTERN_STATUS, false);
								startActivity(intent);
							}
							LoginActivity.this.finish();
							overridePendingTransition(R.anim.push_right_in,R.anim.push_right_out);
						}
					});
				}else{
					runOnUiThread(new Runnable() {								
						@Override
						public void run() {
							Toast.makeText(LoginActivity.this, message, Toast.LENGTH_SHORT).show();
						}
					});
				}
			}
		});
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a successful registration fills in the user name; any other request or result goes
		// straight to the superclass.
		if(requestCode == REG_USER && resultCode == RESULT_OK){//注册成功，使用该账号登录
			String user = data.getStringExtra("regUser");
			editUserName.setText(user);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	// 拦截系统的Back 事件
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
			// The back key closes the screen through the same path as the return button, with its
			// slide animation.
			onBackButtonClick(null);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		ViewUtils.inject(this);
		initView();
	}

	@OnClick(R.id.text_forget_password)
	public void onForgotPasswordTextClick(View view){
		Intent intent = new Intent(this, InitPwdActivity.class);
		startActivity(intent);
	}
}
