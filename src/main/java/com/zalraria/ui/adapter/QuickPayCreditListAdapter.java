/*
 * Lists AuthCreditCard entries as item_quick_pay_credit rows showing the bank name, the card
 * number passed through PayUtils.formatMaskCardNo, and a bank logo. getView reuses an offered row
 * and its ViewHolder tag, and inflates and looks up the views only when no row is given.
 */
package com.zalraria.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalraria.model.AuthCreditCard;
import com.zalraria.oem.yiqufu.R;
import com.zalraria.utils.BankResUtils;
import com.zalraria.utils.PayUtils;

import java.util.List;

public class QuickPayCreditListAdapter extends AbstractListAdapter<AuthCreditCard>{

	public QuickPayCreditListAdapter(Context context, List<AuthCreditCard> list) {
		super(context, list);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (null != convertView) {
			holder = (ViewHolder) convertView.getTag();
		} else {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(mContext).inflate(R.layout.item_quick_pay_credit, parent, false);

			holder.textBankName = (TextView) convertView.findViewById(R.id.text_bank_name);
			holder.textCardNo = (TextView) convertView.findViewById(R.id.text_card_no);
			holder.imgBank = (ImageView) convertView.findViewById(R.id.image_bank);

			convertView.setTag(holder);
		}
		try {
			AuthCreditCard card = mList.get(position);
			holder.textBankName.setText(card.getBankName());
			holder.textCardNo.setText(PayUtils.formatMaskCardNo(card.getAcctNo()));
			// The logo is resolved from the bank name text through BankResUtils, so the same name
			// string drives both the label and the image.
			holder.imgBank.setImageResource(BankResUtils.getBankImgResId(card.getBankName()));
		} catch (Exception e) {
			
		}
		return convertView;
	}
	
	/**
	 * Cached views of one row, stored as the row's tag.
	 */
	public static class ViewHolder {
		TextView textBankName;
		TextView textCardNo;
		ImageView imgBank;
	}
}
