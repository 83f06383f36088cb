/*
 * Fills a grid of card-reader types; each cell shows a device image, its name and a connection
 * label. getView either reuses or inflates item_device and caches three views in a ViewHolder. It
 * then picks the image from the device type and its selected state, and the label text and colour
 * from the type's connect type.
 */
package com.zalraria.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalraria.device.DeviceConnectType;
import com.zalraria.device.DeviceType;
import com.zalraria.model.DeviceTypeBean;
import com.zalraria.oem.yiqufu.R;

import java.util.List;

public class DeviceGridViewAdapter extends AbstractListAdapter<DeviceTypeBean> {

	int screenWidth;
	int screenHeight;

	public DeviceGridViewAdapter(Context context, List<DeviceTypeBean> list) {
		super(context, list);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if (convertView != null) {
			holder = (ViewHolder) convertView.getTag();
		} else {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.item_device, parent, false);
			holder.imgDevice = (ImageView) convertView
					.findViewById(R.id.img_device);
			holder.textName = (TextView) convertView
					.findViewById(R.id.text_dev_name);
			holder.textCommType = (TextView) convertView
					.findViewById(R.id.text_comm_type);
			convertView.setTag(holder);
		}
		// A null device type throws at getConnectType; the exception is swallowed after the image
		// and name have been set.
		try {
			DeviceTypeBean bean = mList.get(position);
			// me11 is the starting image, so it stays for an unselected ME11 and for any type not
			// listed below.
			int imgResId = R.drawable.me11;
			// Each listed type switches to its _select drawable when isSelect is true, otherwise
			// to its plain drawable.
			if (bean.getDeviceType() == DeviceType.ME11) {
				if (bean.isSelect()) {
					imgResId = R.drawable.me11_select;
				}
			} else if (bean.getDeviceType() == DeviceType.ME30) {
				if (bean.isSelect()) {
					imgResId = R.drawable.me30_select;
				} else {
					imgResId = R.drawable.me30;
				}
			} else if (bean.getDeviceType() == DeviceType.M60A1) {
				if (bean.isSelect()) {
					imgResId = R.drawable.m60_select;
				} else {
					imgResId = R.drawable.m60;
				}
			} else if (bean.getDeviceType() == DeviceType.M60B1) {
				if (bean.isSelect()) {
					imgResId = R.drawable.m60b_select;
				} else {
					imgResId = R.drawable.m60b;
				}
			} else if (bean.getDeviceType() == DeviceType.M60A2) {
				if (bean.isSelect()) {
					imgResId = R.drawable.m60a2_select;
				} else {
					imgResId = R.drawable.m60a2;
				}
			} else if (bean.getDeviceType() == DeviceType.P27) {
				if (bean.isSelect()) {
					imgResId = R.drawable.p27_select;
				} else {
					imgResId = R.drawable.p27;
				}
			}
			holder.imgDevice.setImageResource(imgResId);
			holder.textName.setText(bean.getName());
			// Audio readers are labelled "音频" (audio) on the common button colour and Bluetooth
			// readers "蓝牙" (Bluetooth) on green; any other connect type keeps the label from the
			// recycled view.
			if (bean.getDeviceType().getConnectType() == DeviceConnectType.AUDIO) {
				holder.textCommType.setText("音频");
				holder.textCommType.setBackgroundColor(mContext.getResources()
						.getColor(R.color.common_button_bg_color));
			} else if (bean.getDeviceType().getConnectType() == DeviceConnectType.BLUETOOTH) {
				holder.textCommType.setText("蓝牙");
				holder.textCommType.setBackgroundColor(mContext.getResources()
						.getColor(R.color.green));
			}
		} catch (Exception e) {
		}
		return convertView;
	}

	public static class ViewHolder {
		ImageView imgDevice;
		TextView textName;
		TextView textCommType;
	}

}
