/*
 * Shows the merchant's wallet: an online balance, integral and bonus fetched with the "getWallet"
 * command from Constants.EPAY_URL, and an offline balance fetched with "queryMerchantAmount" from
 * Constants.T0_URL. onCreate injects the views and then calls initView, which checks login, hides
 * the integral and bonus rows outside the master app, rewrites the tip text, wires the pull
 * listener and starts the first getWalletInfo. A pull-down, a pull-up or a return from a withdraw
 * screen reruns getWalletInfo, which shows a progress dialog and posts every view change back to
 * the UI thread. Click handlers open the withdraw, detail and dialer screens.
 */
package com.zalraria.ui;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.text.util.Linkify;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.zalraria.common.AppConfig;
import com.zalraria.common.Constants;
import com.zalraria.oem.yiqufu.R;
import com.zalraria.ui.base.BaseActivity;
import com.zalraria.ui.view.PullToRefreshLayout;
import com.zalraria.ui.view.pullview.PullableScrollView;
import com.zalraria.utils.HttpUtils;
import com.zalraria.utils.NumericUtils;
import com.zalraria.utils.PayUtils;
import com.zalraria.utils.UserUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 我的钱包
 */
public class WalletActivity extends BaseActivity {

	@ViewInject(R.id.refresh_layout)
	PullToRefreshLayout pullToRefreshLayout;

	@ViewInject(R.id.pullable_scrollview)
	PullableScrollView pullableScrollView;

	@ViewInject(R.id.loadmore_view)
	RelativeLayout layoutLoadmoreView;

	@ViewInject(R.id.text_bonus)
	TextView textBonus;

	@ViewInject(R.id.text_online_balance)
	TextView textOnlineBalance;

	@ViewInject(R.id.text_integral)
	TextView textIntegral;

	@ViewInject(R.id.text_offline_balance)
	TextView textOfflineBalance;

	@ViewInject(R.id.text_wallet_tip)
	TextView textWalletTip;

	@ViewInject(R.id.layout_group1)
	LinearLayout layoutGroup1;

	@ViewInject(R.id.layout_bonus)
	RelativeLayout layoutBonus;

	@ViewInject(R.id.layout_integral)
	RelativeLayout layoutIntegral;

	@ViewInject(R.id.layout_online_withdraw)
	RelativeLayout layoutOnlineWithdraw;

	@ViewInject(R.id.layout_pos_withdraw)
	RelativeLayout layoutPosWithdraw;

	@OnClick({ R.id.layout_online_withdraw })
	private void onOnlineWithdrawButtonClick(View view) {
		// The withdraw screen opens only when UserUtils reports the online-withdraw control bit as
		// set; otherwise a long toast says the service is unavailable during a system upgrade.
		// withdrawType 0 picks the online wallet, and the request code lets onActivityResult
		// reload the balances once the withdraw screen closes.
		if(UserUtils.checkControlFlag(AppConfig.ControlBitmap.ONLINE_WITHDRAW)){
			Intent intent = new Intent(WalletActivity.this, WithdrawActivity.class);
			intent.putExtra("withdrawType", 0);
			startActivityForResult(intent, WITHDRAW_REQUEST_CODE);
		}else{
			Toast.makeText(this, "系统升级中，暂不提供该服务", Toast.LENGTH_LONG).show();
		}
	}

	@OnClick({ R.id.layout_pos_withdraw })
	private void onOfflineWithdrawButtonClick(View view) {
		// Same flow as the online handler, but gated by the offline-withdraw control bit and
		// sending withdrawType 1.
		if(UserUtils.checkControlFlag(AppConfig.ControlBitmap.OFFLINE_WITHDRAW)){
			Intent intent = new Intent(WalletActivity.this, WithdrawActivity.class);
			intent.putExtra("withdrawType", 1);
			startActivityForResult(intent, WITHDRAW_REQUEST_CODE);
		}else{
			Toast.makeText(this, "系统升级中，暂不提供该服务", Toast.LENGTH_LONG).show();
		}
	}

