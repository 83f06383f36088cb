/* Stand-in for the Newland ME reader SDK (com.newland.*): the device event listener. A simulated link never drops, so no close event is ever raised. */
package com.newland.mtype.event;

import android.os.Handler;

public interface DeviceEventListener<T> {

	Handler getUIHandler();

	void onEvent(T event, Handler handler);
}
