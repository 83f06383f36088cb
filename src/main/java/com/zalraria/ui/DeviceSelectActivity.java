/*
 * Lets the user pick a device type from a grid, saves it in AppConfig and returns RESULT_OK to the
 * caller. When the intent extra KEY_FINISH_CONNECT_DEVICE is true, tapping a grid item saves the
 * type, posts a reconnect message and closes at once, and the OK button is hidden. Otherwise a tap
 * only marks the choice, and OK saves it and closes. The grid opens with the configured type
 * marked. If a controller is connected on entry, it is disconnected and a progress dialog stays up
 * until a worker thread sees it drop.
 */
package com.zalraria.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.zalraria.common.AppConfig;
import com.zalraria.device.DeviceType;
import com.zalraria.device.Msg;
import com.zalraria.model.DeviceTypeBean;
import com.zalraria.oem.yiqufu.R;
import com.zalraria.ui.adapter.DeviceGridViewAdapter;
import com.zalraria.ui.base.BaseActivity;
import com.zalraria.ui.dialog.TradeProcessDialog;

import java.util.ArrayList;

public class DeviceSelectActivity extends BaseActivity {
	
	/**
	 * Read in initView; if the extra is absent, it defaults to false, which selects manual
	 * confirmation with the OK button.
	 */
	public final static String KEY_FINISH_CONNECT_DEVICE = "isConnectDeviceOnFinish";
	
	@ViewInject(R.id.grid_devices)
	private GridView gridDevices;
	
	@ViewInject(R.id.btn_ok)
	private Button btnOk;
	
	/** 是否选择设备完成后连接到设备 */
	private boolean isConnectDeviceOnFinish = false;
	
	/**
	 * Seeded from AppConfig in initView and replaced on each grid tap. It is persisted only by the
	 * OK button or by selectEvent.
	 */
	private DeviceType selectDevice = DeviceType.NONE;
	
	
	/**
	 * Shared by the OK and back buttons. Finishing without setResult, as the back paths do, leaves
	 * the caller with RESULT_CANCELED.
	 */
	private View.OnClickListener mlistener = new View.OnClickListener(){
		public void onClick(View v){
			switch(v.getId()){
			case R.id.btn_ok:
				AppConfig.getInstance().setDeviceType(selectDevice);
				AppConfig.saveConfig(DeviceSelectActivity.this);
				setResult(Activity.RESULT_OK);
				DeviceSelectActivity.this.finish();
				break;
			// Besides closing, the back button clears App's transaction-processing flag and
			// dismisses the trade dialog.
			case R.id.btn_back:
				App.getInstance().setTransProcessing(false);
				TradeProcessDialog.dismissDialog();
				DeviceSelectActivity.this.finish();
				break;
			default:
				DeviceSelectActivity.this.finish();
				break;
			}
		}
	};
	
	@ViewInject(R.id.btn_back)
	ImageButton btnBack;
	
	/**
	 * Does nothing in manual mode. Otherwise it sets the type in memory before posting
	 * RECONNECT_DEVICE, then saves the config and returns RESULT_OK.
	 */
	private void selectEvent() {
		if(isConnectDeviceOnFinish){
			AppConfig.getInstance().setDeviceType(selectDevice);
			
			App.getInstance().getAppHandler().sendEmptyMessage(Msg.RECONNECT_DEVICE);
			AppConfig.saveConfig(this);
			setResult(Activity.RESULT_OK);
			finish();
		}
	}
	
	public boolean onKeyDown(int keyCode, KeyEvent event){
		boolean handled;
		// Unlike the on-screen back button, the hardware back key does not clear the
		// transaction-processing flag and does not call super.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_DOWN)){
			TradeProcessDialog.dismissDialog();
			finish();
			handled = true;
		} else {
			handled = super.onKeyDown(keyCode, event);
		}
		return handled;
	}
	
	
	@Override
	protected boolean canSetCurrentActivity() {
		return false;
	}
	
	private ProgressDialog progressDialog;
	
	protected void initView() {
		super.initView();
		if(!isLoginAndLoadConfig()){
			finish();
		}
		// Read before the grid is wired, because the item listener and the OK button's visibility
		// both depend on it.
		isConnectDeviceOnFinish =  this.getIntent().getBooleanExtra(KEY_FINISH_CONNECT_DEVICE, false);
		ArrayList<DeviceTypeBean> mlist = new ArrayList<DeviceTypeBean>();
		DeviceGridViewAdapter adapter = new DeviceGridViewAdapter(DeviceSelectActivity.this , mlist);
		mlist.clear();
		selectDevice = AppConfig.getInstance().getDeviceType();
		// Flags the bean matching the configured type, so the grid first shows the current choice.
		for(DeviceTypeBean bean : AppConfig.getDeviceTypeList()){
			if(selectDevice == bean.getDeviceType()) {
				bean.setSelect(true);
			}
			mlist.add(bean);
		}
		gridDevices.setAdapter(adapter);
		gridDevices.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
				
				// Resets every flag before marking the tapped item, so the grid shows one
				// selection.
				for(DeviceTypeBean bean : mlist){
					bean.setSelect(false);
				}
				mlist.get(position).setSelect(true);
				adapter.notifyDataSetChanged();
				selectDevice = mlist.get(position).getDeviceType();
				
				selectEvent();
			}
		});
		btnOk.setOnClickListener(mlistener);
		
		btnBack.setOnClickListener(mlistener);
		if (!isConnectDeviceOnFinish) {
			btnOk.setVisibility(View.VISIBLE);
		}else{
			btnOk.setVisibility(View.GONE);
		}
		if (App.getInstance().getController() != null && App.getInstance().getController().isConnected()) {
			App.getInstance().getController().disConnect(true);
			try {
				// If showing the dialog throws, the error is ignored and progressDialog stays
				// null, so the dismiss step below skips it.
				progressDialog = ProgressDialog.show(DeviceSelectActivity.this, "", "正在断开设备，请稍等...");
			} catch (Exception e) {
			}
			// 等待设备断开后关闭进度框
			new Thread(new Runnable() {
				
				@Override
				public void run() {
					try {
						// Waits 3 s, then polls once a second. For example, a disconnect that
						// completes at 4.5 s is seen at the 5 s check. An interrupt ends the wait
						// early, and the dialog is dismissed either way.
						Thread.sleep(3000);
						while (App.getInstance().getController().isConnected()) {
							Thread.sleep(1000);
						}
					} catch (InterruptedException e) {
					}
					DeviceSelectActivity.this.runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							try {
								if(progressDialog != null){
									progressDialog.dismiss();
								}
							} catch (Exception e) {
							}
						}
					});
					
				}
			}).start();
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		this.setContentView(R.layout.activity_device_select);
		
		// Injection has to happen before initView, which dereferences gridDevices, btnOk and
		// btnBack.
		ViewUtils.inject(this);
		
		initView();
	}
	
}
