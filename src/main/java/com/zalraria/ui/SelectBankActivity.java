/*
 * Shows a list of bank branches fetched from the server and returns the tapped one to the caller.
 * initView reads the bank code, city code and keyword from the launching intent and starts
 * requestBranchList, which posts them on a background thread and parses the reply into BranchBean.
 * The parsed list is passed to MyRequestCallBack on the UI thread, which fills the adapter. A tap
 * on a row finishes with RESULT_OK and the branch; the back button finishes with RESULT_CANCELED.
 */
package com.zalraria.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.zalraria.common.Constants;
import com.zalraria.model.BranchBean;
import com.zalraria.oem.yiqufu.R;
import com.zalraria.ui.adapter.BankListAdapter;
import com.zalraria.ui.base.BaseActivity;
import com.zalraria.utils.HttpUtils;
import com.zalraria.utils.json.JsonUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class SelectBankActivity extends BaseActivity {

	private ListView mListView;
	private BankListAdapter mAdapter;
	/**
	 * Created in initView and handed to requestBranchList; it is the only path by which fetched
	 * branches reach mAdapter.
	 */
	private MyRequestCallBack mRequestCallBack;
	/**
	 * Missing extras read as 0, and 0 is what gets posted to the server in that case.
	 */
	private int mBankCode;
	private int mCityCode;
	private String keyword; 

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_select_bank);

		initView();
	}

	@Override
	protected void initView() {
		super.initView();

		if (!isLoginAndLoadConfig()) {
			finish();
		}

		mListView = (ListView) findViewById(R.id.lv_bank);
		mAdapter = new BankListAdapter(this);
		mListView.setAdapter(mAdapter);

		findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				setResult(Activity.RESULT_CANCELED);
				finish();
			}
		});

		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				// The branch goes back under the "bank_bean" extra; a null item leaves the screen
				// open with no result set.
				BranchBean.Branch bankBean = (BranchBean.Branch) mAdapter
						.getItem(position);
				if (bankBean != null) {
					Intent intent = new Intent();
					intent.putExtra("bank_bean", bankBean);
					setResult(Activity.RESULT_OK, intent);
					finish();
				}
			}

		});

		// The request starts last, after mAdapter exists, because the callback writes straight
		// into the adapter.
		mBankCode = getIntent().getIntExtra("bank_code", 0);
		mCityCode = getIntent().getIntExtra("city_code", 0);
		keyword = getIntent().getStringExtra("keyword");
		mRequestCallBack = new MyRequestCallBack();
		requestBranchList(keyword, mBankCode, mCityCode, mRequestCallBack);
	}

	private interface OnRequestCallBack {
		void onSucceed(List<BranchBean.Branch> list);
	}

	private class MyRequestCallBack implements OnRequestCallBack {

		/**
		 * While false, each result replaces the adapter data; once true, late results are dropped.
		 */
		boolean isCancel;

		@Override
		public void onSucceed(final List<BranchBean.Branch> list) {
			if (!isCancel)
				mAdapter.setData(list);
		}

	}

	/**
	 * The callback fires only when the reply is non-empty, "success" is true, "data" is present
	 * and parses to a BranchBean. Any other outcome, including a thrown exception, leaves the list
	 * as it was and the user sees no message.
	 */
	public void requestBranchList(final String keyword,final int bankCode, final int cityCode, final OnRequestCallBack callback) {
		new Thread(new Runnable() {

			@Override
			public void run() {
				Map<String, String> params = new HashMap<String, String>();
				params.put("cmd", "getBankList");
				// With no extra given, a bank code of 0 is sent as "0".
				params.put("bankCode", bankCode + "");
				params.put("bankAreaCode", String.valueOf(cityCode));
				// A missing keyword is sent as an empty branch name instead of being left out of
				// the map.
				params.put("branchName", keyword == null ? "" : keyword);
				String resultStr = HttpUtils
						.httpPost(Constants.EPAY_URL, params);
				if (resultStr != null && !resultStr.equals("")) {
					try {
						JSONObject json = new JSONObject(resultStr);
						boolean success = json.getBoolean("success");
						if (success) {
							JSONObject jsonObject = json
									.getJSONObject("data");
							if (jsonObject != null) {
								final BranchBean branchBean = JsonUtil.fromJson(
										jsonObject, BranchBean.class);
								if (branchBean != null) {
									// The callback is posted to whichever activity App reports as
									// current, so it runs on the UI thread where the adapter can
									// be changed.
									App.getInstance().getCurrentActivity()
											.runOnUiThread(new Runnable() {

												@Override
												public void run() {
													if (callback != null) {
														callback.onSucceed(branchBean
																.getRoot());
													}

												}
											});

								}
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

			}
		}).start();
	}

}
