/*
 * Downscales image files for upload, encodes them as JPEG bytes or Base64 text, and saves, deletes
 * or registers image files on storage. Every bitmapTo* method decodes through getSmallBitmap,
 * which samples with calculateInSampleSize, and then compresses at quality 50. saveBitmap names
 * its files with PayUtils.getUUID.
 */
package com.zalraria.utils;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.util.Base64;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

public class PictureUtils {

	public static final String SAVE_PATH = Environment
			.getExternalStorageDirectory().getPath() + "//zalraria//";

	public static byte[] bitmapToBytes(String pathName) {
		Bitmap bitmap = getSmallBitmap(pathName);
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 50, baos);
		byte[] bs = baos.toByteArray();
		return bs;
	}

	public static byte[] bitmapToBytes(String pathName, int width, int height) {
		Bitmap bitmap = getSmallBitmap(pathName, width, height);
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 50, baos);
		byte[] bs = baos.toByteArray();
		return bs;
	}

	public static String bitmapToString(String pathName) {
		Bitmap bitmap = getSmallBitmap(pathName);
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 50, baos);
		byte[] bs = baos.toByteArray();
		String s = Base64.encodeToString(bs, 0);
		return s;
	}

	public static int calculateInSampleSize(BitmapFactory.Options options,
			int reqWidth, int reqHeight) {
		final int height = options.outHeight;
		final int width = options.outWidth;
		int inSampleSize = 1;
		// Picks the smaller rounded ratio so that neither side ends up below the request. A
		// 1920x1080 image against 480x480 gives a width ratio of 4 and a height ratio of
		// round(2.25)=2, so 2 is used. Images already within bounds keep 1.
		if (height > reqHeight || width > reqWidth) {
			final int heightRatio = Math.round((float) height
					/ (float) reqHeight);
			final int widthRatio = Math.round((float) width
					/ (float) reqWidth);

			inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
		}
		return inSampleSize;
	}

	public static void deleteTempFile(String pathName) {
		File temp = new File(pathName);
		if (temp.exists()) {
			temp.delete();
		}
	}

	public static void galleryAddPic(Context context, String pathName) {
		Intent mediaScanIntent = new Intent(
				Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
		File f = new File(pathName);
		Uri contentUri = Uri.fromFile(f);
		mediaScanIntent.setData(contentUri);
		// Asks the media scanner to index the file so gallery apps list it.
		context.sendBroadcast(mediaScanIntent);
	}

	public static File getAlbumDir() {
		File storageDir = new File(
				Environment
						.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
				getAlbumName());
		if (!storageDir.exists()) {
			// The album directory is created on first use under the public Pictures directory.
			storageDir.mkdirs();
		}
		return storageDir;
	}

	public static String getAlbumName() {
		return "sheguantong";
	}

	public static Bitmap getSmallBitmap(String pathName) {
		final int REQ_WIDTH = 480;
		final int REQ_HEIGHT = 480;
		return getSmallBitmap(pathName, REQ_WIDTH, REQ_HEIGHT);
	}

	public static Bitmap getSmallBitmap(String pathName, int width, int height) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// The first pass reads only the dimensions into options. inJustDecodeBounds must be
		// cleared before the second pass, or no pixels would be decoded.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(pathName, options);
		options.inSampleSize = calculateInSampleSize(options, width, height);
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(pathName, options);
	}

	public static String saveBitmap(Bitmap mBitmap) {
		File file = new File(SAVE_PATH);
		if (!file.exists()) {
			file.mkdirs();
		}

		// A fresh UUID name keeps saved images from overwriting one another.
		String path = SAVE_PATH + PayUtils.getUUID() + ".jpg";
		try {
			File fileImage = new File(path);
			if (fileImage.exists()) {
				fileImage.delete();
			}
			BufferedOutputStream out = new BufferedOutputStream(
					new FileOutputStream(fileImage));
			mBitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
			out.flush();
			out.close();
		} catch (Exception e) {
			// Any failure while writing returns null instead of a path.
			return null;
		}
		return path;
	}

}
