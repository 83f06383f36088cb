/*
 * Shows a single progress dialog for a card trade, held in a static field so background code can
 * update it through the static show overloads, which all lead into the eight-argument show. That
 * method reuses the dialog while the same Activity calls it and replaces it when another Activity
 * does. It then posts the UI changes to that Activity's thread: the per-device status image, the
 * title, the tip and the button states. startCountdown runs a one-second ticker thread after show,
 * and any later show stops it by clearing canCountdown. The back button, the cancel path and OK
 * without a listener clear the app's trade-in-progress flag. showDeviceSelect swaps the image for
 * a grid where the user picks a reader type, which is saved and triggers a reconnect.
 */
package com.zalraria.ui.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.TextView;

import com.zalraria.common.AppConfig;
import com.zalraria.device.DeviceType;
import com.zalraria.device.Msg;
import com.zalraria.model.DeviceTypeBean;
import com.zalraria.oem.yiqufu.R;
import com.zalraria.ui.App;
import com.zalraria.ui.adapter.DeviceGridViewAdapter;
import com.zalraria.utils.DialogUtils;

import java.util.ArrayList;

import pl.droidsonroids.gif.GifImageView;

/**
 * show builds the instance kept in the static dialog field, and the static methods and instance
 * setters below act on it.
 */
public class TradeProcessDialog extends Dialog implements View.OnClickListener {
    private ImageButton btnBack;
    private Button btnOk;
    private GifImageView imageShow;

    private TextView textCountdown;
    private TextView textTip;
    private TextView textTitle;
    private View layoutDeviceSelect;
    private GridView gridDevices;
    /**
     * The one dialog the static methods work on. It is null until the first show, and
     * dismissDialog leaves it set so a later show from the same Activity reuses it.
     */
    private static TradeProcessDialog dialog;
    DialogUtils.DialogListener dialogListener;
    /**
     * Activity the dialog was built for. Its runOnUiThread carries every posted update, and show
     * compares it with the caller to decide whether the dialog can be reused.
     */
    Activity tradeContext;
    /**
     * Keeps the countdown thread running. show sets it false, which stops a running countdown, and
     * the timeout step clears it too.
     */
    static boolean canCountdown = false;
    /**
     * Ticks left in the countdown. The label shows cnt minus 5 seconds, so the starting 65 reads
     * as 60 and the last ticks before zero show the waiting-for-timeout text instead.
     */
    static int cnt = 65;
    /**
     * Which countdown is current: each startCountdown() takes the next number, and an earlier
     * countdown thread ends when it sees a later one.
     */
    static int countdownId = 0;

    /**
     * Binds the views and makes the dialog non-cancelable. tradeContext is set only after
     * initView, so initView must not use it.
     */
    public TradeProcessDialog(Activity context) {
        super(context, R.style.transparent);
        this.setContentView(R.layout.include_trade_process);
        initView();
        tradeContext = context;
    }

    /**
     * Dismisses the current dialog if it is showing and ignores any exception. The static
     * reference stays set.
     */
    public static void dismissDialog(){
        try {
            if (dialog != null && dialog.isShowing()){
                dialog.dismiss();
            }
        }catch (Exception e){}
    }

    /**
     * Returns the shared dialog, or null before the first show.
     */
    public static TradeProcessDialog getInstance(){
        return dialog;
    }

