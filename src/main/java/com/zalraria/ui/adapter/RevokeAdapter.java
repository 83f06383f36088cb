/*
 * Shows TransDetail entries as item_revoke rows with the masked card number, the transaction date
 * and the formatted amount. Each row view is created once and then recycled, with a ViewHolder tag
 * holding its three TextViews.
 */
package com.zalraria.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalraria.model.TransDetail;
import com.zalraria.oem.yiqufu.R;

import java.util.ArrayList;

public class RevokeAdapter extends AbstractListAdapter<TransDetail> {

	public RevokeAdapter(Context context,
			ArrayList<TransDetail> list) {
		super(context, list);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (null != convertView) {
			holder = (ViewHolder) convertView.getTag();
		} else {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.item_revoke, parent, false);

			holder.text_card_no = (TextView) convertView
					.findViewById(R.id.text_card_no);
			holder.text_trans_time = (TextView) convertView
					.findViewById(R.id.text_trans_time);
			holder.text_amount = (TextView) convertView
					.findViewById(R.id.text_amount);

			convertView.setTag(holder);
		}
		try {
			TransDetail detail = mList.get(position);
			holder.text_card_no.setText(detail.getMaskCardNo());
			// The transaction date is shown as the model returns it, with no parsing or
			// reformatting here.
			holder.text_trans_time.setText(detail.getTransDate());
			// Only a yuan sign is prefixed; the amount text itself comes already formatted from
			// getFormatTxAmt.
			holder.text_amount.setText("￥"+detail.getFormatTxAmt());
		} catch (Exception e) {
			
		}
		return convertView;
	}

	public static class ViewHolder {
		TextView text_card_no;
		TextView text_trans_time;
		TextView text_amount;
	}
}
