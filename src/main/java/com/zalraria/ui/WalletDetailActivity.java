/*
 * Lists the online wallet's detail entries page by page, fetched with the "getWalletOlDetailList"
 * command from Constants.EPAY_URL. onCreate injects views and runs initView, which sets up the
 * adapter over mlist, the pull listener and the first page load, and then builds the filter popup.
 * getTransList takes a flag: "0" resets the offset and replaces the list, "1" moves the offset on
 * by PAGE_SIZE and appends. Each request runs on a new thread, and list changes plus the pull
 * completion through finishRefresh are posted to the UI thread. Picking a filter stores detailType
 * and timeType and reloads from the start.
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

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.zalraria.common.Constants;
import com.zalraria.model.UserInfo;
import com.zalraria.model.WalletDetail;
import com.zalraria.oem.yiqufu.R;
import com.zalraria.ui.adapter.WalletDetailAdapter;
import com.zalraria.ui.base.BaseActivity;
import com.zalraria.ui.popup.WalletFilterPopupWindow;
import com.zalraria.ui.view.PullToRefreshLayout;
import com.zalraria.ui.view.pullview.PullableListView;
import com.zalraria.utils.DialogUtils;
import com.zalraria.utils.HttpUtils;
import com.zalraria.utils.json.JsonUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class WalletDetailActivity extends BaseActivity {
	@ViewInject(R.id.refresh_layout)
	PullToRefreshLayout pullToRefreshLayout;
	@ViewInject(R.id.listview)
	PullableListView listView;
	@ViewInject(R.id.layout_load_info)
	RelativeLayout layoutLoadingInfo;
	@ViewInject(R.id.layout_no_data)
	RelativeLayout layoutNoData;
	@ViewInject(R.id.progress_loading)
	ImageView imageProgressLoading;
	/**
	 * Backing list shared with the adapter; it is cleared and extended only inside runOnUiThread
	 * blocks, where the adapter is notified right after.
	 */
	private ArrayList<WalletDetail> mlist = new ArrayList<WalletDetail>();
	WalletDetailAdapter adapter;
	/**
	 * Offset of the first requested row: reset to 0 on refresh or filter change and raised by
	 * PAGE_SIZE per load-more, so after two pull-ups the request sends start=40 and limit=20.
	 */
	int idx = 0;
	final int PAGE_SIZE = 20;
	boolean canDoMore = true;
	private WalletFilterPopupWindow popupWindow;
	private void initPopupWindow() {
		popupWindow = new WalletFilterPopupWindow(this);
		popupWindow.setOnFilterListener(onFilterListener);
	}
	
	/**
	 * Applying a filter reloads with flag "0", so the old rows are cleared rather than mixed with
	 * rows from the new filter.
	 */
	WalletFilterPopupWindow.OnFilterListener onFilterListener = new WalletFilterPopupWindow.OnFilterListener() {
		@Override
		public void onFilter(String type, String time) {
			popupWindow.dismiss();
			detailType = type;
			timeType = time;
			getTransList("0");
		}
	};
	/**
	 * Callable from any thread, since the dialog is posted to the UI thread.
	 */
	public void error(final String title, final String content) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				DialogUtils.alertDialog(title, content, R.drawable.icon_error, WalletDetailActivity.this, null);
			}
		});
	}

	/**
	 * Flag "0" ends a pull-down refresh; any other flag ends a load-more. A failure (result 1) also
	 * hides the loading overlay and takes a load-more's page back off the offset, so the next
	 * pull-up asks for it again.
	 */
	public void finishRefresh(final String flag, final int result) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (result == PullToRefreshLayout.FAIL) {
					layoutLoadingInfo.setVisibility(View.GONE);
					if (flag.equals("1")) idx -= PAGE_SIZE;
				}
				if (flag.equals("0"))
					pullToRefreshLayout.refreshFinish(result);
				else
					pullToRefreshLayout.loadmoreFinish(result);
			}
		});
	}

	/**
	 * These defaults go out with the first load and are handed back to the popup through
	 * setFilter, so it opens showing the current choice.
	 */
	String detailType = "0";// 过滤信息：收入或支出
	String timeType = "3";// 过滤信息：时间类型
	public void getTransList(final String flag) {
		try {
			final UserInfo userInfo = App.getInstance().getUserInfo();
			// The loading overlay shows and the no-data view hides before the request; the overlay
			// is hidden again on success, or by finishRefresh on failure.
			layoutLoadingInfo.setVisibility(View.VISIBLE);
			layoutNoData.setVisibility(View.GONE);

			Thread thread = new Thread(new Runnable() {
				@Override
				public void run() {
					// The offset changes on the worker thread before the request is built; any
					// flag other than "0" or "1" leaves idx as it is.
					if (flag.equals("0"))
						idx = 0;
					else if (flag.equals("1"))
						idx += PAGE_SIZE;

					Map<String, String> postData = new HashMap<String, String>();
					postData.put("cmd", "getWalletOlDetailList");
					postData.put("merchantId", userInfo.getMerchantNo());
					// A null or empty filter value is left out of the request.
					if (detailType != null && !detailType.isEmpty()) {
						postData.put("detailType", detailType);
					}
					if (timeType != null && !timeType.isEmpty()) {
						postData.put("timeType", timeType);
					}
					postData.put("tel", userInfo.getTel());
					postData.put("start", "" + idx);
					postData.put("limit", "" + PAGE_SIZE);

					// A null response shows a network error dialog and fails the pull; otherwise
					// the body must hold a "data" object with start, limit, totalProperty and a
					// root array, and a missing key throws into the catch that reports FAIL.
					String response = HttpUtils.httpPost(Constants.EPAY_URL, postData);
					if (response != null) {
						try {
							JSONObject jobj = new JSONObject(response);
							if (jobj != null) {
								JSONObject data = jobj.getJSONObject("data");
								final int start = data.getInt("start");
								final int limit = data.getInt("limit");
								final int totalProperty = data.getInt("totalProperty");
								if (jobj != null) {
									final JSONArray root = data.getJSONArray("root");
									if (root != null) {
										WalletDetailActivity.this.runOnUiThread(new Runnable() {
											@Override
											public void run() {
												try {
													layoutLoadingInfo.setVisibility(View.GONE);
													List<WalletDetail> newList = new ArrayList<WalletDetail>();
													// If JsonUtil returns null for an entry it is
													// skipped, so a page can add fewer rows than root
													// holds.
													for (int i = 0; i < root.length(); i++) {
														WalletDetail d = JsonUtil.fromJson(root.getJSONObject(i), WalletDetail.class);
														if (d != null) {
															newList.add(d);
														}
													}
													// An empty page shows the no-data view even on a
													// load-more, while the rows already listed stay.
													if (root.length() == 0) {
														layoutNoData.setVisibility(View.VISIBLE);
													}
													// On refresh the old rows are dropped before the new
													// page is added.
													if (flag.equals("0")) {
														mlist.clear();
														adapter.notifyDataSetChanged();
													}
													mlist.addAll(newList);
													adapter.notifyDataSetChanged();
													newList.clear();
													// 设置是否还能上拉加载
													WalletDetailActivity.this.runOnUiThread(new Runnable() {
														@Override
														public void run() {
															// More pages exist while the served range ends
															// before the total: start 20, limit 20 and total 45
															// give 40 < 45, so pull-up stays on; with a total of
															// 40 it turns off.
															if (start + limit < totalProperty) {
																canDoMore = true;
																listView.setCanPullUp(true);// 设置能上拉
															} else {
																canDoMore = false;
																listView.setCanPullUp(false);
															}
															finishRefresh(flag, PullToRefreshLayout.SUCCEED);
														}
													});
												} catch (Exception e) {
													// A failure while building rows on the UI thread
													// fails the pull; for a load-more this also winds
													// idx back by one page.
													finishRefresh(flag, PullToRefreshLayout.FAIL);
												}
											}
										});
									}
								}
							}
						} catch (Exception e) {
							e.printStackTrace();
							finishRefresh(flag, PullToRefreshLayout.FAIL);
						}
					} else {
						error("错误提示", "获取交易列表失败，请检测网络状态!");
						finishRefresh(flag, PullToRefreshLayout.FAIL);
					}
				}
			});
			thread.start();
		} catch (Exception e) {
			// Reached if reading the user info or setting the loading views throws before the
			// thread starts.
			finishRefresh(flag, PullToRefreshLayout.FAIL);
		}
	}
	AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		}
	};
	@Override
	protected void initView() {
		super.initView();
		if(!isLoginAndLoadConfig()){
			finish();
			return;
		}
		adapter = new WalletDetailAdapter(this, mlist);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(itemClickListener);
		pullToRefreshLayout.setOnRefreshListener(new PullToRefreshLayout.OnRefreshListener() {
			@Override
			public void onLoadMore(PullToRefreshLayout pullToRefreshLayout) {
				getTransList("1");
			}

			@Override
			public void onRefresh(PullToRefreshLayout pullToRefreshLayout) {
				getTransList("0");
			}
		});

		// 获取数据
		getTransList("0");
		// The linear interpolator keeps the spinner image rotating at constant speed.
		Animation rotateAnimation = AnimationUtils.loadAnimation(this, R.anim.rotate_loading);
		rotateAnimation.setInterpolator(new LinearInterpolator());
		imageProgressLoading.setAnimation(rotateAnimation);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_wallet_detail);
		ViewUtils.inject(this);
		// initView needs the injected views; the popup it doesn't use is built afterwards and is
		// first needed when the right title button is tapped.
		initView();
		initPopupWindow();
	}

	@OnClick({ R.id.btn_back })
	public void onBackButtonClick(View view) {
		finish();
	}
	@OnClick(R.id.btn_right)
	public void onTitleRightButtonClick(View view){
		// setFilter passes the current selection to the popup each time it opens.
		popupWindow.showViewTopCenter(findViewById(R.id.listview));
		popupWindow.setFilter(detailType, timeType);
	}
}
