/*
 * Fills reused item_notification_detail rows with each Notification's title, content and creation
 * time. A row is inflated only when getView gets no view to reuse, and its TextViews are cached in
 * a ViewHolder set as the view's tag.
 */
package com.zalraria.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalraria.model.Notification;
import com.zalraria.oem.yiqufu.R;
import com.zalraria.utils.PayUtils;

import java.util.ArrayList;
import java.util.Date;

public class NotificationAdapter extends AbstractListAdapter<Notification> {

	public NotificationAdapter(Context context, ArrayList<Notification> list) {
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
					R.layout.item_notification_detail, parent, false);

			holder.text_title = (TextView) convertView
					.findViewById(R.id.text_title);
			holder.text_date = (TextView) convertView
					.findViewById(R.id.text_date);
			holder.text_content = (TextView) convertView
					.findViewById(R.id.text_content);

			convertView.setTag(holder);
		}
		try {
			Notification notification = mList.get(position);
			holder.text_title.setText(notification.getTitle());
			holder.text_content.setText(notification.getContent());
			// The creation time is already a Date here, so it goes to PayUtils.showTime with no
			// parsing step.
			Date d = notification.getCreateDate();
			holder.text_date.setText(PayUtils.showTime(d,null));

		} catch (Exception e) {
			
		}
		return convertView;
	}

	/**
	 * Holds the row's three TextViews so a recycled view needs no findViewById calls.
	 */
	public static class ViewHolder {
		TextView text_date;
		TextView text_title;
		TextView text_content;
	}
}