	@OnClick({ R.id.text_online_balance })
	private void onOnlineBalanceClick(View view) {
		// 线上钱包明细
		startActivity(WalletDetailActivity.class);
	}

	@OnClick({ R.id.layout_integral })
	private void onIntegralButtonClick(View view) {
		startActivity(IntegralDetailActivity.class);
	}

	@OnClick({ R.id.layout_bonus })
	private void onBonusButtonClick(View view) {
		startActivity(BonusDetailActivity.class);
	}
	@ViewInject(R.id.progress_online)
	ProgressBar progressOnline;
	@ViewInject(R.id.progress_pos)
	ProgressBar progressPos;
	/**
	 * Shared between getWalletInfo and its background callbacks; each new call dismisses the
	 * previous dialog before showing a fresh one, so repeated refreshes don't stack dialogs.
	 */
	ProgressDialog progressDialog;
	public void getWalletInfo() {
		// Any exception from dismissing or showing the dialog is ignored, so the balance queries
		// still start.
		try {
			if (progressDialog != null)
				progressDialog.dismiss();
			progressDialog = ProgressDialog.show(WalletActivity.this, "", "正在获取钱包信息...");
		} catch (Exception e) {
		}
		// Both balance queries run one after the other in this single background task. A failure
		// in the online query is swallowed, so the offline query still runs. When both succeed,
		// refreshFinish(SUCCEED) is called twice.
		putAsyncTask(new AsyncTask<String, String, Boolean>() {
			@Override
			protected Boolean doInBackground(String... params) {
				Map<String, String> postData = null;
				// 获取线上钱包余额
				postData = new HashMap<String, String>();
				postData.put("cmd", "getWallet");
				postData.put("merchantId", App.getInstance().getUserInfo().getMerchantNo());
				try {
					// The body is read as JSON with a boolean "success" and a "data" object; a
					// null or empty response skips every update in this block and falls through to
					// the cleanup below.
					String response = HttpUtils.httpPost(Constants.EPAY_URL, postData);
					if (response != null && !response.equals("")) {
						JSONObject json = new JSONObject(response);
						if (json.getBoolean("success")) {
							json = json.getJSONObject("data");
							final String amtBalance;
							int balance = NumericUtils.parseInt(json.getString("balance"), 0);
							int onlineBalance = NumericUtils.parseInt(json.getString("onlineBalance"), 0);
							int integral = NumericUtils.parseInt(json.getString("integral"), 0);
							int bonus = NumericUtils.parseInt(json.getString("bonus"), 0);// 奖励余额，单位：个
							// onlineBalance and integral go through PayUtils.formatAmountFTY
							// before the yuan suffix, while bonus is shown as a plain count with
							// the e-coin suffix, matching the unit note on the bonus line.
							amtBalance = PayUtils.formatAmountFTY("" + onlineBalance) + "元";
							final String amtBonusAmount = bonus + "e币";
							final String amtIntegralAmount = PayUtils.formatAmountFTY("" + integral) + "元";
							// Views may only be touched on the UI thread, so each result from the
							// worker is handed back through runOnUiThread.
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									try {
										if(progressDialog != null)progressDialog.dismiss();
									} catch (Exception e) {
									}
									textOnlineBalance.setText(amtBalance);
									textOnlineBalance.setVisibility(View.VISIBLE);
									progressOnline.setVisibility(View.GONE);
									textIntegral.setText("" + amtIntegralAmount);
									textBonus.setText(amtBonusAmount);
									pullToRefreshLayout.refreshFinish(PullToRefreshLayout.SUCCEED);
								}
							});
						} else {
							// When "success" is false only the online spinner is hidden; the
							// refresh state is left for the offline query below to finish.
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
				// The online query is over, whatever its result: the dialog and its spinner go.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						try {
							if(progressDialog != null)progressDialog.dismiss();
						} catch (Exception e) {
						}
						progressOnline.setVisibility(View.GONE);
					}
				});
	
