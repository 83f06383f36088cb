/*
 * Shows the merchant's shop receiving addresses in a pull-to-refresh list and lets the user pick
 * one for an order. Pages are fetched from the shop server on a background thread, and the results
 * are applied on the UI thread. Pull-down, load-more, the first load in initView and returns from
 * the add-address screen all go through getAddressList. The idx field carries a load-more offset
 * into the next request and is reset as soon as it is read. The response's start decides whether a
 * page replaces or extends mlist, and start plus limit against totalProperty decides whether
 * pull-up stays enabled.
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
import com.zalraria.model.ShopReceivingAddress;
import com.zalraria.model.UserInfo;
import com.zalraria.oem.yiqufu.R;
import com.zalraria.ui.adapter.ShopAddressListAdapter;
import com.zalraria.ui.base.BaseActivity;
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

public class ShopAddressListActivity extends BaseActivity {

	@ViewInject(R.id.progress_loading)
	ImageView imageProgressLoading;
	@ViewInject(R.id.layout_load_info)
	RelativeLayout layoutLoadingInfo;
	@ViewInject(R.id.layout_no_data)
	RelativeLayout layoutNoData;
	@ViewInject(R.id.listview)
	PullableListView listView;
	@ViewInject(R.id.refresh_layout)
	PullToRefreshLayout pullToRefreshLayout;

	private ArrayList<ShopReceivingAddress> mlist = new ArrayList<ShopReceivingAddress>();
	ShopAddressListAdapter adapter;
	/**
	 * Mirrors whether pull-up is enabled; it is set after each successfully applied page.
	 */
	boolean canDoMore = false;
	/** Offset a load-more asks for; every other load starts again from the first page. */
	int idx = 0;
	/**
	 * Request code for the add-address screen, checked again in onActivityResult.
	 */
	public static final int Edit_ADDRESS_REQUEST_CODE = 1;
	public static ShopReceivingAddress selectAddress = null;

	/**
	 * No intent data is returned; the chosen address reaches ShopBuyerInfoActivity through its
	 * static receivingAddress field before this screen closes with RESULT_OK.
	 */
	AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
			// 选择该地址作为订单的收货地址
			ShopBuyerInfoActivity.receivingAddress = mlist.get(position);
			setResult(RESULT_OK);
			finish();
		}
	};


	/**
	 * Safe to call from the worker thread, because the dialog is posted to the UI thread.
	 */
	public void error(final String title, final String content)
	{
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				DialogUtils.alertDialog(title, content,
						R.drawable.icon_error, ShopAddressListActivity.this,null);
			}
		});
	}

	/**
	 * The offset is captured and idx is zeroed on the calling thread, before the worker starts.
	 * For example, a load-more with 20 rows shown requests start 20, and the next pull-down again
	 * requests start 0.
	 */
	public void  getAddressList() {
		try {
			final UserInfo userInfo = App.getInstance().getUserInfo();
			final int offset = idx;
			idx = 0;

			layoutLoadingInfo.setVisibility(View.VISIBLE);
			layoutNoData.setVisibility(View.GONE);

			new Thread(new Runnable() {
				@Override
				public void run() {
					Map<String, String> param = new HashMap<String, String>();
					param.put("cmd", "getAddressList");
					param.put("merchantId", userInfo.getMerchantNo());
					param.put("start", offset + "");


					// A null result counts as a network failure: the loading panel is hidden, the
					// refresh ends as FAIL and an error dialog is shown.
					String result = HttpUtils.httpPost(Constants.SHOP_URL, param);
					if (result != null) {
						try {
							JSONObject jsonObject = new JSONObject(result);
							if (jsonObject != null) {
								// A missing data object or a missing start, limit, totalProperty
								// or root key throws, and the catch below ends the refresh as
								// FAIL.
								JSONObject object = jsonObject.getJSONObject("data");
								final int start = object.getInt("start");
								final int limit = object.getInt("limit");
								final int totalProperty = object.getInt("totalProperty");
								final JSONArray root;
								if (object != null) {
									root = object.getJSONArray("root");
									if (root != null) {
										runOnUiThread(new Runnable() {
											@Override
											public void run() {
												try {
													layoutLoadingInfo.setVisibility(View.GONE);

													List<ShopReceivingAddress> newList = new ArrayList<ShopReceivingAddress>();
													for (int i = 0; i < root.length(); i++) {
														// Entries that JsonUtil cannot turn into an address
														// come back null and are dropped, so the list can be
														// shorter than root.
														ShopReceivingAddress item = JsonUtil.fromJson(root.getJSONObject(i), ShopReceivingAddress.class);
														if (item != null) {
															newList.add(item);
														}
													}

													if (root.length() == 0) {
														layoutNoData.setVisibility(View.VISIBLE);
													}

													// The adapter was built over mlist itself, so the
													// list is refilled in place rather than replaced.
													// A first page replaces the list; a later page,
													// asked for by a load-more, is appended to it.
													if (start == 0) {
														mlist.clear();
														adapter.notifyDataSetChanged();
													}
													mlist.addAll(newList);
													adapter.notifyDataSetChanged();
													newList.clear();

													runOnUiThread(new Runnable() {
														@Override
														public void run() {
															// more pages remain on the server
															if (start + limit < totalProperty) {
																canDoMore = true;
																listView.setCanPullUp(true);
															} else {
																canDoMore = false;
																listView.setCanPullUp(false);
															}
															pullToRefreshLayout.refreshFinish(PullToRefreshLayout.SUCCEED);
														}
													});
												} catch (Exception e) {
													pullToRefreshLayout.refreshFinish(PullToRefreshLayout.FAIL);
												}
											}
										});
									}
								}

							}
						} catch (Exception e) {
							e.printStackTrace();
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									layoutLoadingInfo.setVisibility(View.GONE);
									pullToRefreshLayout.refreshFinish(PullToRefreshLayout.FAIL);
								}
							});
						}
					} else {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								layoutLoadingInfo.setVisibility(View.GONE);
								pullToRefreshLayout.refreshFinish(PullToRefreshLayout.FAIL);
							}
						});
						error("错误提示", "获取交易列表失败，请检测网络状态!");
					}
				}
			}).start();
		}
		catch(Exception e){
			pullToRefreshLayout.refreshFinish(PullToRefreshLayout.FAIL);
		}
	}

	@Override
	protected void initView() {
		super.initView();
		if(!isLoginAndLoadConfig()){
			this.finish();
		}
		// Must be set before the first getAddressList call below, because the UI-thread callback
		// calls notifyDataSetChanged on it.
		adapter = new ShopAddressListAdapter(this,mlist);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(itemClickListener);
		pullToRefreshLayout.setOnRefreshListener(new PullToRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh(PullToRefreshLayout pullToRefreshLayout) {
				getAddressList();
			}

			@Override
			public void onLoadMore(PullToRefreshLayout pullToRefreshLayout) {
				// The loader only ends a pull-down, so the pull-up is ended here.
				pullToRefreshLayout.loadmoreFinish(PullToRefreshLayout.SUCCEED);
				// With 10 rows loaded, the request asks from 10. When the response echoes start
				// 10, the page is appended rather than replacing the list.
				idx = mlist.size();
				getAddressList();
			}
		});
		getAddressList();
		// Spins the loading icon at a constant speed while the loading panel is visible.
		Animation operatingAnim = AnimationUtils.loadAnimation(this, R.anim.rotate_loading);
		operatingAnim.setInterpolator(new LinearInterpolator());
		imageProgressLoading.setAnimation(operatingAnim);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Both branches reload from the first page. Any result other than OK from the add screen
		// also hides the loading panel first, and the reload then shows it again.
		if (requestCode == Edit_ADDRESS_REQUEST_CODE && resultCode  == this.RESULT_OK) {
			getAddressList();
		}else{
			layoutLoadingInfo.setVisibility(View.GONE);
			getAddressList();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_shop_address_list);
		// Fills the @ViewInject fields and binds the @OnClick methods from the layout just set. It
		// has to run before initView, which uses those views.
		ViewUtils.inject(this);
		initView();
	}
	@OnClick(R.id.layout_toolbar_action_back)
	public void onBackButtonClick(View view){
		this.finish();
	}
	@OnClick(R.id.layout_toolbar_action_other)
	public void onAddButtonClick(View view){
		// Opens the address form in non-edit mode. Its result returns through onActivityResult,
		// which reloads the list.
		Intent intent = new Intent(this, ShopAddAddressActivity.class);
		intent.putExtra("isEdit",false);
		startActivityForResult(intent,Edit_ADDRESS_REQUEST_CODE);
	}



}
