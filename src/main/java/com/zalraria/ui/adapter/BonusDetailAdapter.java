/*
 * Lists bonus movements; each row shows the remark, a formatted date and a signed amount in e币.
 * getView either reuses the recycled view's ViewHolder or inflates item_wallet_detail and caches
 * its three text views, then fills them from mList.
 */
package com.zalraria.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalraria.model.BonusDetail;
import com.zalraria.oem.yiqufu.R;
import com.zalraria.utils.NumericUtils;
import com.zalraria.utils.PayUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class BonusDetailAdapter extends AbstractListAdapter<BonusDetail> {

	public BonusDetailAdapter(Context context,
			ArrayList<BonusDetail> bonusDetails) {
		super(context, bonusDetails);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if (convertView != null) {
			holder = (ViewHolder) convertView.getTag();
		} else {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.item_wallet_detail, parent, false);
			holder.text_remark = (TextView) convertView
					.findViewById(R.id.text_remark);
			holder.text_date = (TextView) convertView
					.findViewById(R.id.text_date);
			holder.text_amount = (TextView) convertView
					.findViewById(R.id.text_amount);
			convertView.setTag(holder);
		}
		try {
			// Any exception while filling the row is swallowed, so the view is still returned.
			BonusDetail detail = mList.get(position);
			holder.text_remark.setText(detail.getRemarks());
			SimpleDateFormat format = new SimpleDateFormat(
					"yyyy-MM-dd HH:mm:ss");
			// The timestamp's 'T' separator is replaced with a space so it matches the "yyyy-MM-dd
			// HH:mm:ss" pattern. A date that does not parse is shown as it came, and the amount
			// below is still set.
			try {
				holder.text_date.setText(PayUtils.showTime(
						format.parse(detail.getCreateDate().replace("T", " ")),
						null));
			} catch (Exception e) {
				holder.text_date.setText(detail.getCreateDate());
			}
			// The bonus text is parsed to a whole number, with 0 passed to NumericUtils.parseInt
			// as the fallback.
			int intAmount = NumericUtils.parseInt(detail.getBonus(), 0);
			// A null or "0" detail type is shown with "+" in orange; any other type is shown with
			// "-" in green. E.g. bonus "15" with type "1" shows "-15e币".
			if (detail.getDetailType() == null
					|| detail.getDetailType().equals("0")) {
				holder.text_amount.setText("+" + intAmount + "e币");
				holder.text_amount.setTextColor(mContext.getResources()
						.getColor(R.color.orange));
			} else {
				holder.text_amount.setText("-" + intAmount + "e币");
				holder.text_amount.setTextColor(mContext.getResources()
						.getColor(R.color.green));
			}
		} catch (Exception e) {
		}
		return convertView;
	}

	public static class ViewHolder {
		TextView text_remark;
		TextView text_date;
		TextView text_amount;
	}
}
