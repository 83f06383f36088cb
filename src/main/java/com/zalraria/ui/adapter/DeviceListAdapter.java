/*
 * Lists paired devices by serial number and marks the one that is connected. getView reuses or
 * inflates item_device_status, then compares each row's serial with the SN in App's current device
 * parameters.
 */
package com.zalraria.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalraria.model.DeviceBean;
import com.zalraria.oem.yiqufu.R;
import com.zalraria.ui.App;

import java.util.ArrayList;

public class DeviceListAdapter extends AbstractListAdapter<DeviceBean> {

	public DeviceListAdapter(Context context, ArrayList<DeviceBean> devices) {
		super(context, devices);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if (convertView != null) {
			holder = (ViewHolder) convertView.getTag();
		} else {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.item_device_status, parent, false);
			holder.textSerialNo = (TextView) convertView
					.findViewById(R.id.text_serial_no);
			holder.textStatus = (TextView) convertView
					.findViewById(R.id.text_status);
			convertView.setTag(holder);
		}
		try {
			DeviceBean record = mList.get(position);
			holder.textSerialNo.setText(record.getSerialNo());
			// curSn stays empty when there are no device params or no SN.
			String curSn = "";
			if (App.getInstance().getDeviceParams() != null
					&& App.getInstance().getDeviceParams().getSN() != null) {
				curSn = App.getInstance().getDeviceParams().getSN();
			}
			// Matching serials show "已连接" (connected) and others "未连接" (not connected); a null row
			// serial never matches, since equals(null) is false.
			if (curSn.equals(record.getSerialNo())) {
				holder.textStatus.setText("已连接");
			} else {
				holder.textStatus.setText("未连接");
			}
		} catch (Exception e) {
		}
		return convertView;
	}

	public static class ViewHolder {
		TextView textSerialNo;
		TextView textStatus;
	}

}