				// 获取线下钱包余额
				postData = new HashMap<String, String>();
				postData.put("cmd", "queryMerchantAmount");
				postData.put("merchantId", App.getInstance().getUserInfo().getMerchantNo());
				try {
					// The offline balance arrives as a decimal string in "message"; for example
					// "12.5" becomes "12.50元" through the %.2f format. A non-numeric message makes
					// Float.parseFloat throw, and the catch below turns that into a failed
					// refresh.
					String response = HttpUtils.httpPost(Constants.T0_URL, postData);
					if (response != null && !response.equals("")) {
						JSONObject json = new JSONObject(response);
						if (json.getBoolean("success")) {
							final String amtBalance = String.format("%.2f", Float.parseFloat(json.getString("message")))
									+ "元";
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									textOfflineBalance.setText(amtBalance);
									textOfflineBalance.setVisibility(View.VISIBLE);
									progressPos.setVisibility(View.GONE);
									pullToRefreshLayout.refreshFinish(PullToRefreshLayout.SUCCEED);
								}
							});
						} else {
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									progressPos.setVisibility(View.GONE);
									// In this class SUCCEED marks success and FAIL marks failure for
									// refreshFinish and loadmoreFinish.
									pullToRefreshLayout.refreshFinish(PullToRefreshLayout.FAIL);
								}
							});
						}
					} else {
						// A null or empty body is handled like "success" false or an exception:
						// the offline spinner hides and the pull-down reports FAIL.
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
				return true;
			}
		});
	}

	@Override
	protected void initView() {
		super.initView();
		// Without a logged-in user and loaded config the activity closes before any view setup or
		// network call.
		if(!isLoginAndLoadConfig()){
			finish();
			return;
		}
		try {
			// 非主应用隐藏积分与奖励相关界面
			if(!AppConfig.getInstance().isMasterApp()){
				layoutIntegral.setVisibility(View.GONE);
				layoutBonus.setVisibility(View.GONE);
				viewBonusLine.setVisibility(View.GONE);
				layoutGroup1.setVisibility(View.GONE);
			}
			//tips
			Spanned sp = Html.fromHtml(textWalletTip.getText().toString().replace("[tel]", "<a href=\"#\">" + AppConfig.getInstance().getAdjustTel() + "</a>"));
			textWalletTip.setText(sp);
			textWalletTip.setAutoLinkMask(Linkify.ALL);
			// The load-more footer is made invisible; a pull-up still reaches onLoadMore, which
			// just reloads the same balances.
			layoutLoadmoreView.setVisibility(View.INVISIBLE);
			pullToRefreshLayout.setOnRefreshListener(new PullToRefreshLayout.OnRefreshListener() {
				@Override
				public void onLoadMore(PullToRefreshLayout pullToRefreshLayout) {
					getWalletInfo();
				}
	
				@Override
				public void onRefresh(PullToRefreshLayout pullToRefreshLayout) {
					getWalletInfo();
				}
			});
			// First load of both balances, run once the listener is in place so its refreshFinish
			// calls have a layout to finish.
			getWalletInfo();
		} catch (Exception e) {
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Returning from the withdraw screen reloads the balances whatever resultCode is.
		switch (requestCode) {
		case WITHDRAW_REQUEST_CODE:
			getWalletInfo();
			break;
		default:
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_wallet);
		// Injection must come before initView, which reads the injected fields; in the other order
		// they would still be null.
		ViewUtils.inject(this);
		initView();
	}

	@OnClick({ R.id.text_wallet_tip })
	public void onWalletTipClick(View view) {
		// Dashes are stripped, so a number like "12-34" becomes "tel:1234"; ACTION_VIEW with a tel
		// URI opens the dialer with the number filled in rather than placing the call.
		String phoneNumber = AppConfig.getInstance().getAdjustTel().replace("-", "");
		Intent intentCall = new Intent(Intent.ACTION_VIEW, Uri.parse("tel:" + phoneNumber));
		startActivity(intentCall);
	}

	@ViewInject(R.id.view_bonus_line)
	View viewBonusLine;
	/**
	 * Request code shared by both withdraw launches and matched in onActivityResult.
	 */
	public static final int WITHDRAW_REQUEST_CODE = 1001;

	@OnClick({ R.id.btn_back })
	public void onBackButtonClick(View view) {
		finish();
	}

}
