// Stand-in for the share SDK's cn.sharesdk.onekeyshare.OnekeyShare (one-tap share to social apps).
// It hands the share to Android's ACTION_SEND chooser; when the user picks an app the chooser
// reports it (ACTION_SHARED, sent back through an IntentSender) and the listener gets success().
// A chooser that cannot start reports failure().
package cn.sharesdk.onekeyshare;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public class OnekeyShare {

	/** Broadcast sent (by the chooser) once an app has been picked for the share */
	public static final String ACTION_SHARED = "cn.sharesdk.onekeyshare.SHARED";

	/** Receiver of the share still waiting for the chooser; a newer share replaces it */
	private static BroadcastReceiver pending;

	private String title;
	private String text;
	private ShareListener shareListener;

	public void setTheme(OnekeyShareTheme theme) {
	}

	/** The chooser never signs in to a platform, so there is no single sign-on to turn off */
	public void disableSSOWhenAuthorize() {
	}

	public void setShareListener(ShareListener listener) {
		this.shareListener = listener;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	/** The link is already part of the text the callers set */
	public void setTitleUrl(String url) {
	}

	public void setText(String text) {
		this.text = text;
	}

	public void setSite(String site) {
	}

	public void setSiteUrl(String url) {
	}

	public void show(Context context) {
		final Context app = context.getApplicationContext();
		if (pending != null)
			app.unregisterReceiver(pending);
		BroadcastReceiver receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent intent) {
				app.unregisterReceiver(this);
				pending = null;
				if (shareListener != null)
					shareListener.success();
			}
		};
		app.registerReceiver(receiver, new IntentFilter(ACTION_SHARED), Context.RECEIVER_NOT_EXPORTED);
		pending = receiver;
		Intent send = new Intent(Intent.ACTION_SEND);
		send.setType("text/plain");
		send.putExtra(Intent.EXTRA_SUBJECT, title);
		send.putExtra(Intent.EXTRA_TEXT, text);
		PendingIntent shared = PendingIntent.getBroadcast(app, 0,
				new Intent(ACTION_SHARED).setPackage(app.getPackageName()),
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
		try {
			Intent chooser = Intent.createChooser(send, title, shared.getIntentSender());
			if (!(context instanceof android.app.Activity))
				chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(chooser);
		} catch (RuntimeException e) {
			app.unregisterReceiver(receiver);
			pending = null;
			if (shareListener != null)
				shareListener.failure();
		}
	}
}
