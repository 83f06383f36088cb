/*
 * Lists the merchant's transactions in pages of 20, with pull-down refresh, pull-up load-more and
 * a type and time filter popup. getTransList posts the merchant number, the filter values and the
 * start/limit offset to the payment endpoint on a background thread. Back on the UI thread it
 * replaces or extends mlist, recomputes the count and amount totals over all loaded rows, and
 * enables pull-up while more rows remain. finishRefresh closes the pull gesture and rolls back the
 * offset after a failed load-more. Views are injected in onCreate before initView uses them, and a
 * tapped row reaches TransInfoActivity through the App instance.
 */
package com.zalraria.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.zalraria.common.Constants;
import com.zalraria.model.TransDetail;
import com.zalraria.model.UserInfo;
import com.zalraria.oem.yiqufu.R;
import com.zalraria.ui.adapter.TransDetailAdapter;
import com.zalraria.ui.base.BaseActivity;
import com.zalraria.ui.popup.TransFilterPopupWindow;
import com.zalraria.ui.view.PullToRefreshLayout;
import com.zalraria.ui.view.pullview.PullableListView;
import com.zalraria.utils.DialogUtils;
import com.zalraria.utils.HttpUtils;
import com.zalraria.utils.json.JsonUtil;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class TransDetailActivity extends BaseActivity {

	@ViewInject(R.id.listview)
	PullableListView listView;

	@ViewInject(R.id.layout_load_info)
	RelativeLayout layoutLoadingInfo;

	@ViewInject(R.id.progress_loading)
	ImageView imageProgressLoading;

	@ViewInject(R.id.text_trans_number_count)
	TextView textNumberCount;

	@ViewInject(R.id.refresh_layout)
	PullToRefreshLayout pullToRefreshLayout;

	@ViewInject(R.id.text_trans_amount_count)
	TextView textAmountCount;
	
	@ViewInject(R.id.layout_no_data)
	RelativeLayout layoutNoData;

	/**
	 * Backing list shared with the adapter: cleared on refresh, appended on load-more, and summed
	 * for the totals.
	 */
	private ArrayList<TransDetail> mlist = new ArrayList<TransDetail>();
	private TransFilterPopupWindow popupWindow;

	TransDetailAdapter adapter;

	/**
	 * Offset of the current page, sent as start; getTransList moves it and finishRefresh rolls it
	 * back.
	 */
	int idx = 0;
	final int PAGE_SIZE = 20;

	/**
	 * Records whether pull-up is still allowed, set from the server's start, limit and
	 * totalProperty.
	 */
	boolean canDoMore = true;

	/**
	 * Applying a filter stores both values and reloads from the first page.
	 */
	TransFilterPopupWindow.OnFilterListener onFilterListener = new TransFilterPopupWindow.OnFilterListener() {

		@Override
		public void onFilter(String transType, String timeType) {

			popupWindow.dismiss();

			TransDetailActivity.this.transType = transType;
			TransDetailActivity.this.timeType = timeType;

			getTransList("0");
		}
	};

	/**
	 * Initial filter values, sent as transType and timeType; the popup is set to the current
	 * values each time it opens.
	 */
	String transType = "0";
	String timeType = "3";

	private void initPopupWindow() {

		popupWindow = new TransFilterPopupWindow(this);
		popupWindow.setOnFilterListener(onFilterListener);

	}

	public void error(final String title, final String content) {

		this.runOnUiThread(new Runnable() {

			@Override
			public void run() {

				DialogUtils.alertDialog(title, content, R.drawable.icon_error,
						TransDetailActivity.this, null);

			}
		});
	}

	/**
	 * Flag "0" ends a pull-down refresh and any other flag ends a load-more. Callers pass 0 after
	 * a successful load and 1 after a failure; a failure also hides the loading overlay and takes a
	 * load-more's page back off the offset, so the next pull-up asks for it again.
	 */
	public void finishRefresh(final String flag, final int status) {
		this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (status == PullToRefreshLayout.FAIL) {
					layoutLoadingInfo.setVisibility(View.GONE);
					// For example, a pull-up moved idx from 20 to 40 and failed, so idx goes back
					// to 20 and the same page is asked for again.
					if (flag.equals("1")) idx -= PAGE_SIZE;
				}
				if (flag.equals("0"))
					pullToRefreshLayout.refreshFinish(status);
				else
					pullToRefreshLayout.loadmoreFinish(status);
			}
		});
	}

	/**
	 * Flag "0" reloads from offset 0 and flag "1" fetches the next page. The overlay is shown and
	 * the no-data view hidden before the request, and an exception before the thread starts ends
	 * the gesture as failed.
	 */
	public void getTransList(final String flag) {
		try{
			final UserInfo userInfo = App.getInstance().getUserInfo();

			layoutLoadingInfo.setVisibility(View.VISIBLE);
			layoutNoData.setVisibility(View.GONE);
			
			new Thread(new Runnable() {
				public void run() {
					// The offset changes on the worker thread just before the request is built, so
					// start always matches the flag.
					if (flag.equals("0")) {
						idx = 0;
					} else if (flag.equals("1")) {
						idx = idx + PAGE_SIZE;
					}

					Map<String, String> dataMap = new HashMap<String, String>();
					dataMap.put("cmd", "getTransDetail");
					dataMap.put("merchantNo", userInfo.getMerchantNo());
					// Null or empty filter values are left out of the request instead of being
					// sent blank.
					if (transType != null && !transType.isEmpty())
						dataMap.put("transType", transType);
					
					if (timeType != null && !timeType.isEmpty())
						dataMap.put("timeType", timeType);
					
					dataMap.put("tel", userInfo.getTel());
					dataMap.put("start", "" + idx);
					dataMap.put("limit", "" + PAGE_SIZE);

					String resp = HttpUtils.httpPost(Constants.EPAY_URL, dataMap);
					
					if(resp != null){
						try {
							JSONObject json = new JSONObject(resp);
							if (json != null) {
								
	
								// The response must hold data with start, limit, totalProperty and
								// a root array. A missing key throws, and the catch below ends the
								// gesture as failed.
								JSONObject dataOjb = json.getJSONObject("data");
								final int start = dataOjb.getInt("start");
								final int limit = dataOjb.getInt("limit");
								final int totalProperty = dataOjb.getInt("totalProperty");
	
								if (json != null) {
									JSONArray array = dataOjb.getJSONArray("root");
									if (array != null) {
										final int len = array.length();
										final JSONArray root = array;
	
										TransDetailActivity.this.runOnUiThread(new Runnable() {
											@Override
											public void run() {
	
												try{
													
													layoutLoadingInfo.setVisibility(View.GONE);
													
													List<TransDetail> list = new ArrayList<TransDetail>();
													for (int i = 0; i < len; i++) {
														JSONObject itemJson = root.getJSONObject(i);
														// Rows that JsonUtil returns as null are skipped.
														TransDetail info = JsonUtil.fromJson(itemJson, TransDetail.class);
	
														if (info != null) {
															list.add(info);
														}
													}
													
													// An empty page shows the no-data view, which the
													// next request hides again.
													if(len == 0)
														layoutNoData.setVisibility(View.VISIBLE);
													
													// A refresh drops the old rows before this page is
													// appended, while a load-more keeps them.
													if (flag.equals("0")) {
														mlist.clear();
														adapter.notifyDataSetChanged();
													}
	
													mlist.addAll(list);
													adapter.notifyDataSetChanged();
													list.clear();
	
												}catch(Exception e){
													// A row that fails to parse aborts the whole page
													// update, skipping the totals and ending the gesture
													// as failed.
													finishRefresh(flag, PullToRefreshLayout.FAIL);
													return;
												}
	
												// Totals are queued as a separate UI task, which
												// runs after this one has appended the page.
												TransDetailActivity.this.runOnUiThread(new Runnable() {
													@Override
													public void run() {
	
														float transAmountCount = 0;
														int transNumberCount = 0;
														// Totals cover every loaded row, not just this page.
														// txAmt is divided by 100, so "1250" adds 12.50; an
														// amount that fails to parse still counts toward the
														// number of transactions but adds nothing.
														for (TransDetail ti : mlist) {
															transNumberCount++;
															try {
																String txAmt = ti.getTxAmt();
																float fV = Float.parseFloat(txAmt);
																transAmountCount += fV / 100;
															} catch (Exception e) {
															}
														}
														
														textNumberCount.setText("交易笔数:" + transNumberCount + "笔");
														DecimalFormat format = new DecimalFormat("0.00");
														textAmountCount.setText(String.format("交易金额:%s元", format.format(transAmountCount)));
														
														// More pages exist while start + limit is below the
														// total. Start 20, limit 20 and total 45 give 40 <
														// 45, so pull-up stays on; a total of 40 turns it
														// off.
														if (start + limit < totalProperty) {
															canDoMore = true;
															listView.setCanPullUp(true);
														} else {
															canDoMore = false;
															listView.setCanPullUp(false);
														}
	
														finishRefresh(flag, PullToRefreshLayout.SUCCEED);
														return;
													}
												});
	
											}
										});
	
										// Returning here skips the failed finish below, because
										// the queued UI tasks end the gesture themselves.
										return;
									}
								}
							}
	
						} catch (Exception e) {
							e.printStackTrace();
						}
						// Reached when parsing threw or no root array came back, so the gesture
						// ends as failed without a dialog.
						finishRefresh(flag, PullToRefreshLayout.FAIL);
					}else{
						// A null response is treated as a network failure: an error dialog plus a
						// failed finish.
						error("错误提示", "获取交易列表失败，请检测网络状态!");
						finishRefresh(flag, PullToRefreshLayout.FAIL);
					}
					
				}
			}).start();
			
		}catch(Exception e){
			finishRefresh(flag, PullToRefreshLayout.FAIL);
			return;
		}
	}

	@Override
	protected void initView() {
		super.initView();

		// Without a logged-in user and loaded config, the screen closes before any list wiring.
		if (!isLoginAndLoadConfig()) {
			finish();
			return;
		}

		// 自定义适配器
		adapter = new TransDetailAdapter(this, mlist);

		listView.setAdapter(adapter);
		listView.setOnItemClickListener(itemClickListener);
		pullToRefreshLayout.setOnRefreshListener(new PullToRefreshLayout.OnRefreshListener() {
					@Override
					public void onRefresh(PullToRefreshLayout pullToRefreshLayout) {
						getTransList("0");
					}

					@Override
					public void onLoadMore(PullToRefreshLayout pullToRefreshLayout) {
						getTransList("1");
					}
				});

		getTransList("0");
		// The loading spinner is given a linearly interpolated rotation taken from the animation
		// resource.
		Animation rotateAnim = AnimationUtils.loadAnimation(this,R.anim.rotate_loading);
		rotateAnim.setInterpolator(new LinearInterpolator());
		imageProgressLoading.setAnimation(rotateAnim);

	}

	AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

		// Intent开始一个新的界面
		public void onItemClick(AdapterView<?> l, View v, int position,
				long id) {
			try {

				// The overlay stays up while TransInfoActivity is open, and onActivityResult hides
				// it. Any exception here is swallowed.
				layoutLoadingInfo.setVisibility(View.VISIBLE);
				
				// The tapped row is handed over through the App instance, not through the intent.
				App.getInstance().setTransDetail(mlist.get(position));
				Intent intent = new Intent(TransDetailActivity.this,
						TransInfoActivity.class);

				TransDetailActivity.this.startActivityForResult(intent, 1);

			} catch (Exception e) {
			}
		}
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The overlay is hidden for any request or result code.
		layoutLoadingInfo.setVisibility(View.GONE);

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_trans_detail);
		
		// Injection must run before initView, which uses the injected views. initPopupWindow comes
		// last because only the filter listener and the title button use the popup.
		ViewUtils.inject(this);

		initView();

		initPopupWindow();
	}

	@OnClick(R.id.btn_back)
	public void onBackButtonClick(View view) {
		finish();
	}

	@OnClick(R.id.btn_right)
	public void onTitleRightButtonClick(View view) {
		// The popup opens anchored to the list and is then set to the current filter values.
		popupWindow.showViewTopCenter(this.findViewById(R.id.listview));

		popupWindow.setFilter(transType, timeType);
	}
}