    /**
     * Looks up the views of include_trade_process and wires both buttons to onClick. The dialog
     * starts non-cancelable until setBackButtonVisible(true) changes that.
     */
    private void initView() {
        textTitle = (TextView) findViewById(R.id.text_title);
        textTip = (TextView) findViewById(R.id.text_tip);
        textCountdown = (TextView) findViewById(R.id.text_timeout_cnt);
        imageShow = (GifImageView) findViewById(R.id.image_show);
        btnBack = (ImageButton) findViewById(R.id.btn_back);
        btnOk = (Button) findViewById(R.id.btn_ok);
        layoutDeviceSelect = findViewById(R.id.layout_device_select);
        gridDevices = (GridView) findViewById(R.id.grid_devices);

        btnBack.setOnClickListener(this);
        btnOk.setOnClickListener(this);
        this.setCancelable(false);
        this.setCanceledOnTouchOutside(false);
        // The system back key, when it may close the dialog, ends the trade as the back button does.
        this.setOnCancelListener(new OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                App.getInstance().setTransProcessing(false);
            }
        });
    }

    /**
     * Picks the status picture for the configured reader type and falls back to the enum's own
     * image for statuses without a device-specific one; for a device type not listed here the
     * image is left unchanged. It uses the static dialog, so it must run on the UI thread after
     * show has set it. For example, on ME11 the PIN status shows the card-reader picture, while
     * ME30 has its own PIN picture.
     */
    private static void setStatusImageShow(TradeStatus tradeStatus){
        if (AppConfig.getInstance().getDeviceType() == DeviceType.ME11){
            if (tradeStatus == TradeStatus.CONNECT_DEVICE){
                dialog.setImageShow(R.drawable.me11_connect);
            }else if (tradeStatus == TradeStatus.CARD_READER){
                dialog.setImageShow(R.drawable.me11_cardreader);
            }else if (tradeStatus == TradeStatus.NETWORK){
                dialog.setImageShow(R.drawable.me11_network);
            }else if (tradeStatus == TradeStatus.PIN){
                dialog.setImageShow(R.drawable.me11_cardreader);
            }else {
                dialog.setImageShow(tradeStatus.getResId());
            }
        }else if (AppConfig.getInstance().getDeviceType() == DeviceType.ME30){
            if (tradeStatus == TradeStatus.CONNECT_DEVICE){
                dialog.setImageShow(R.drawable.me30_connect);
            }else if (tradeStatus == TradeStatus.CARD_READER){
                dialog.setImageShow(R.drawable.me30_cardreader);
            }else if (tradeStatus == TradeStatus.NETWORK){
                dialog.setImageShow(R.drawable.me30_network);
            }else if (tradeStatus == TradeStatus.PIN){
                dialog.setImageShow(R.drawable.me30_pin);
            }else if (tradeStatus == TradeStatus.SEARCH_DEVICE){
                dialog.setImageShow(R.drawable.me30_search);
            }else {
                dialog.setImageShow(tradeStatus.getResId());
            }
        }else if (AppConfig.getInstance().getDeviceType() == DeviceType.P27){
            if (tradeStatus == TradeStatus.CONNECT_DEVICE){
                dialog.setImageShow(R.drawable.p27_connect);
            }else if (tradeStatus == TradeStatus.CARD_READER){
                dialog.setImageShow(R.drawable.p27_cardreader);
            }else if (tradeStatus == TradeStatus.NETWORK){
                dialog.setImageShow(R.drawable.p27_network);
            }else if (tradeStatus == TradeStatus.PIN){
                dialog.setImageShow(R.drawable.p27_cardreader);
            }else if (tradeStatus == TradeStatus.SEARCH_DEVICE){
                dialog.setImageShow(R.drawable.p27_search);
            }else {
                dialog.setImageShow(tradeStatus.getResId());
            }
        }else if (AppConfig.getInstance().getDeviceType() == DeviceType.M60A1){
            if (tradeStatus == TradeStatus.CONNECT_DEVICE){
                dialog.setImageShow(R.drawable.m60_connect);
            }else if (tradeStatus == TradeStatus.CARD_READER){
                dialog.setImageShow(R.drawable.m60_cardreader);
            }else if (tradeStatus == TradeStatus.NETWORK){
                dialog.setImageShow(R.drawable.m60_network);
            }else if (tradeStatus == TradeStatus.PIN){
                dialog.setImageShow(R.drawable.m60_cardreader);
            }else {
                dialog.setImageShow(tradeStatus.getResId());
            }
        }else if (AppConfig.getInstance().getDeviceType() == DeviceType.M60A2){
            if (tradeStatus == TradeStatus.CONNECT_DEVICE){
                dialog.setImageShow(R.drawable.m60a2_connect);
            }else if (tradeStatus == TradeStatus.CARD_READER){
                dialog.setImageShow(R.drawable.m60a2_cardreader);
            }else if (tradeStatus == TradeStatus.NETWORK){
                dialog.setImageShow(R.drawable.m60a2_network);
            }else if (tradeStatus == TradeStatus.PIN){
                dialog.setImageShow(R.drawable.m60a2_cardreader);
            }else if (tradeStatus == TradeStatus.SEARCH_DEVICE){
                dialog.setImageShow(R.drawable.m60a2_search);
            }else {
                dialog.setImageShow(tradeStatus.getResId());
            }
        }else if (AppConfig.getInstance().getDeviceType() == DeviceType.M60B1){
            if (tradeStatus == TradeStatus.CONNECT_DEVICE){
                dialog.setImageShow(R.drawable.m60b_connect);
            }else if (tradeStatus == TradeStatus.CARD_READER){
                dialog.setImageShow(R.drawable.m60b_cardreader);
            }else if (tradeStatus == TradeStatus.NETWORK){
                dialog.setImageShow(R.drawable.m60b_network);
            }else if (tradeStatus == TradeStatus.PIN){
                dialog.setImageShow(R.drawable.m60b_pin);
            }else if (tradeStatus == TradeStatus.SEARCH_DEVICE){
                dialog.setImageShow(R.drawable.m60b_search);
            }else {
                dialog.setImageShow(tradeStatus.getResId());
            }
        }
    }

    /**
     * Shortest form: default title 正在交易, the status's own tip, both buttons hidden and no
     * listener.
     */
    public static void show(final Activity context, final TradeStatus tradeStatus) {
        show(context, tradeStatus, "正在交易", null, false, false, null,null);
    }

    public static void show(final Activity context, final TradeStatus tradeStatus, final String tip) {
        show(context, tradeStatus, "正在交易", tip, false, false, null,null);
    }

    public static void show(final Activity context, final TradeStatus tradeStatus, final String title, final String tip){
        show(context, tradeStatus, title, tip, false, false, null,null);
    }

    /**
     * Keeps the default title, button text and listener, and lets the caller choose which buttons
     * show.
     */
    public static void show(final Activity context, final TradeStatus tradeStatus, final String tip, final boolean isBackButtonVisible, final boolean isOkButtonVisible) {
        show(context, tradeStatus, "正在交易", tip, isBackButtonVisible, isOkButtonVisible, null,null);
    }

    public static void show(final Activity context, final TradeStatus tradeStatus, final String title, final String tip, final boolean isBackButtonVisible, final boolean isOkButtonVisible) {
        show(context, tradeStatus, title, tip, isBackButtonVisible, isOkButtonVisible, null,null);
    }

    /**
     * Work done before posting is limited to picking or creating the dialog. All view changes are
     * posted to the caller's Activity. Any exception is swallowed, so a failure is not reported to
     * the caller.
     */
    public static void show(final Activity context, final TradeStatus tradeStatus, final String title, final String tip, final boolean isBackButtonVisible, final boolean isOkButtonVisible, String okButtonText, DialogUtils.DialogListener dialogListener) {
        try {
            // Clearing this first stops any running countdown thread at its next loop check.
            canCountdown = false;
            // A dialog belongs to one Activity, so a call from another Activity drops it and
            // builds a new one for the caller.
            if (dialog != null && dialog.tradeContext != context){
                // The old dialog is held here: the field is replaced before the posted dismiss runs.
                final TradeProcessDialog old = dialog;
                if (old.isShowing())
                    old.tradeContext.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                old.dismiss();
                            }catch (Exception e){}
                        }
                    });
                dialog = null;
            }
            if (dialog == null) {
                dialog = new TradeProcessDialog(context);
            }
            // A null okButtonText means the OK button reads 返回.
            final String buttonText = (okButtonText == null) ? "返回" : okButtonText;
            context.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    // Restores the status image in case showDeviceSelect had replaced it with the
                    // device grid.
                    dialog.showImageView();
                    if (title != null)
                        dialog.setTitle(title);
                    setStatusImageShow(tradeStatus);
                    // A null tip falls back to the status's own text; for example, CARD_READER
                    // gives 正在读卡.
                    String shownTip = tip;
                    if (tip == null) {
                        shownTip = tradeStatus.getTip();
                    }
                    dialog.setTip(shownTip);
                    // Hides the label left from an earlier countdown, so a countdown must be
                    // started again after each show.
                    dialog.textCountdown.setVisibility(View.INVISIBLE);
                    dialog.setBackButtonVisible(isBackButtonVisible);
                    dialog.setOkButtonText(buttonText);
                    dialog.setOkButtonVisible(isOkButtonVisible);
                    // The listener is replaced on every show, so a call without one resets OK to
                    // closing the dialog.
                    dialog.setDialogListener(dialogListener);
                    // Only shown if not already showing, so repeated show calls just update the
                    // open dialog.
                    if (!dialog.isShowing())
                    dialog.show();
                }
            });
        }
        catch(Exception e)
        {

        }
    }

    /**
     * Needs a prior show, since it reads dialog.tradeContext before the null check inside the
     * posted block.
     */
    public static void startCountdown(){
        dialog.tradeContext.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (dialog == null)
                    return;
                canCountdown = true;
                TextView tv = dialog.textCountdown;
                tv.setText("60秒");
                tv.setVisibility(View.VISIBLE);
                // Restarts from 65 each time. With one tick per second, the timeout branch runs
                // about 65 seconds later.
                cnt = 65;
                final int id = ++countdownId;
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // The loop ends when show clears canCountdown, when the timeout step
                        // clears it, or when a newer countdown has taken a higher id.
                        while(canCountdown && id == countdownId)
                        {
                            // Each posted update reads cnt when the UI thread runs it, not when it
                            // was posted.
                            if (cnt > 0)
                                dialog.tradeContext.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // cnt 5 shows 0秒, then 4 down to 1 show 等待超时返回 before the
                                        // timeout at 0.
                                        if(cnt<5)
                                            tv.setText("等待超时返回");
                                        else
                                            tv.setText((cnt-5)+"秒");
                                    }
                                });
                            else {
                                // At zero both buttons appear so the user can leave, and
                                // canCountdown is cleared on the UI thread to end the loop.
                                dialog.tradeContext.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        tv.setText("已超时");
                                        dialog.setBackButtonVisible(true);
                                        dialog.setOkButtonVisible(true);
                                        canCountdown = false;
                                    }
                                });
                            }
                            cnt -= 1;
                            try{Thread.sleep(1000);}catch(Exception e){}
                        }
                    }
                }).start();
            }
        });
    }

    @Override
    public void onClick(View view) {
        // With a listener, OK is passed to it with the button id and the dialog stays open; the
        // listener must close it if needed.
        if (view.getId() == R.id.btn_ok) {
            if (dialogListener != null) {
                dialogListener.onClick(view.getId());
            } else {
                App.getInstance().setTransProcessing(false);
                this.dismiss();
           }
        } else {
            // The back button always ends the trade and closes the dialog, whatever listener is
            // set.
            App.getInstance().setTransProcessing(false);
            this.dismiss();
        }
    }

    /**
     * Cancelability follows the back button, so the system back key only works while the button is
     * visible.
     */
    public void setBackButtonVisible(boolean visible) {
        if (visible){
            btnBack.setVisibility(View.VISIBLE);
            this.setCancelable(true);
        }else{
            btnBack.setVisibility(View.INVISIBLE);
            this.setCancelable(false);
        }
    }

    public void setDialogListener(DialogUtils.DialogListener dialogListener) {
        this.dialogListener = dialogListener;
    }

    public void setImageShow(int resId) {
        this.imageShow.setImageResource(resId);
    }

    public void setOkButtonText(String text) {
        btnOk.setText(text);
    }

    /**
     * INVISIBLE rather than GONE keeps the button's space, so the layout does not shift when it
     * toggles.
     */
    public void setOkButtonVisible(boolean visible) {
        if (visible){
            btnOk.setVisibility(View.VISIBLE);
        }else{
            btnOk.setVisibility(View.INVISIBLE);
        }
    }

    public void setTip(String tip) {
        textTip.setText(tip);
    }

    public void setTitle(String title) {
        textTitle.setText(title);
    }

    /**
     * Replaces the status image with a grid of reader types from AppConfig, with the configured
     * one marked selected. It drops any connected controller so the user can choose another. It
     * runs on the UI thread of the static dialog's Activity.
     */
    public void showDeviceSelect() {
        dialog.tradeContext.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                layoutDeviceSelect.setVisibility(View.VISIBLE);
                imageShow.setVisibility(View.INVISIBLE);
                final ArrayList<DeviceTypeBean> deviceTypes = new ArrayList<>();
                // The adapter holds deviceTypes by reference, so the items added below appear once
                // setAdapter runs.
                final DeviceGridViewAdapter adapter = new DeviceGridViewAdapter(tradeContext, deviceTypes);
                deviceTypes.clear();
                DeviceType deviceType = AppConfig.getInstance().getDeviceType();
                for (DeviceTypeBean deviceTypeBean : AppConfig.getDeviceTypeList()) {
                    if (deviceType == deviceTypeBean.getDeviceType()) {
                        // Beans come straight from AppConfig's list and are marked in place. Ones
                        // that don't match keep whatever select flag they already had.
                        deviceTypeBean.setSelect(true);
                    }
                    deviceTypes.add(deviceTypeBean);
                }
                gridDevices.setAdapter(adapter);
                // A connected reader is disconnected and the controller cleared before a new type
                // is picked.
                if (App.getInstance().getController().isConnected()) {
                    App.getInstance().getController().disConnect(true);
                    App.getInstance().setController(null);
                }
                gridDevices.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                        // Single choice: all flags are cleared, then the tapped item is set.
                        for (DeviceTypeBean deviceTypeBean : deviceTypes) {
                            deviceTypeBean.setSelect(false);
                        }
                        deviceTypes.get(position).setSelect(true);
                        adapter.notifyDataSetChanged();
                        // The choice is stored, announced with Msg.RECONNECT_DEVICE, and saved
                        // straight away.
                        AppConfig.getInstance().setDeviceType(deviceTypes.get(position).getDeviceType());
                        App.getInstance().getAppHandler().sendEmptyMessage(Msg.RECONNECT_DEVICE);
                        AppConfig.saveConfig(tradeContext);
                    }
                });
            }
        });
    }

    /**
     * Undoes showDeviceSelect. GONE removes the grid from the layout instead of leaving blank
     * space.
     */
    public void showImageView(){
        layoutDeviceSelect.setVisibility(View.GONE);
        imageShow.setVisibility(View.VISIBLE);
    }

    /**
     * Each status carries a default picture and tip. These are used when setStatusImageShow has no
     * device-specific picture or show gets no tip.
     */
    public static enum TradeStatus {
        // 等待设备连接
        WAIT_CONNECT_DEVICE(R.drawable.me11_connect, "等待设备连接"),
        // 设备搜索
        SEARCH_DEVICE(R.drawable.me30_search, "正在搜索设备"),
        // 设备连接
        CONNECT_DEVICE(R.drawable.me30_connect, "正在连接设备"),
        // 正在读卡
        CARD_READER(R.drawable.me30_cardreader, "正在读卡"),
        // 请输入密码
        PIN(R.drawable.me30_pin, "请输入密码"),
        // 正在网络通讯中
        NETWORK(R.drawable.me30_network, "正在网络通讯中"),
        // 交易失败
        TRADE_FAILED(R.drawable.failed, "交易失败"),
        // 交易成功
        TRADE_SUCCESS(R.drawable.success, "交易成功");
        private int resId;

        TradeStatus(int resId, String tip) {
            this.resId = resId;
            this.tip = tip;
        }

        public int getResId() {
            return resId;
        }

        public String getTip() {
            return tip;
        }

        private String tip;

        /**
         * Enum constants are shared across the app, so changing resId or tip here changes it for
         * every later show with that status.
         */
        public void setResId(int resId) {
            this.resId = resId;
        }

        public void setTip(String tip) {
            this.tip = tip;
        }
    }
}
