/*
 * Shows the merchant's payment devices in a pull-to-refresh list and lets the user start binding
 * another one. onCreate injects the views, then initView attaches the adapter to mlist and calls
 * getDeviceList. getDeviceList sends the request on a worker thread. On the UI thread it then
 * replaces the contents of mlist with one DeviceBean per serial number from the response's "data"
 * array and ends the refresh. The add button opens DeviceSelectActivity for a result, and a
 * RESULT_OK return leads to DeviceUtils.bindDevice.
 */
package com.zalraria.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.zalraria.common.Constants;
import com.zalraria.model.DeviceBean;
import com.zalraria.model.UserInfo;
import com.zalraria.oem.yiqufu.R;
import com.zalraria.ui.adapter.DeviceListAdapter;
import com.zalraria.ui.base.BaseActivity;
import com.zalraria.ui.view.PullToRefreshLayout;
import com.zalraria.ui.view.pullview.PullableListView;
import com.zalraria.utils.DeviceUtils;
import com.zalraria.utils.DialogUtils;
import com.zalraria.utils.HttpUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class DeviceListActivity extends BaseActivity {
	
	@ViewInject(R.id.refresh_layout)
	PullToRefreshLayout pullToRefreshLayout;
	@ViewInject(R.id.listview)
	PullableListView listView;
	DeviceListAdapter adapter;
	/**
	 * Backing list shared with the adapter. It is changed only inside the UI-thread callback of
	 * getDeviceList, each time followed by notifyDataSetChanged.
	 */
	private ArrayList<DeviceBean> mlist = new ArrayList<DeviceBean>();
	
	boolean canDoMore = false;
	
	/**
	 * The disconnect runs right after the chooser is launched, not after it returns, so any
	 * connected controller is dropped while the user is choosing.
	 */
	public void bindPos() {
		startActivityForResult(DeviceSelectActivity.class, DEVICE_SELECT_REQUEST_CODE);
		if(App.getInstance().getController() != null && App.getInstance().getController().isConnected()) {
			App.getInstance().getController().disConnect(true);
		}
	}
	
	/**
	 * 错误提示框
	 */
	public  void error(final String title,final String content){
		// Posts to the UI thread, so the worker thread in getDeviceList can call it directly when
		// the request fails.
		this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				DialogUtils.alertDialog(title, content, R.drawable.icon_error, DeviceListActivity.this,  null);
			}
		});
	}
	
	/**
	 * Each call reloads the whole list; nothing is appended, so refresh and load-more give the
	 * same result.
	 */
	public void getDeviceList(){
		try {
			//获取当前用户
			final UserInfo userInfo = App.getInstance().getUserInfo();
			Thread thread = new Thread(new Runnable() {
				
				@Override
				public void run() {
					Map<String, String> map = new HashMap<String, String>();
					map.put("cmd", "getMerchantDevice");
					map.put("merchantNo", userInfo.getMerchantNo());
					
					// Blocking call on the worker thread; a null response counts as a network
					// failure and goes to the else branch.
					String response = HttpUtils.httpPost(Constants.EPAY_URL,map);
					if (response != null) {
						try {
							JSONObject object = new JSONObject(response);
							if(object != null) {
								// getJSONArray throws if "data" is missing or not an array, which
								// lands in the catch below and marks the refresh failed.
								final JSONArray root = object.getJSONArray("data");
								if (root != null) {
									DeviceListActivity.this.runOnUiThread(new Runnable() {

										@Override
										public void run() {
											try{
												List<DeviceBean> list = new ArrayList<DeviceBean>();
												for (int i = 0; i < root.length(); i++) {
													// Each array element becomes a bean holding only its
													// serial number; for example, a "data" of two
													// strings gives two list rows.
													String serialNo = root.getString(i);
													if (serialNo != null) {
														DeviceBean bean = new DeviceBean();
														bean.setSerialNo(serialNo);
														list.add(bean);
													}
												}
												// The adapter is told about the emptied list before
												// the new items are added. An empty "data" array
												// still ends in SUCCEED with no rows.
												mlist.clear();
												adapter.notifyDataSetChanged();
												mlist.addAll(list);
												adapter.notifyDataSetChanged();
												// Clears only the temporary list; addAll has already
												// copied its references into mlist.
												list.clear();
												pullToRefreshLayout.refreshFinish(PullToRefreshLayout.SUCCEED);
											}catch (Exception e) {
												pullToRefreshLayout.refreshFinish(PullToRefreshLayout.FAIL);
											}
										}
									});
								}
							}
						} catch (Exception e) {
							DeviceListActivity.this.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									pullToRefreshLayout.refreshFinish(PullToRefreshLayout.FAIL);
								}
							});
							e.printStackTrace();
						}
					} else {
						DeviceListActivity.this.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								pullToRefreshLayout.refreshFinish(PullToRefreshLayout.FAIL);
							}
						});
						// A null response both fails the refresh and shows an error dialog.
						error("错误提示", "获取交易列表失败，请检测网络状态!");
					}
				}
			});
			thread.start();
		} catch (Exception e) {
			pullToRefreshLayout.refreshFinish(PullToRefreshLayout.FAIL);
		}

	}
	
	@OnClick(R.id.btn_back)
	public void onBackButtonClick(View view) {
		this.finish();
	}
	
	@OnClick(R.id.img_btn_add)
	public void onAddButtonClick(View view) {
		bindPos();
	}
	
	private final static int DEVICE_SELECT_REQUEST_CODE = 1;
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// DeviceSelectActivity sets RESULT_OK only after saving the chosen device type to
		// AppConfig.
		if(requestCode == DEVICE_SELECT_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
			DeviceUtils.bindDevice(this, null);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	protected void initView() {
		super.initView();
		// finish() does not return here, so the adapter setup and the first fetch below still run.
		if(!isLoginAndLoadConfig()){
			finish();
		}
		
		adapter=new DeviceListAdapter(this, mlist);
		listView.setAdapter(adapter);
		
		// Pull-up is disabled, so the list normally reloads through onRefresh and the initial call
		// below.
		listView.setCanPullUp(false);
		pullToRefreshLayout.setOnRefreshListener(new PullToRefreshLayout.OnRefreshListener()
		{
			@Override
			public void onLoadMore(PullToRefreshLayout pullToRefreshLayout) {
				getDeviceList();
			}

			@Override
			public void onRefresh(final PullToRefreshLayout pullToRefreshLayout) {
				getDeviceList();
			}
		});
		getDeviceList();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_device_list);
		// Must run after setContentView and before initView, because initView uses the injected
		// listView and pullToRefreshLayout.
		ViewUtils.inject(this);
		initView();
	}
	

}
