// Stand-in for xUtils 2 (com.lidroid.xutils) BitmapUtils: loads an image from a URL or a file on a background
// thread (with memory and optional disk cache) and reports it to the callback on the main looper.
package com.lidroid.xutils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.view.View;
import android.widget.ImageView;

import com.lidroid.xutils.bitmap.BitmapDisplayConfig;
import com.lidroid.xutils.bitmap.callback.BitmapLoadFrom;
import com.lidroid.xutils.bitmap.callback.DefaultBitmapLoadCallBack;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class BitmapUtils {
	private static final ExecutorService EXECUTOR = Executors.newFixedThreadPool(3);
	/**
	 * Holds at most 32 bitmaps, counted by entry whatever their byte size; xUtils bounds its
	 * memory cache by bytes.
	 */
	private static final LruCache<String, Bitmap> MEMORY = new LruCache<String, Bitmap>(32);
	/** The last uri asked for each view, so a recycled view only shows its latest image. */
	private static final Map<View, String> PENDING = Collections.synchronizedMap(new WeakHashMap<View, String>());
	private final Context context;
	private final String diskCachePath;
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private final BitmapDisplayConfig defaultConfig = new BitmapDisplayConfig();
	private boolean diskCacheEnabled;

	public BitmapUtils(Context context, String diskCachePath) {
		this.context = context;
		this.diskCachePath = diskCachePath;
	}

	public BitmapUtils configDiskCacheEnabled(boolean enabled) {
		this.diskCacheEnabled = enabled;
		return this;
	}

	public BitmapUtils configDefaultShowOriginal(boolean showOriginal) {
		defaultConfig.setShowOriginal(showOriginal);
		return this;
	}

	public BitmapUtils configDefaultLoadingImage(int resId) {
		defaultConfig.setLoadingDrawable(context.getResources().getDrawable(resId, null));
		return this;
	}

	public <T extends View> void display(final T container, final String uri, final DefaultBitmapLoadCallBack<T> callBack) {
		final BitmapDisplayConfig config = defaultConfig;
		PENDING.put(container, uri);
		if (uri == null || uri.length() == 0) {
			// Every failure in this stub passes a null drawable, so the default callback clears
			// the view; xUtils passes the configured load-failed drawable.
			callBack.onLoadFailed(container, uri, null);
			return;
		}
		Bitmap cached = MEMORY.get(uri);
		if (cached != null) {
			callBack.onLoadCompleted(container, uri, cached, config, BitmapLoadFrom.MEMORY_CACHE);
			return;
		}
		if (config.getLoadingDrawable() != null && container instanceof ImageView) {
			((ImageView) container).setImageDrawable(config.getLoadingDrawable());
		}
		final int width = container.getWidth(), height = container.getHeight();
		EXECUTOR.execute(new Runnable() {
			@Override
			public void run() {
				BitmapLoadFrom from = BitmapLoadFrom.URI;
				Bitmap bitmap = null;
				try {
					File cacheFile = diskCacheEnabled && diskCachePath != null ? new File(diskCachePath, Integer.toHexString(uri.hashCode())) : null;
					byte[] data;
					if (cacheFile != null && cacheFile.exists()) {
						data = read(new FileInputStream(cacheFile));
						from = BitmapLoadFrom.DISK_CACHE;
					} else if (uri.startsWith("http://") || uri.startsWith("https://")) {
						HttpURLConnection conn = (HttpURLConnection) new URL(uri).openConnection();
						conn.setConnectTimeout(15000);
						conn.setReadTimeout(30000);
						data = read(conn.getInputStream());
						conn.disconnect();
						if (cacheFile != null) {
							cacheFile.getParentFile().mkdirs();
							FileOutputStream out = new FileOutputStream(cacheFile);
							out.write(data);
							out.close();
						}
					} else {
						data = read(new FileInputStream(uri.startsWith("file://") ? uri.substring(7) : uri));
					}
					bitmap = decode(data, config.isShowOriginal() ? 0 : width, config.isShowOriginal() ? 0 : height);
				} catch (Exception e) {
					bitmap = null;
				}
				final Bitmap result = bitmap;
				final BitmapLoadFrom loadFrom = from;
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						if (!uri.equals(PENDING.get(container))) return;
						if (result == null) {
							callBack.onLoadFailed(container, uri, null);
						} else {
							MEMORY.put(uri, result);
							long size = result.getByteCount();
							callBack.onLoading(container, uri, config, size, size);
							callBack.onLoadCompleted(container, uri, result, config, loadFrom);
						}
					}
				});
			}
		});
	}

	private static Bitmap decode(byte[] data, int width, int height) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		if (width > 0 && height > 0) {
			opts.inJustDecodeBounds = true;
			BitmapFactory.decodeByteArray(data, 0, data.length, opts);
			int sample = 1;
			while (opts.outWidth / (sample * 2) >= width && opts.outHeight / (sample * 2) >= height) sample *= 2;
			opts = new BitmapFactory.Options();
			opts.inSampleSize = sample;
		}
		return BitmapFactory.decodeByteArray(data, 0, data.length, opts);
	}

	private static byte[] read(InputStream in) throws java.io.IOException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			int n;
			while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
			return out.toByteArray();
		} finally {
			in.close();
		}
	}
}
