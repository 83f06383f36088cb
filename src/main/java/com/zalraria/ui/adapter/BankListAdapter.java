/*
 * Binds bank branch entries to item_bank rows, showing each branch's name in a single text view.
 * getView inflates a row only when no recycled view is given and stores its holder as a tag keyed
 * by the layout id. Each call then rebinds the holder from getItem.
 */
package com.zalraria.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalraria.model.BranchBean;
import com.zalraria.oem.yiqufu.R;

public class BankListAdapter extends AbstractListAdapter<BranchBean.Branch> {

	public BankListAdapter(Context context) {
		super(context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_bank, null);
			holder = new ViewHolder(convertView);
			// The tag is keyed by R.layout.item_bank, so reading it back must use the same key.
			convertView.setTag(R.layout.item_bank, holder);
		} else {
			holder = (ViewHolder) convertView.getTag(R.layout.item_bank);
		}
		
		holder.setData((BranchBean.Branch) getItem(position));
		
		return convertView;
	}

	private class ViewHolder {
		TextView tvTitle;
		
		public ViewHolder(View rootView) {
			tvTitle = (TextView)rootView.findViewById(R.id.tv_title);
		}
		
		public void setData(BranchBean.Branch branch) {
			if (branch != null) {
				// A null name shows as empty text; a null item leaves the recycled row's text
				// unchanged.
				tvTitle.setText(branch.name == null ? "" : branch.name);
			}
		}
	}
	
}
