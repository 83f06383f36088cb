/* Stand-in for the Newland ME reader SDK (com.newland.*): a device driver. */
package com.newland.mtype;

import android.content.Context;

import com.newland.mtype.conn.DeviceConnParams;
import com.newland.mtype.event.DeviceEventListener;

public interface DeviceDriver {

	Device connect(Context context, DeviceConnParams params, DeviceEventListener<ConnectionCloseEvent> listener);
}
