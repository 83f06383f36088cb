/*
 * Shows the logged-in merchant's registration and settlement details and offers buttons to
 * re-register or to change the settlement account. initView fills every field from the cached
 * UserInfo, masking the identity and card numbers through PayUtils. It also picks the fee text,
 * the same-day limit and the visible sections from the commission type, T0 support and merchant
 * status. Both buttons fetch merchant info in a task handed to putAsyncTask and open the next
 * screen from the fetch callback.
 */
package com.zalraria.ui;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.zalraria.common.AppConfig;
import com.zalraria.model.MerchantInfo;
import com.zalraria.model.UserInfo;
import com.zalraria.oem.yiqufu.R;
import com.zalraria.ui.base.BaseActivity;
import com.zalraria.utils.NumericUtils;
import com.zalraria.utils.PayUtils;
import com.zalraria.utils.UserUtils;

public class MerchantInfoActivity extends BaseActivity {

	@ViewInject(R.id.text_merchant_no)
	TextView textMerchantNo;
	@ViewInject(R.id.text_user_name)
	TextView textUserName;
	@ViewInject(R.id.text_acc_name)
	TextView textAccName;
	@ViewInject(R.id.text_identity_no)
	TextView textIdentityNo;
	@ViewInject(R.id.text_tel)
	TextView textTel;
	@ViewInject(R.id.text_acc_no)
	TextView textAccNo;
	@ViewInject(R.id.text_branch)
	TextView textBranch;
	@ViewInject(R.id.text_fee)
	TextView textFee;
	@ViewInject(R.id.layout_refuse)
	LinearLayout layoutRefuse;
	@ViewInject(R.id.text_refuse_info)
	TextView textRefuseInfo;
	@ViewInject(R.id.text_change_acc_no)
	TextView textChangeAccNo;
	@ViewInject(R.id.text_d0_amt)
	TextView textd0Amt;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_merchant_info);
		com.lidroid.xutils.ViewUtils.inject(this);

		initView();

	}

	@Override
	protected void initView() {
		super.initView();

		if (!isLoginAndLoadConfig())
			finish();

		UserInfo userInfo = getUserInfo();

		textMerchantNo.setText(userInfo.getMerchantNo());
		textUserName.setText(userInfo.getMerchantName());
		textAccName.setText(userInfo.getMerchantName());
		textIdentityNo.setText(PayUtils.formatMaskIdentityNo(userInfo
						.getIdentityNo()));
		textTel.setText(userInfo.getTel());
		textAccName.setText(userInfo.getSettleAccName());
		textAccNo.setText(PayUtils.maskCard(userInfo.getSettleCardNo()));
		textBranch.setText(userInfo.getSettleBranch());
		
		// Commission type "2" shows the commission as a capped amount in yuan, such as "封顶25元".
		// Any other type, including null, treats it as a percentage with two decimals, so "0.6"
		// shows as "0.60%".
		if (userInfo.getCommissionType() != null && userInfo.getCommissionType().equals("2"))//封顶
		{
			textFee.setText("封顶" + userInfo.getCommission() + "元");
		}
		else
		{
			float commission = NumericUtils.parseFloat(userInfo.getCommission());
			textFee.setText(String.format("%.2f", commission) + "%");
		}
		
		// Merchants that support T0 see the raised same-day withdrawal limit from AppConfig; all
		// others see the base limit.
		if(userInfo.isSupportT0()){
			textd0Amt.setText(AppConfig.getInstance().getOfflinePayWithdrawMaxAmountIncrease() + "元");
		}else{
			textd0Amt.setText(AppConfig.getInstance().getOfflinePayWithdrawMaxAmount() + "元");
		}

		// getMerchantStatus must not return null here. Statuses "1" and "2" show the refusal
		// reason, and only status "4" shows the change-account link.
		String status = userInfo.getMerchantStatus();
		if (status.equals("1") || status.equals("2")) {
			layoutRefuse.setVisibility(View.VISIBLE);
			textRefuseInfo.setText(userInfo.getMerchantRefuseInfo());
		} else {
			layoutRefuse.setVisibility(View.GONE);
		}

		if (status.equals("4"))
			textChangeAccNo.setVisibility(View.VISIBLE);
		else
			textChangeAccNo.setVisibility(View.GONE);
	}

	@OnClick(R.id.btn_back)
	public void onBackButtonClick(View v) {

		finish();

	}

	/**
	 * Fetches merchant info, then opens the first registration step and finishes this screen on
	 * the UI thread. The callback opens the next screen whether or not the fetch succeeded, and
	 * doInBackground always returns true.
	 */
	@OnClick(R.id.btn_reg_merc)
	public void onRegMercButtonClick(View v) {
		putAsyncTask(new AsyncTask<String, String, Boolean>() {
			@Override
			protected Boolean doInBackground(String... params) {
				UserUtils.getMerchantInfo(MerchantInfoActivity.this,
						new UserUtils.GetMerchantInfoListener() {

							@Override
							public void finish(boolean isSuccess,
									MerchantInfo merchantInfo) {
								startActivity(BindMerchantInfoStep1Activity.class);
								runOnUiThread(new Runnable() {

									@Override
									public void run() {
										MerchantInfoActivity.this.finish();
									}
								});
							}
						});
				return true;
			}
		});
	}

	/**
	 * Runs the same fetch as the registration button, but opens the account change screen and
	 * leaves this one open.
	 */
	@OnClick(R.id.btn_change_acc_no)
	public void onChangeAccNoButtonClick(View v) {
		putAsyncTask(new AsyncTask<String, String, Boolean>() {
			@Override
			protected Boolean doInBackground(String... params) {

				UserUtils.getMerchantInfo(MerchantInfoActivity.this,
						new UserUtils.GetMerchantInfoListener() {

							@Override
							public void finish(boolean isSuccess,
									MerchantInfo merchantInfo) {
								startActivity(ChangeAccountInfoActivity.class);

							}
						});
				return true;
			}
		});
	}
}
