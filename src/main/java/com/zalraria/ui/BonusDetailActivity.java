/*
 * Shows a paged list of wallet bonus details from the server, with pull-down refresh and pull-up
 * load-more. initView wires the adapter and refresh listener and loads the first page.
 * getTransList moves the shared offset idx on a worker thread, posts the request, then on the UI
 * thread parses the "root" array into mlist, allows pull-up only while more rows remain and ends
 * the gesture through finishRefresh. Failures roll back a load-more's offset so the same page is
 * asked for again.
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
import com.zalraria.model.BonusDetail;
import com.zalraria.model.UserInfo;
import com.zalraria.oem.yiqufu.R;
import com.zalraria.ui.adapter.BonusDetailAdapter;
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

public class BonusDetailActivity extends BaseActivity{
	
	
	@ViewInject(R.id.listview) PullableListView listView;
	@ViewInject(R.id.refresh_layout) PullToRefreshLayout pullToRefreshLayout;
	/**
	 * Loading overlay, shown at the start of each request and hidden on a successful parse or
	 * through finishRefresh on failure.
	 */
	@ViewInject(R.id.layout_load_info) RelativeLayout layoutLoadingInfo;
	@ViewInject(R.id.progress_loading) ImageView imageProgressLoading;
	@ViewInject(R.id.layout_no_data) RelativeLayout layoutNoData;
	
	BonusDetailAdapter adapter;
	/**
	 * Backing list handed to the adapter; it is changed only inside UI-thread runnables.
	 */
	private ArrayList<BonusDetail> mlist = new ArrayList<BonusDetail>();

	@OnClick(R.id.btn_back)
	public void onBackButtonClick(View view){
		finish();
	}
	
	/**
	 * 错误提示框
	 * @param title 提示标题
	 * @param content 提示内容
	 */
	public void error(final String title, final String content) {
		// Posts to the UI thread so worker threads can call it directly.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				DialogUtils.alertDialog(title, content, R.drawable.icon_error,
						BonusDetailActivity.this, null);
			}
		});
	}
	
	/**
	 * flag "0" ends a refresh, anything else ends a load-more; status 0 is success and 1 is
	 * failure. A failure also hides the loading overlay and takes a load-more's page back off the
	 * offset, so the next pull-up asks for it again.
	 */
	public void finishRefresh(final String flag, final int status){
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				if ( status == PullToRefreshLayout.FAIL ) {
					layoutLoadingInfo.setVisibility(View.GONE);
					if ( flag.equals("1") ) idx -= PAGE_SIZE;
				}
				if ( flag.equals("0") ) {	
					pullToRefreshLayout.refreshFinish(status);
				} else {
					pullToRefreshLayout.loadmoreFinish(status);				
				}					
			}
		});
	}

	/**
	 * Offset of the first row requested. Example: first load 0, load-more 20, load-more 40; if the
	 * load at 40 fails, finishRefresh sets it back to 20.
	 */
	int idx = 0;
	final int PAGE_SIZE = 20;
	boolean canDoMore = true;	
	public void getTransList(final String flag){
		try{
			final UserInfo userInfo = App.getInstance().getUserInfo();
						
			// 正在加载。。。
			layoutLoadingInfo.setVisibility(View.VISIBLE);
			layoutNoData.setVisibility(View.GONE);
			
			new Thread(new Runnable() {
				public void run() {
					
					// The offset changes before the request is sent, so a failed load-more must
					// undo it in finishRefresh.
					if ( flag.equals("0")){
						idx = 0;	// reset from begin
					} else if ( flag.equals("1")){
						idx += PAGE_SIZE;
					}
					
					
					String msgurl = Constants.EPAY_URL;
					Map<String, String> form = new HashMap<String, String>();
					form.put("cmd", "getWalletBonusDetailList");
					form.put("merchantId", userInfo.getMerchantNo());
					form.put("tel", userInfo.getTel());
					form.put("start", "" + idx);
					form.put("limit", "" + PAGE_SIZE);
					
					
					// A null result means no reply, shown as a network error and ending the
					// gesture as failed.
					final String result = HttpUtils.httpPost(msgurl, form);
					if (result != null) {
						try {
							JSONObject jsonObject = new JSONObject(result);
							// 解析通信信息

							if (jsonObject != null
									&& jsonObject.getJSONObject("data") != null) {
								JSONObject dataObj = jsonObject.getJSONObject("data");
								// The server echoes start and limit and gives totalProperty, which
								// decide below whether pull-up stays enabled.
								final int start = dataObj.getInt("start");
								final int limit = dataObj.getInt("limit");
								final int total = dataObj.getInt("totalProperty");

								if (jsonObject != null
										&& dataObj.getJSONArray("root") != null) {
									final JSONArray root = dataObj.getJSONArray("root");
									if (root != null) {
										
										
										BonusDetailActivity.this.runOnUiThread(new Runnable(){
											public void run() {
												try{
													layoutLoadingInfo.setVisibility(View.GONE);
													
													// Entries that JsonUtil cannot map come back null
													// and are skipped.
													List<BonusDetail> mtlist = new ArrayList<BonusDetail>();
													for (int i = 0; i < root.length(); i++) {
														BonusDetail bd = JsonUtil.fromJson(root.getJSONObject(i), BonusDetail.class);
														if ( bd != null )
															mtlist.add(bd);
													}

													// An empty page shows the no-data layout, also on a
													// load-more, where earlier rows stay in the list.
													if ( root.length() == 0){
														layoutNoData.setVisibility(View.VISIBLE);
													}

													// A refresh clears the old rows first so the list
													// holds only the first page.
													if (flag.equals("0")){
														mlist.clear();
														adapter.notifyDataSetChanged();
													}							
													mlist.addAll(mtlist);
													adapter.notifyDataSetChanged();				
													mtlist.clear();

													BonusDetailActivity.this.runOnUiThread(new Runnable(){
														public void run() {
															// Example: start 20, limit 20, total 45 gives 40 <
															// 45, so pull-up stays on; with total 40 it is
															// turned off.
															if ( start + limit < total ){
																canDoMore = true;
																listView.setCanPullUp(true);
															}else{
																canDoMore = false;
																listView.setCanPullUp(false);
															}
															finishRefresh(flag,PullToRefreshLayout.SUCCEED);		
														}
													});	
												}catch(Exception e){
													
													// A failure while filling the list ends the gesture
													// as failed; finishRefresh posts its own runnable.
													finishRefresh(flag,PullToRefreshLayout.FAIL);
												}
											}
										});
										
									}
								}									
							}

						} catch (Exception e) {
							e.printStackTrace();
							finishRefresh(flag,PullToRefreshLayout.FAIL);

						}
					} else {
						error("错误提示", "获取交易列表失败，请检测网络状态!");
						finishRefresh(flag,PullToRefreshLayout.FAIL);
					}
				}
			}).start();
		}catch(Exception e){
			// Errors before the worker starts, such as in showing the overlays, also end the
			// gesture as failed.
			finishRefresh(flag,PullToRefreshLayout.FAIL);
		}
	}	
	
	
	@Override
	protected void initView() {
		super.initView();
		if ( !this.isLoginAndLoadConfig()) {
			finish();
			return;
		}
		
		// The adapter holds mlist itself, so notifyDataSetChanged is enough to show changes to it.
		adapter = new BonusDetailAdapter(this,mlist);
		listView.setAdapter(adapter);
		
		listView.setOnItemClickListener(itemClickListener);
		pullToRefreshLayout.setOnRefreshListener(new PullToRefreshLayout.OnRefreshListener(){
			@Override
			public void onLoadMore(PullToRefreshLayout pullToRefreshLayout) {
				getTransList("1");				
			}
			@Override
			public void onRefresh(PullToRefreshLayout pullToRefreshLayout) {
				getTransList("0");
			}
		});
		
		// Loads the first page at start, the same way as a pull-down refresh.
		getTransList("0");
		
		Animation animation = AnimationUtils.loadAnimation(this,R.anim.rotate_loading);
		LinearInterpolator lin=new LinearInterpolator();
		// A linear interpolator keeps the loading icon turning at an even speed.
		animation.setInterpolator(lin);
		imageProgressLoading.setAnimation(animation);
	}
	
	AdapterView.OnItemClickListener itemClickListener=new AdapterView.OnItemClickListener(){

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
		}	
	};
	
	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bonus_detail);
		// Injection must come before initView, which uses the injected views.
		ViewUtils.inject(this);
		initView();
	}
	
}
