/*
 * Account security settings screen with three rows, which open the pattern-lock, pay-password and
 * login-password screens. Each of these is started for a result with request code 1. onCreate sets
 * the layout, injects views and click handlers, and then calls initView, which checks login and
 * paints the pattern-lock status label from AppConfig. Every return from a child screen runs
 * initView again, so the label follows any change made there. The back image and the back key both
 * finish the screen.
 */
package com.zalraria.ui;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.zalraria.common.AppConfig;
import com.zalraria.oem.yiqufu.R;
import com.zalraria.ui.base.BaseActivity;

/**
 * ClassName: AccountSecurityActivity <br/>
 * Function: 账户安全设置<br/>
 */
public class AccountSecurityActivity extends BaseActivity {
    @ViewInject(R.id.layout_lock_pattern)
    RelativeLayout layoutLockPattern;
    @ViewInject(R.id.layout_update_pay_password)
    RelativeLayout layoutUpdatePayPwd;
    @ViewInject(R.id.layout_update_password)
    RelativeLayout layoutUpdatePwd;
    /**
     * Status label rewritten by each initView call, whether on creation or on return from a child
     * screen.
     */
    @ViewInject(R.id.text_lock_pattern_status)
    TextView textLockPatternStatus;
    @ViewInject(R.id.view_update_password_line)
    View viewUpdatePasswordLine;

    /**
     * 手势密码设置
     */
    @OnClick(R.id.layout_lock_pattern)
    private void onLockPatternButtonClick(View view) {
        // If the pattern lock is already on, the settings screen opens. Otherwise
        // LockPatternActivity opens with keyLockPatternStatus set to false. Both paths use request
        // code 1.
        if (AppConfig.getInstance().getLockPatternFlag()) {
            startActivityForResult(LockPatternSettingsActivity.class, 1);
        } else {
            Intent intent = new Intent(this, LockPatternActivity.class);
            intent.putExtra("keyLockPatternStatus", false);
            startActivityForResult(intent, 1);
        }
    }

    /**
     * 设置支付密码
     */
    @OnClick(R.id.layout_update_pay_password)
    private void onUpdatePayPwdButtonClick(View view) {
        startActivityForResult(ChangePayPasswordActivity.class, 1);
    }

    /**
     * 修改登录密码
     */
    @OnClick(R.id.layout_update_password)
    private void onUpdatePwdButtonClick(View view) {
        startActivityForResult(ChangePasswordActivity.class, 1);
    }

    @Override
    protected void initView() {
        super.initView();
        // finish() does not return from this method, so the label below is still set during this
        // call even when the login check fails.
        if (!isLoginAndLoadConfig()) {
            finish();
        }
        // 获取手势密码开关状态
        if (AppConfig.getInstance().getLockPatternFlag()) {
            // Green text when the pattern flag is on, gray when it is off.
            textLockPatternStatus.setText("\u5df2\u5f00\u542f");
            textLockPatternStatus.setTextColor(Color.GREEN);
        } else {
            textLockPatternStatus.setText("\u672a\u5f00\u542f");
            textLockPatternStatus.setTextColor(Color.GRAY);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
            Intent data) {
        // Refreshes before delegating and ignores requestCode and resultCode. The login check and
        // the label therefore update even when a child screen is cancelled.
        initView();
        super.onActivityResult(requestCode, resultCode, data);
    }

    @OnClick(R.id.img_back)
    public void onBackButtonClick(View view) {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_security);
        // Must run after setContentView and before initView. It fills the @ViewInject fields and
        // binds the @OnClick handlers; without it, initView would reach a null
        // textLockPatternStatus.
        ViewUtils.inject(this);
        initView();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = false;
        // Only the down event of the back key is handled here. Returning true consumes it, so the
        // default back handling does not also run. Every other key event goes to the superclass.
        if ((keyCode == KeyEvent.KEYCODE_BACK)
                && (event.getAction() == KeyEvent.ACTION_DOWN)) {
            onBackButtonClick(null);
            result = true;
        } else {
            result = super.onKeyDown(keyCode, event);
        }
        return result;
    }
}
