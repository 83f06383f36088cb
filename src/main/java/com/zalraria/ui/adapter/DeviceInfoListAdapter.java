/*
 * Lists the Bluetooth devices that were found, showing each one as two lines of text (name, then
 * address), with a marker on the last-connected device.
 */
package com.zalraria.ui.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.zalraria.device.resources.BluetoothDeviceContext;

/**
 * 搜索到的蓝牙设备列表，每行显示设备名称和地址（行布局的根为TextView）
 */
public class DeviceInfoListAdapter extends ArrayAdapter<BluetoothDeviceContext> {

	public DeviceInfoListAdapter(Context context, int resource) {
		super(context, resource);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The base class inflates or reuses the row and fills it with the item's toString, and
		// that text is overwritten below. A device with no name gets an empty first line followed
		// by its address.
		TextView view = (TextView) super.getView(position, convertView, parent);
		BluetoothDeviceContext device = getItem(position);
		String name = device.getName() == null ? "" : device.getName();
		view.setText(name + "\n" + device.getAddress() + (device.isLastConnectDevice() ? "  (上次连接)" : ""));
		return view;
	}
}
