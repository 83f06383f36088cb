/*
 * Binds saved bank cards to item_bank rows as one text line: the masked account holder name, a
 * tab, then the masked card number. Views are recycled through a holder stored under the layout-id
 * tag.
 */
package com.zalraria.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalraria.model.CardInfo;
import com.zalraria.oem.yiqufu.R;
import com.zalraria.utils.PayUtils;

import java.util.List;

public class CardInfoListAdapter extends AbstractListAdapter<CardInfo> {

	public CardInfoListAdapter(Context context) {
		super(context);
	}

	public CardInfoListAdapter(Context context, List<CardInfo> list) {
		super(context, list);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_bank, null);
			holder = new ViewHolder(convertView);
			convertView.setTag(R.layout.item_bank, holder);
		} else {
			holder = (ViewHolder) convertView.getTag(R.layout.item_bank);
		}
		
		holder.setData((CardInfo) getItem(position));
		
		return convertView;
	}

	private class ViewHolder {
		TextView tvTitle;
		
		public ViewHolder(View rootView) {
			tvTitle = (TextView)rootView.findViewById(R.id.tv_title);
		}
		
		public void setData(CardInfo cardInfo) {
			// A null item leaves the recycled row's text unchanged.
			if (cardInfo != null) {
				String accName = "" + PayUtils.formatMaskName(cardInfo.getAccName());
				// Full-width spaces (U+3000) pad the masked name to at least four characters, so
				// the card numbers line up across rows; e.g. a two-character name gets two spaces.
				// Names of four or more characters are left as they are.
				while(accName.length() < 4) {
					accName = accName + "　";
				}
				String cardNo = PayUtils.formatMaskCardNo(cardInfo.getCardNo());
				tvTitle.setText(accName + "\t" + cardNo);
			}
		}
	}
	
}
