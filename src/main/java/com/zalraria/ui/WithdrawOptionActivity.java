/*
 * Lets the user choose between an online-payment withdrawal and a POS withdrawal, showing the
 * balance for each. A caller registers a listener through showWithdrawOption; the listener is kept
 * in a static field and is told the chosen option before the screen returns RESULT_OK. initView
 * checks login, hides the load-more footer, wires pull-to-refresh to getAmount and runs it once.
 * getAmount sends two queries in one background task, the online wallet first and the merchant
 * amount second, and touches views only through runOnUiThread. Only the second query ends the
 * pull-to-refresh gesture.
 */
package com.zalraria.ui;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.zalraria.common.Constants;
import com.zalraria.oem.yiqufu.R;
import com.zalraria.ui.base.BaseActivity;
import com.zalraria.ui.view.PullToRefreshLayout;
import com.zalraria.ui.view.pullview.PullableScrollView;
import com.zalraria.utils.HttpUtils;
import com.zalraria.utils.NumericUtils;
import com.zalraria.utils.PayUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class WithdrawOptionActivity extends BaseActivity {

	@ViewInject(R.id.loadmore_view)
	RelativeLayout layoutLoadmoreView;

	@ViewInject(R.id.refresh_layout)
	PullToRefreshLayout pullToRefreshLayout;

	@ViewInject(R.id.pullable_scrollview)
	PullableScrollView pullableScrollView;

	@ViewInject(R.id.layout_pos_withdraw)
	RelativeLayout layoutPosWithdraw;

	@ViewInject(R.id.text_balance)
	TextView textBalance;

	@ViewInject(R.id.progress_pos)
	ProgressBar progressPos;

	@ViewInject(R.id.layout_online_pay_withdraw)
	RelativeLayout layoutOnlinePayWithdraw;

	@ViewInject(R.id.text_online_balance)
	TextView textOnlineBalance;

	@ViewInject(R.id.progress_online)
	ProgressBar progressOnline;

	/**
	 * Static so that showWithdrawOption can set it before the activity exists; it holds the last
	 * listener passed in and is not cleared when the screen finishes.
	 */
	static OnWithdrawOptionChangeListener listener = null;

	/**
	 * Request code passed to startActivityForResult so the caller can match this screen's result.
	 */
	public static final int REQUEST_WITHDRAW_OPTION = 0x1101;

	/**
	 * Both requests run one after the other on the same background thread, so the POS balance is
	 * fetched only after the online query has finished or failed.
	 */
	private void getAmount() {
		putAsyncTask(new AsyncTask<String, String, Boolean>() {
			@Override
			protected Boolean doInBackground(String... params) {
				Map<String, String> postData = new HashMap<String, String>();
				postData.put("cmd", "getWallet");
				postData.put("merchantId", App.getInstance().getUserInfo()
						.getMerchantNo());
				try {
					String r = HttpUtils
							.httpPost(Constants.EPAY_URL, postData);
					// A null or empty reply skips the parsing; the online spinner is still hidden
					// further down.
					if (r != null && !r.equals("")) {
						final JSONObject json = new JSONObject(r);
						if (json.getBoolean("success")) {
							// onlineBalance is parsed as an int, formatted by
							// PayUtils.formatAmountFTY, read back as a float and given the 元
							// suffix; the float step drops trailing zeros, e.g. a formatted
							// "12.50" becomes "12.5元".
							final String amtBalance = Float.parseFloat(PayUtils.formatAmountFTY(NumericUtils.parseInt(json.getJSONObject("data").getString("onlineBalance")) + "")) + "元";
							runOnUiThread(new Runnable() {
								
								@Override
								public void run() {
									textOnlineBalance.setText(amtBalance);
									textOnlineBalance.setVisibility(View.VISIBLE);
									progressOnline.setVisibility(View.GONE);
								}
							});
						} else {
							runOnUiThread(new Runnable() {
								
								@Override
								public void run() {
									progressOnline.setVisibility(View.GONE);
								}
							});
						}
					}
				} catch (Exception e) {

				}
				// The online query is over, whatever its result: its spinner goes.
				runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						progressOnline.setVisibility(View.GONE);
					}
				});
				// A new map is built so the wallet query's keys do not go out with this request.
				postData = new HashMap<String, String>();
				postData.put("cmd", "queryMerchantAmount");
				postData.put("merchantId", App.getInstance().getUserInfo()
						.getMerchantNo());
				try {
					// The merchant balance comes back as a decimal string in the message field,
					// not under data.
					String r = HttpUtils.httpPost(Constants.T0_URL, postData);
					if (r != null && !r.equals("")) {
						final JSONObject json = new JSONObject(r);
						if (json.getBoolean("success")) {
							// For example, message "300" gives "300.0元". A non-numeric message
							// throws and lands in the catch below, which reports FAIL.
							final String amtBalance = Float.parseFloat(json.getString("message")) + "元";
							runOnUiThread(new Runnable() {
								
								@Override
								public void run() {
									textBalance.setText(amtBalance);
									textBalance.setVisibility(View.VISIBLE);
									progressPos.setVisibility(View.GONE);
									// This is the only SUCCEED. Every other exit of this query
									// (empty reply, success false, any exception) reports FAIL, so
									// the refresh header gets an end state on each path.
									pullToRefreshLayout.refreshFinish(PullToRefreshLayout.SUCCEED);
								}
							});
						} else {
							runOnUiThread(new Runnable() {
								
								@Override
								public void run() {
									progressPos.setVisibility(View.GONE);
									pullToRefreshLayout.refreshFinish(PullToRefreshLayout.FAIL);
								}
							});
						}
					} else {
						runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								progressPos.setVisibility(View.GONE);
								pullToRefreshLayout.refreshFinish(PullToRefreshLayout.FAIL);
							}
						});
					}
				} catch (Exception e) {
					runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							progressPos.setVisibility(View.GONE);
							pullToRefreshLayout.refreshFinish(PullToRefreshLayout.FAIL);
						}
					});
				}
				// The return value carries no outcome; results reach the screen only through the
				// posted runnables.
				return true;
			}
		});
	}

	public static void showWithdrawOption(BaseActivity context,
			OnWithdrawOptionChangeListener onchangeListener) {
		// The listener must be stored before the activity starts because the click handlers read
		// it from this static field.
		listener = onchangeListener;
		context.startActivityForResult(WithdrawOptionActivity.class,
				REQUEST_WITHDRAW_OPTION);
	}

	@Override
	protected void initView() {
		super.initView();

		// getAmount reads the merchant number from the logged-in user, so it must not be wired or
		// run when this check fails.
		if (!isLoginAndLoadConfig()) {
			finish();
			return;
		}
		// The load-more footer is hidden because onLoadMore does nothing on this screen.
		layoutLoadmoreView.setVisibility(View.INVISIBLE);
		pullToRefreshLayout.setOnRefreshListener(new PullToRefreshLayout.OnRefreshListener() {

			@Override
			public void onLoadMore(PullToRefreshLayout pullToRefreshLayout) {

			}

			@Override
			public void onRefresh(PullToRefreshLayout pullToRefreshLayout) {
				getAmount();
			}

		});
		getAmount();
	}

	@OnClick(R.id.imgBtn_back)
	public void onBackButtonClick(View view) {
		// Backing out reports RESULT_CANCELED without telling the listener about any option.
		setResult(RESULT_CANCELED);
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_withdraw_option);
		ViewUtils.inject(this);
		initView();
	}

	@OnClick(R.id.layout_online_pay_withdraw)
	public void onOnlinePayWithdrawClick(View view) {
		// With no listener registered, the screen still finishes with RESULT_OK.
		if (listener != null) {
			// 0: online pay withdraw
			listener.changeOption(0);
		}
		setResult(RESULT_OK);
		finish();
	}

	@OnClick(R.id.layout_pos_withdraw)
	public void onPosWithdrawClick(View view) {
		if (listener != null) {
			// 1: POS withdraw
			listener.changeOption(1);
		}
		setResult(RESULT_OK);
		finish();
	}

	/**
	 * Implemented by callers to receive the chosen option: 0 for online pay, 1 for POS.
	 */
	public interface OnWithdrawOptionChangeListener {
		public void changeOption(int option);
	}
}
