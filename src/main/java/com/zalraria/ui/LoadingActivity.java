/*
 * Start-up screen that does all its work in one pass of onCreate and closes itself. It uploads
 * collected logs, loads the app configuration and stores the version name. It then opens
 * MainActivity and, if the guide is enabled and this is the first run, the user guide on top of
 * it. Finally it finishes with a fade.
 */
package com.zalraria.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Window;
import android.widget.RelativeLayout;

import com.zalraria.common.AppConfig;
import com.zalraria.common.Constants;
import com.zalraria.logcollector.LogCollector;
import com.zalraria.oem.yiqufu.R;
import com.zalraria.ui.base.BaseActivity;

public class LoadingActivity extends BaseActivity
    {
    boolean isOnPause = false;
    RelativeLayout layoutLogo;

    @Override
    public void onCreate(Bundle bundle)
        {
        // Window features must be requested before any content is set, so this comes before
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(bundle);
        setContentView(R.layout.activity_loading);
        findViewById();
        initView();
        }

    protected void findViewById()
        {
        layoutLogo = (RelativeLayout) findViewById(R.id.loadingLayout);
        }

    @Override
    protected void initView()
        {
        super.initView();
        LogCollector.upload(true);
        // Loads the configuration before the AppConfig reads below, which decide whether the guide
        // is shown.
        AppConfig.loadConfig(this);
        Constants.APP_VERSION = Constants.getVerCodeName(this);

        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
        // The guide is started after the main screen so that it shows on top of it.
        if (AppConfig.getInstance().isShowIntroduce())
            {
            if (isFirstRun())
                {
                startActivity(UserGuideActivity.class);
                }
            }

        this.overridePendingTransition(R.anim.layout_alpha_in, R.anim.layout_alpha_out);
        // Finishing here keeps the loading screen out of the back stack, so Back from the main
        // screen does not return to it.
        finish();
        }

    /**
     * Returns the stored flag. If the flag was true, it is cleared and saved at once, so only one
     * launch sees it as true. The method is only called when the guide is enabled, so with the
     * guide disabled the flag stays set.
     */
    public boolean isFirstRun()
        {

        boolean isFirstRun = AppConfig.getInstance().isFirstRun();
        if (isFirstRun)
            {
            AppConfig.getInstance().setFirstRun(false);
            AppConfig.saveConfig(LoadingActivity.this);
            }
        return isFirstRun;
        }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
        {
        // The key-down of Back is swallowed, so the user cannot leave while start-up runs.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN)
            {
            return true;
            }
        return super.onKeyDown(keyCode, event);
        }

    @Override
    protected void onPause()
        {
        super.onPause();
        }

    @Override
    protected void onResume()
        {
        super.onResume();
        }

    @Override
    protected void onDestroy()
        {
        super.onDestroy();
        }
    }
