// Stand-in for xUtils 2 (com.lidroid.xutils) BitmapDisplayConfig: how BitmapUtils shows an image (loading drawable, original size).
package com.lidroid.xutils.bitmap;

import android.graphics.drawable.Drawable;

public class BitmapDisplayConfig {
	private Drawable loadingDrawable;
	private boolean showOriginal;

	public Drawable getLoadingDrawable() {
		return loadingDrawable;
	}

	public void setLoadingDrawable(Drawable loadingDrawable) {
		this.loadingDrawable = loadingDrawable;
	}

	public boolean isShowOriginal() {
		return showOriginal;
	}

	public void setShowOriginal(boolean showOriginal) {
		this.showOriginal = showOriginal;
	}
}
