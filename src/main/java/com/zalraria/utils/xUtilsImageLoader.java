/*
 * Wraps an xUtils BitmapUtils with its disk cache enabled, so ImageViews can be filled from a URI.
 * The plain display call attaches CustomBitmapLoadCallBack, which fades each loaded bitmap in
 * through fadeInDisplay. The other overload lets a caller supply its own callback. The BitmapUtils
 * is exposed and replaceable, and both display calls use whichever instance is current.
 */
package com.zalraria.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Environment;
import android.widget.ImageView;

import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.bitmap.BitmapDisplayConfig;
import com.lidroid.xutils.bitmap.callback.BitmapLoadFrom;
import com.lidroid.xutils.bitmap.callback.DefaultBitmapLoadCallBack;
import com.zalraria.ui.App;

public class xUtilsImageLoader {

    private Context mContext;

    private BitmapUtils bitmapUtils;

    /**
     * Bottom layer of every fade-in; this one static instance is shared by all transitions.
     */
    private static final ColorDrawable TRANSPARENT_DRAWABLE = new ColorDrawable(android.R.color.transparent);

    /**
     * Cache files go on external storage when it is mounted. Otherwise they go under the app's
     * internal files directory, and both locations use the same "/zalraria/cache/" subpath.
     */
    public xUtilsImageLoader(Context context) {
        this.mContext = context;
        String filepath;
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) && Environment.getExternalStorageDirectory().exists()) {
            filepath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/zalraria/cache/";
        } else {
            filepath = App.getInstance().getApplicationContext().getFilesDir().getAbsolutePath() + "/zalraria/cache/";
        }
        bitmapUtils = new BitmapUtils(mContext, filepath);
        bitmapUtils.configDiskCacheEnabled(true);
        bitmapUtils.configDefaultShowOriginal(true);
    }

    public void display(ImageView imageView, String uri) {
        // A new callback object is created for each call, so no state carries over between images.
        bitmapUtils.display(imageView, uri, new CustomBitmapLoadCallBack());
    }

    public void display(ImageView imageView, String uri, DefaultBitmapLoadCallBack<ImageView> callBack) {
        bitmapUtils.display(imageView, uri, callBack);
    }

    /**
     * Only completion is handled here. The progress and failure hooks have empty bodies, so this
     * callback does nothing while loading or when a load fails.
     */
    public class CustomBitmapLoadCallBack extends DefaultBitmapLoadCallBack<ImageView> {
        @Override
        public void onLoadCompleted(ImageView container, String uri, Bitmap bitmap, BitmapDisplayConfig config, BitmapLoadFrom from) {
            fadeInDisplay(container, bitmap);
        }

        @Override
        public void onLoading(ImageView container, String uri, BitmapDisplayConfig config, long total, long current) {

        }

        @Override
        public void onLoadFailed(ImageView container, String uri, Drawable drawable) {

        }
    }

    public void fadeInDisplay(ImageView imageView, Bitmap bitmap) {
        final TransitionDrawable transitionDrawable = new TransitionDrawable(
                new Drawable[]{
                        TRANSPARENT_DRAWABLE,
                        new BitmapDrawable(imageView.getResources(), bitmap)
                });
        imageView.setImageDrawable(transitionDrawable);
        // Crossfades from the transparent layer to the new bitmap over 500 milliseconds.
        transitionDrawable.startTransition(500);
    }

    public BitmapUtils getBitmapUtils() {
        return bitmapUtils;
    }

    /**
     * Replaces the instance both display overloads use. The passed instance keeps its own cache
     * path and settings rather than those set in the constructor.
     */
    public void setBitmapUtils(BitmapUtils bitmapUtils) {
        this.bitmapUtils = bitmapUtils;
    }
}
