/*
 * Shows HelpActivity's help topics as a list of questions, one text view per row. getView reuses
 * the recycled row's ViewHolder or inflates item_help_content and caches the text view. It then
 * sets the question of the item at that position.
 */
package com.zalraria.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalraria.oem.yiqufu.R;
import com.zalraria.ui.HelpActivity;

public class HelpListAdapter extends AbstractListAdapter<HelpActivity.HelpContent> {

	public HelpListAdapter(Context context) {
		super(context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if (convertView != null) {
			holder = (ViewHolder) convertView.getTag();
		} else {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.item_help_content, parent, false);
			holder.textContent = (TextView) convertView
					.findViewById(R.id.text_content);
			convertView.setTag(holder);
		}
		try {
			// If the item cannot be read, the exception is swallowed and the recycled row keeps
			// its old text.
			HelpActivity.HelpContent content = mList.get(position);
			holder.textContent.setText(content.getQuestion());
		} catch (Exception e) {
		}
		return convertView;
	}

	public static class ViewHolder {
		TextView textContent;
	}
}
