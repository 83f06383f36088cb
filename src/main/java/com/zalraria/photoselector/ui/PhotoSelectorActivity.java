/*
 * Shows a grid of image files found on the device and returns the one the user taps. onCreate
 * first fills the path list and shows the empty-state text only when nothing was found. It then
 * binds the list to the grid through the inner adapter, which reads the same list for each cell
 * and decodes a scaled-down bitmap. Tapping a cell wraps that path in a one-element list of
 * PhotoModel and finishes with RESULT_OK. The back button finishes without setting a result.
 */
package com.zalraria.photoselector.ui;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.zalraria.oem.yiqufu.R;
import com.zalraria.photoselector.model.PhotoModel;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 从相册（MediaStore）和图片目录中选一张图片，以 "photos"（List&lt;PhotoModel&gt;）返回 RESULT_OK
 */
public class PhotoSelectorActivity extends Activity {

	/**
	 * Filled once by loadPaths before the adapter is attached; grid positions index straight into
	 * it.
	 */
	private final List<String> paths = new ArrayList<String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_photo_selector);
		findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		loadPaths();
		findViewById(R.id.text_no_photo).setVisibility(paths.isEmpty() ? View.VISIBLE : View.GONE);
		GridView grid = (GridView) findViewById(R.id.grid_photos);
		grid.setAdapter(new PhotoAdapter());
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				ArrayList<PhotoModel> photos = new ArrayList<PhotoModel>();
				photos.add(new PhotoModel(paths.get(position)));
				Bundle bundle = new Bundle();
				bundle.putSerializable("photos", photos);
				setResult(RESULT_OK, new Intent().putExtras(bundle));
				finish();
			}
		});
	}

	/** 相册中的图片（新的在前），再加上图片目录中相册没有的图片 */
	private void loadPaths() {
		Cursor cursor = null;
		try {
			// Asks only for the file path column, newest first by DATE_ADDED. A failed query is
			// printed and the directory scan below still runs.
			cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
					new String[] { MediaStore.Images.Media.DATA }, null, null,
					MediaStore.Images.Media.DATE_ADDED + " DESC");
			while (cursor != null && cursor.moveToNext())
				paths.add(cursor.getString(0));
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null)
				cursor.close();
		}
		// Only plain files ending in .jpg, .jpeg or .png are added, in any letter case, and only
		// paths the media query did not already return. listFiles gives null when the folder is
		// missing or unreadable.
		File[] files = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).listFiles();
		if (files != null) {
			for (File file : files) {
				String name = file.getName().toLowerCase();
				// contains searches the list linearly, so each file costs one pass over all the
				// paths found so far.
				if (file.isFile() && !paths.contains(file.getAbsolutePath())
						&& (name.endsWith(".jpg") || name.endsWith(".jpeg") || name.endsWith(".png")))
					paths.add(file.getAbsolutePath());
			}
		}
	}

	private class PhotoAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return paths.size();
		}

		@Override
		public Object getItem(int position) {
			return paths.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled cell is reused only if it is an ImageView; otherwise a new one is made.
			ImageView image = convertView instanceof ImageView ? (ImageView) convertView : new ImageView(PhotoSelectorActivity.this);
			// Cells are a third of the grid's width. Before the grid is laid out its width is 0,
			// and a 240-pixel cell is used instead.
			int size = parent.getWidth() > 0 ? parent.getWidth() / 3 : 240;
			image.setLayoutParams(new GridView.LayoutParams(size, size));
			image.setScaleType(ImageView.ScaleType.CENTER_CROP);
			// 按缩略图大小缩小采样，避免大图占用内存
			BitmapFactory.Options options = new BitmapFactory.Options();
			// This first decode only reads the image size, so inSampleSize can be chosen without
			// loading any pixels.
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(paths.get(position), options);
			// Example: a 3000x2000 photo in 240-pixel cells gives min 2000 / 240 = 8, so it
			// decodes at about 375x250. An image smaller than the cell divides to 0, and Math.max
			// keeps the sample at 1.
			options.inSampleSize = Math.max(1, Math.min(options.outWidth, options.outHeight) / size);
			options.inJustDecodeBounds = false;
			image.setImageBitmap(BitmapFactory.decodeFile(paths.get(position), options));
			return image;
		}
	}
}
