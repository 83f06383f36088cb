/*
 * Builds a dialog from an inflated layout. The Builder setters only store values and return the
 * builder for chaining. create inflates the layout and fills in the title, the icon, the message
 * and an optional content view. It then sizes the content area, wires up to two buttons and
 * returns a new dialog on each call.
 */
package com.zalraria.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalraria.oem.yiqufu.R;

/**
 * 通用对话框：标题、图标、消息或自定义内容视图，以及确定/取消两个按钮
 */
public class CustomDialog extends Dialog {

	public CustomDialog(Context context) {
		super(context);
	}

	public static class Builder {
		private final Context context;
		private String title;
		private String message;
		/**
		 * 0 means no icon, and create shows the icon view only for a nonzero id.
		 */
		private int icon = 0;
		private String positiveText, negativeText;
		private DialogInterface.OnClickListener positiveListener, negativeListener;
		private View contentView;
		/**
		 * Height in pixels. 0 or less keeps the height set in the layout.
		 */
		private int contentLayoutHeight = 0;

		public Builder(Context context) {
			this.context = context;
		}

		public Builder setTitle(String title) {
			this.title = title;
			return this;
		}

		public Builder setMessage(String message) {
			this.message = message;
			return this;
		}

		public Builder setIcon(int icon) {
			this.icon = icon;
			return this;
		}

		public Builder setPositiveButton(String text, DialogInterface.OnClickListener listener) {
			this.positiveText = text;
			this.positiveListener = listener;
			return this;
		}

		public Builder setNegativeButton(String text, DialogInterface.OnClickListener listener) {
			this.negativeText = text;
			this.negativeListener = listener;
			return this;
		}

		public Builder setContentView(View view) {
			this.contentView = view;
			return this;
		}

		/** 内容区高度（px） */
		public Builder setContentLayoutHeight(int height) {
			this.contentLayoutHeight = height;
			return this;
		}

		public CustomDialog create() {
			final CustomDialog dialog = new CustomDialog(context);
			// The no-title feature has to be requested before setContentView, which is why create
			// calls setContentView last.
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			View layout = LayoutInflater.from(context).inflate(R.layout.dialog_custom, null);
			((TextView) layout.findViewById(R.id.dialog_title)).setText(title);
			if (icon != 0) {
				ImageView iconView = (ImageView) layout.findViewById(R.id.dialog_icon);
				iconView.setImageResource(icon);
				iconView.setVisibility(View.VISIBLE);
			}
			((TextView) layout.findViewById(R.id.dialog_message)).setText(message);
			FrameLayout content = (FrameLayout) layout.findViewById(R.id.dialog_content);
			// A custom view replaces whatever the content frame already holds and fills it. The
			// message text is still set in that case.
			if (contentView != null) {
				content.removeAllViews();
				content.addView(contentView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.MATCH_PARENT));
			}
			// This applies even when no custom view was set. The params object is changed in place
			// before the layout is attached to the dialog.
			if (contentLayoutHeight > 0)
				content.getLayoutParams().height = contentLayoutHeight;
			initButton(dialog, (Button) layout.findViewById(R.id.dialog_positive), positiveText, positiveListener,
					DialogInterface.BUTTON_POSITIVE);
			initButton(dialog, (Button) layout.findViewById(R.id.dialog_negative), negativeText, negativeListener,
					DialogInterface.BUTTON_NEGATIVE);
			dialog.setContentView(layout);
			return dialog;
		}

		private void initButton(final CustomDialog dialog, Button button, String text,
				final DialogInterface.OnClickListener listener, final int which) {
			// A null text leaves the button as the layout defines it, with no text and no click
			// handler, while an empty string still shows the button.
			if (text == null)
				return;
			button.setText(text);
			button.setVisibility(View.VISIBLE);
			// A click only calls the listener with BUTTON_POSITIVE or BUTTON_NEGATIVE and does not
			// dismiss the dialog, so a listener that wants it closed must call dismiss. A null
			// listener makes the button do nothing.
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (listener != null)
						listener.onClick(dialog, which);
				}
			});
		}
	}
}
