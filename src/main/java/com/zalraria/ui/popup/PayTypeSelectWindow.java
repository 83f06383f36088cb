/*
 * Bottom popup that lists the payment types. Each tap closes it, and a tap on a type row reports
 * the matching PayType to the listener. The constructor only sets the size, so init must run
 * before the first show. init inflates the rows, makes this class their click handler and makes
 * the window focusable and closable by tapping outside.
 */
package com.zalraria.ui.popup;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.zalraria.model.PayType;
import com.zalraria.oem.yiqufu.R;

/**
 * 收款方式选择弹窗：POS 刷卡、手机支付、微信支付、闪付
 */
public class PayTypeSelectWindow extends PopupWindow implements View.OnClickListener {

	public interface OnPayTypeItemClickListener {
		void onPayClick(PayType payType);
	}

	private final Activity activity;
	private OnPayTypeItemClickListener onPayTypeItemClickListener;

	public PayTypeSelectWindow(Activity activity) {
		super(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		this.activity = activity;
	}

	public void init() {
		View view = activity.getLayoutInflater().inflate(R.layout.popup_pay_type, null);
		view.findViewById(R.id.text_pay_type_pos).setOnClickListener(this);
		view.findViewById(R.id.text_pay_type_online).setOnClickListener(this);
		view.findViewById(R.id.text_pay_type_weixin).setOnClickListener(this);
		view.findViewById(R.id.text_pay_type_quick).setOnClickListener(this);
		view.findViewById(R.id.text_pay_type_cancel).setOnClickListener(this);
		setContentView(view);
		setFocusable(true);
		setOutsideTouchable(true);
		setBackgroundDrawable(new ColorDrawable(0));
	}

	public void setOnPayTypeItemClickListener(OnPayTypeItemClickListener listener) {
		this.onPayTypeItemClickListener = listener;
	}

	/** 从屏幕底部弹出，底边离屏幕底部 bottomMargin 像素 */
	public void showMoreWindow(View anchor, int bottomMargin) {
		// A bottomMargin of 0 puts the popup flush with the bottom of the screen, and larger
		// values lift it by that many pixels.
		showAtLocation(anchor, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, bottomMargin);
	}

	@Override
	public void onClick(View v) {
		// The popup is dismissed first, so it is already closed when the listener runs, and the
		// cancel row is handled the same way.
		dismiss();
		PayType payType = null;
		if (v.getId() == R.id.text_pay_type_pos)
			payType = PayType.POS;
		else if (v.getId() == R.id.text_pay_type_online)
			payType = PayType.ONLINE;
		else if (v.getId() == R.id.text_pay_type_weixin)
			payType = PayType.WEIXIN;
		else if (v.getId() == R.id.text_pay_type_quick)
			payType = PayType.QUICKPAY;
		// Cancel, or any view not listed above, leaves payType null, so nothing is reported.
		if (payType != null && onPayTypeItemClickListener != null)
			onPayTypeItemClickListener.onPayClick(payType);
	}
}
