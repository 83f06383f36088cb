/*
 * Binds each IntegralDetail entry to a reused row of item_wallet_detail, showing its remarks, a
 * formatted creation time and a signed, colored amount. getView inflates a row only when no view
 * is offered for reuse, and keeps the three TextViews in a ViewHolder tag so later binds skip the
 * lookups.
 */
package com.zalraria.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalraria.model.IntegralDetail;
import com.zalraria.oem.yiqufu.R;
import com.zalraria.utils.PayUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class IntegralDetailAdapter extends AbstractListAdapter<IntegralDetail> {

	public IntegralDetailAdapter(Context context,
			ArrayList<IntegralDetail> list) {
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
			IntegralDetail detail = mList.get(position);
			holder.text_remark.setText(detail.getRemarks());
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			
			// The stored creation time separates date and time with a T, so the T is swapped for a
			// space to fit the pattern above. A parse error jumps to the catch, so the amount
			// below is not set for this row.
			Date d = sdf.parse(detail.getCreateDate().replace("T", " "));
			holder.text_date.setText(PayUtils.showTime(d,null));

			// A null type counts the same as "0": both show the amount with a plus sign in orange,
			// while every other type shows a minus sign in green.
			if (detail.getDetailType() == null||detail.getDetailType().equals("0")) {
				holder.text_amount.setText("+" + PayUtils.formatAmountFTY(detail.getIntegral())+"元");
				holder.text_amount.setTextColor(mContext.getResources().getColor(R.color.orange));
			}else{
				holder.text_amount.setText("-" + PayUtils.formatAmountFTY(detail.getIntegral())+"元");
				holder.text_amount.setTextColor(mContext.getResources().getColor(R.color.green));
			}
			
		} catch (Exception e) {
			
		}
		return convertView;
	}

	public static class ViewHolder {
		TextView text_date;
		TextView text_remark;
		TextView text_amount;
	}
}
