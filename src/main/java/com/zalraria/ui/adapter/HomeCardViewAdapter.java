/*
 * Lays out home-screen shortcut cards in a grid, each with an image resource and a name.
 * setContainerSize stores the container size and invalidates the data set. getView sizes every
 * cell to half the stored height, so setContainerSize must be called before cells get a height;
 * until then the height is 0. Any exception while building a cell makes getView return null.
 */
package com.zalraria.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalraria.model.HomeCardBean;
import com.zalraria.oem.yiqufu.R;

import java.util.List;

public class HomeCardViewAdapter extends AbstractListAdapter<HomeCardBean> {

	int screenWidth;
	int screenHeight;
	private int width;
	private int height;

	public HomeCardViewAdapter(Context context, List<HomeCardBean> list) {
		super(context, list);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		try {
			if (convertView != null) {
				holder = (ViewHolder) convertView.getTag();
			} else {
				holder = new ViewHolder();
				convertView = LayoutInflater.from(mContext).inflate(
						R.layout.item_card_view, parent, false);
				holder.imgCard = (ImageView) convertView
						.findViewById(R.id.card_image);
				holder.textName = (TextView) convertView
						.findViewById(R.id.card_name);
				convertView.setTag(holder);
			}
			try {
				HomeCardBean bean = mList.get(position);
				int resId = bean.getResId();
				holder.imgCard.setImageResource(resId);
				holder.textName.setText(bean.getName());
			} catch (Exception e) {
			}
			// The right-edge selector goes on positions 2 and 5 when the count is a multiple of
			// three (e.g. 6 cards), otherwise on 1 and 3 (e.g. 4 cards). These are the last cells
			// of each row in grids of three and two columns.
			if (mList.size() % 3 == 0) {
				if (position == 2 || position == 5) {
					convertView.setBackgroundResource(R.drawable.bg_card_right_selector);
				}
			} else {
				if (position == 1 || position == 3) {
					convertView.setBackgroundResource(R.drawable.bg_card_right_selector);
				}
			}
			// Half the container height gives two rows, e.g. height 600 makes each cell 300 tall;
			// the check skips rewriting params that already match.
			if (convertView.getLayoutParams().height != height / 2) {
				convertView.getLayoutParams().height = height / 2;
			}
		} catch (Exception e) {
			e.printStackTrace();
			convertView = null;
		}
		return convertView;
	}

	public static class ViewHolder {
		ImageView imgCard;
		TextView textName;
	}

	public void setContainerSize(int width, int height) {
		this.width = width;
		this.height = height;
		// Invalidating makes the grid rebuild its cells, so the new height is applied.
		this.notifyDataSetInvalidated();
	}

}
