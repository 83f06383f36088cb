/*
 * Shows the outcome of a withdrawal. The data comes from the static WithdrawActivity.withdrawInfo,
 * which must be set before this screen starts. onCreate copies that object into a field, inflates
 * the layout, injects the views and calls initView, which fills the text fields and picks the
 * success or failure label and icon. If the shared object is null, the screen closes with
 * RESULT_CANCELED before any layout is set. The back button closes it with RESULT_OK.
 */
package com.zalraria.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.zalraria.model.WithdrawInfo;
import com.zalraria.oem.yiqufu.R;
import com.zalraria.ui.base.BaseActivity;
import com.zalraria.utils.PayUtils;

import java.util.Date;

public class WithdrawInfoActivity extends BaseActivity {

	@ViewInject(R.id.text_total_price)
	TextView textTotalPrice;

	@ViewInject(R.id.text_batch_no)
	TextView textBatchNo;

	@ViewInject(R.id.text_acc_name)
	TextView textAccName;

	@ViewInject(R.id.text_card_no)
	TextView textCardNo;

	@ViewInject(R.id.text_branch)
	TextView textBranch;

	@ViewInject(R.id.text_withdraw_date)
	TextView textWithdrawDate;

	@ViewInject(R.id.text_tip)
	TextView textTip;

	@ViewInject(R.id.img_trans_status)
	ImageView imgTransStatus;

	@ViewInject(R.id.text_trans_result)
	TextView textTransResult;

	/**
	 * Copied from WithdrawActivity.withdrawInfo in onCreate; initView reads it, so it must be
	 * non-null by then.
	 */
	WithdrawInfo withdrawInfo = null;

	@Override
	protected void initView() {
		super.initView();
		if (!isLoginAndLoadConfig()) {
			finish();
		}
		// The amount is shown with a minus prefix, e.g. amount 100 shows "-100".
		textTotalPrice.setText("-" + withdrawInfo.amount);
		textBatchNo.setText(withdrawInfo.batchNo);
		textAccName.setText(withdrawInfo.accName);
		textCardNo.setText(withdrawInfo.cardNo);
		textBranch.setText(withdrawInfo.branch);
		// The time shown is the moment this screen is built, not a value taken from withdrawInfo.
		textWithdrawDate.setText(PayUtils.formatDate(new Date(),
				"yyyy-MM-dd HH:mm:ss"));
		textTip.setText(withdrawInfo.tip);
		// isSuccess picks "提现成功" (withdrawal succeeded) with the success icon, otherwise "提现失败"
		// (withdrawal failed) with the error icon.
		if (withdrawInfo.isSuccess) {
			textTransResult.setText("提现成功");
			imgTransStatus.setImageResource(R.drawable.icon_order_success);
		} else {
			textTransResult.setText("提现失败");
			imgTransStatus.setImageResource(R.drawable.icon_order_error);
		}
	}

	@OnClick(R.id.imgBtn_back)
	public void onBackButtonClick(View view) {
		setResult(Activity.RESULT_OK);
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Returning here, before setContentView and inject, keeps initView from running against
		// views that were never bound.
		if (WithdrawActivity.withdrawInfo == null) {
			setResult(Activity.RESULT_CANCELED);
			finish();
			return;
		} else {
			withdrawInfo = WithdrawActivity.withdrawInfo;
			setContentView(R.layout.activity_withdraw_info);
		}
		ViewUtils.inject(this);
		initView();
	}

}
