/*
 * Binds one transaction per list row: masked card number, transaction date, the amount after a ¥
 * sign, and a label built from the payment channel and status, with the amount colored to match
 * that status. Row views are recycled: the first inflate stores a ViewHolder in the view's tag,
 * and later calls read it back. Row data comes from mList and mContext, which AbstractListAdapter
 * holds.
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

public class TransDetailAdapter extends AbstractListAdapter<TransDetail> {
	public TransDetailAdapter(Context context, ArrayList<TransDetail> list) {
		super(context, list);
	}

	/**
	 * With a recycled convertView the holder comes from its tag, so findViewById runs only once
	 * per inflated row.
	 */
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView != null) {
			holder = (ViewHolder) convertView.getTag();
		} else {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(mContext).inflate(R.layout.item_trans_detail, parent, false);
			holder.text_card_no = (TextView) convertView.findViewById(R.id.text_card_no);
			holder.text_trans_time = (TextView) convertView.findViewById(R.id.text_trans_time);
			holder.text_amount = (TextView) convertView.findViewById(R.id.text_amount);
			holder.text_ch_type = (TextView) convertView.findViewById(R.id.text_ch_type);

			// Without this tag, the recycled-view branch above would get null and fail on the
			// first setText.
			convertView.setTag(holder);
		}
		
		// Any exception while binding is swallowed, and the row is returned with whatever fields
		// were already set.
		try {
			TransDetail transDetail = mList.get(position);
			holder.text_card_no.setText(transDetail.getMaskCardNo());
			holder.text_trans_time.setText(transDetail.getTransDate());
			holder.text_amount.setText("￥"+transDetail.getFormatTxAmt());
			
			// A null or "0" channel is a POS payment: status "2" gives the revoked label in
			// orange, and any other status gives success in green.
			if (transDetail.getChType() == null || transDetail.getChType().equals("0")) {
				if (transDetail.getStatus().equals("2")) {
					holder.text_ch_type.setText("POS支付(已撤销)");
					holder.text_amount.setTextColor(mContext.getResources().getColor(R.color.orange));
				} else {
					holder.text_ch_type.setText("POS支付(支付成功)");
					holder.text_amount.setTextColor(mContext.getResources().getColor(R.color.green));
				}
			} else {
				// Status codes differ by channel. For channel "1", status "2" is success, but for
				// channels "2" and "3" success is "3". For example, channel "2" with status "2"
				// falls to the failure label in red.
				if (transDetail.getChType().equals("1")) {
					if (transDetail.getStatus().equals("1")) {
						holder.text_ch_type.setText("手机支付(受理中)");
						holder.text_amount.setTextColor(mContext.getResources().getColor(R.color.orange));
					} else if (transDetail.getStatus().equals("2")) {
						holder.text_ch_type.setText("手机支付(支付成功)");
						holder.text_amount.setTextColor(mContext.getResources().getColor(R.color.green));
					} else {
						holder.text_ch_type.setText("手机支付(支付失败)");
						holder.text_amount.setTextColor(mContext.getResources().getColor(R.color.red));
					}
				}
				
				// These three ifs are separate checks, but a string equals at most one value, so
				// at most one of them runs.
				if (transDetail.getChType().equals("2")) {
					if (transDetail.getStatus().equals("1")) {
						holder.text_ch_type.setText("微信支付(受理中)");
						holder.text_amount.setTextColor(mContext.getResources().getColor(R.color.orange));
					} else if (transDetail.getStatus().equals("3")) {
						holder.text_ch_type.setText("微信支付(支付成功)");
						holder.text_amount.setTextColor(mContext.getResources().getColor(R.color.green));
					} else {
						holder.text_ch_type.setText("微信支付(支付失败)");
						holder.text_amount.setTextColor(mContext.getResources().getColor(R.color.red));
					}
				}
				
				if (transDetail.getChType().equals("3")) {
					if (transDetail.getStatus().equals("1")) {
						holder.text_ch_type.setText("闪付(受理中)");
						holder.text_amount.setTextColor(mContext.getResources().getColor(R.color.orange));
					} else if (transDetail.getStatus().equals("3")) {
						holder.text_ch_type.setText("闪付(支付成功)");
						holder.text_amount.setTextColor(mContext.getResources().getColor(R.color.green));
					} else {
						holder.text_ch_type.setText("闪付(支付失败)");
						holder.text_amount.setTextColor(mContext.getResources().getColor(R.color.red));
					}
				}
			}
		} catch (Exception e) {
		}
		
		return convertView;
	}

	/**
	 * Holds the row's four TextViews after the first inflate so later binds skip the lookups.
	 */
	public static class ViewHolder {
		TextView text_card_no;
		TextView text_trans_time;
		TextView text_amount;
		TextView text_ch_type;
	}
}
