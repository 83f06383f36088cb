/*
 * Places a WeChat payment order, then shows it and lets the user check its status. weixinPay posts
 * the order on a background thread and, on success, stores the returned order id and payment link
 * in static fields. This activity shows that link together with the AMOUNT extra. Each query tap
 * posts the stored order id and shows the message that comes back. The static fields are the only
 * link between the two steps, and codeUrl stays null until an order has succeeded.
 */
package com.zalraria.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.zalraria.common.Constants;
import com.zalraria.model.UserInfo;
import com.zalraria.oem.yiqufu.R;
import com.zalraria.ui.base.BaseActivity;
import com.zalraria.utils.HttpUtils;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * 微信支付：weixinPay 向微信支付服务下单（cmd weixinPay），成功后本页显示金额和支付链接，
 * 并可查询该订单的支付结果（cmd queryPayStatus）
 */
public class WeiXinPayActivity extends BaseActivity {

	public interface WeiXinPayResultListener {
		void payResult(boolean isSuccess, String mes);
	}

	/** 最近一次下单返回的订单号和支付链接 */
	static String orderId;
	/**
	 * Written by the weixinPay worker thread and read on the UI thread. Each successful order
	 * overwrites both fields.
	 */
	static String codeUrl;

	/**
	 * 在工作线程中下单，结果（也在工作线程）回调给 listener
	 */
	public static void weixinPay(Activity activity, final String amount, final WeiXinPayResultListener listener) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				boolean success = false;
				// This fallback text is kept when the response is null or empty, or when an
				// exception happens before the server message is read. If only the data part fails
				// to parse, success turns false but the server's message is kept.
				String message = "网络异常，请稍后再试";
				try {
					UserInfo userInfo = App.getInstance().getUserInfo();
					Map<String, String> map = new HashMap<String, String>();
					map.put("cmd", "weixinPay");
					map.put("merchantId", userInfo.getMerchantNo());
					map.put("amount", amount);
					String resp = HttpUtils.httpPost(Constants.WEIXIN_URL, map);
					if (resp != null && !resp.equals("")) {
						JSONObject json = new JSONObject(resp);
						success = json.getBoolean("success");
						message = json.optString("message");
						if (success) {
							JSONObject data = json.getJSONObject("data");
							orderId = data.getString("orderId");
							codeUrl = data.getString("codeUrl");
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					success = false;
				}
				// Called exactly once whichever path was taken, because the catch block never
				// rethrows.
				listener.payResult(success, message);
			}
		}).start();
	}

	private TextView textStatus;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_weixin_pay);

		((TextView) findViewById(R.id.text_weixin_amount)).setText("¥ " + getIntent().getStringExtra("AMOUNT"));
		((TextView) findViewById(R.id.text_weixin_code_url)).setText(codeUrl);
		textStatus = (TextView) findViewById(R.id.text_weixin_status);
		findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		findViewById(R.id.btn_weixin_query).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				queryPayResult();
			}
		});
	}

	/**
	 * Shows a waiting text, then posts queryPayStatus for the order id captured at tap time, so an
	 * order placed later does not change which order this query asks about.
	 */
	private void queryPayResult() {
		textStatus.setText("正在查询...");
		final String queryOrderId = orderId;
		new Thread(new Runnable() {
			@Override
			public void run() {
				String message = "网络异常，请稍后再试";
				try {
					Map<String, String> map = new HashMap<String, String>();
					map.put("cmd", "queryPayStatus");
					map.put("orderId", queryOrderId);
					String resp = HttpUtils.httpPost(Constants.WEIXIN_URL, map);
					// An empty reply keeps the network-error text. Otherwise the server's message
					// is shown as it is, whatever the outcome.
					if (resp != null && !resp.equals(""))
						message = new JSONObject(resp).optString("message");
				} catch (Exception e) {
					e.printStackTrace();
				}
				final String status = message;
				// The result is posted back to the UI thread because the TextView has to be
				// updated there, not from the worker thread.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						textStatus.setText(status);
					}
				});
			}
		}).start();
	}
}
