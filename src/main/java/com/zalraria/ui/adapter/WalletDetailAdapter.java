/*
 * Binds one wallet entry per list row: the remark, the creation date, and the amount in yuan. The
 * amount gets a "+" in orange or a "-" in green, depending on the detail type. Rows are recycled
 * through a ViewHolder kept in each view's tag.
 */
package com.zalraria.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalraria.model.WalletDetail;
import com.zalraria.oem.yiqufu.R;
import com.zalraria.utils.PayUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class WalletDetailAdapter extends AbstractListAdapter<WalletDetail> {
	public WalletDetailAdapter(Context context, ArrayList<WalletDetail> list) {
		super(context, list);
	}

	/**
	 * A recycled row reuses the holder from its tag. Only a new row is inflated and has its
	 * TextViews looked up.
	 */
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView != null) {
			holder = (ViewHolder) convertView.getTag();
		} else {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(mContext).inflate(R.layout.item_wallet_detail, parent, false);
			holder.text_remark = (TextView) convertView.findViewById(R.id.text_remark);
			holder.text_date = (TextView) convertView.findViewById(R.id.text_date);
			holder.text_amount = (TextView) convertView.findViewById(R.id.text_amount);

			convertView.setTag(holder);
		}
		
		// Any exception escaping the steps below is swallowed, and the row is returned partly
		// bound.
		try {
			WalletDetail walletDetail = mList.get(position);
			
			holder.text_remark.setText(walletDetail.getRemarks());
			
			// createDate arrives as yyyy-MM-ddTHH:mm:ss, so the "T" is replaced to fit this
			// pattern. A date that does not parse is shown as it came, and the amount below is
			// still set.
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			try {
				Date date = format.parse(walletDetail.getCreateDate().replace("T", " "));
				holder.text_date.setText(PayUtils.showTime(date, null));
			} catch (Exception e) {
				holder.text_date.setText(walletDetail.getCreateDate());
			}
			
			// A null or "0" detail type is shown as income, for example "+" amount "元" in orange.
			// Any other value, including an unknown code, is shown as a deduction with "-" in
			// green.
			if (walletDetail.getDetailType() == null || walletDetail.getDetailType().equals("0")) {
				holder.text_amount.setText("+" + PayUtils.formatAmountFTY(walletDetail.getAmount()) + "元");
				holder.text_amount.setTextColor(mContext.getResources().getColor(R.color.orange));
			} else {
				holder.text_amount.setText("-" + PayUtils.formatAmountFTY(walletDetail.getAmount()) + "元");
				holder.text_amount.setTextColor(mContext.getResources().getColor(R.color.green));
			}
		} catch (Exception e) {
		}

		return convertView;
	}

	/**
	 * Caches the three TextViews of an inflated row.
	 */
	public static class ViewHolder {
		TextView text_remark;
		TextView text_date;
		TextView text_amount;
	}
}
