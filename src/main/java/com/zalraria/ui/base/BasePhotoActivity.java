package com.zalraria.ui.base;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.Menu;
import android.view.View;
import android.widget.ImageButton;

import com.zalraria.ui.SelectPicPopupWindow;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Base for screens that take a photo with the camera app or pick one (SelectPicPopupWindow) and
 * show a thumbnail in an ImageButton,
 * then report the file path to the subclass.
 */
public abstract class BasePhotoActivity extends BaseActivity {
	private static final int CAPTURE_PICTURE_REQUEST_CODE = 1;
	private static final int REQUEST_PHOTO = 101;
	// 最后一次拍照的文件名
	private static String TEMP_FILE;
	// 当前预览的图片控件
	protected ImageButton mCurImg;

	// 保存图片宽度和高度
	private int width = 256;
	private int height = 192;

	/**
	 * Called only after the file has decoded and the button has been updated.
	 */
	public abstract void selectedPicPath(ImageButton imageButton, String picPath);

	private void setCurImage(String filePath) {
		setCurImage(this.mCurImg, filePath);
	}

	private void takePicture() {
		// The path is chosen before launch because the result handler reads it back. When an
		// output Uri is given, the camera returns no image data.
		TEMP_FILE = buildFileName();
		Intent cameraIntent = new Intent("android.media.action.IMAGE_CAPTURE");
		// "output" is the MediaStore.EXTRA_OUTPUT key, which tells the camera where to write the
		// full-size image.
		cameraIntent.putExtra("output", Uri.fromFile(new File(TEMP_FILE)));
		startActivityForResult(cameraIntent, CAPTURE_PICTURE_REQUEST_CODE);
	}

	public String buildFileName() {
		Date now = new Date();
		// Names have one-second resolution, so two photos taken in the same second share a file.
		SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmmss");
		String newpath = Environment.getExternalStorageDirectory() + "/";

		newpath = newpath + "zalraria/photo/";

		File zpath = new File(newpath);
		// mkdirs() returns false when the directory already exists; the result is not checked.
		zpath.mkdirs();
		return newpath + df.format(now) + ".jpg";
	}

	/**
	 * 为指定控件赋值进行拍照,使用当前的缩放大小
	 * 
	 * @param imageButton
	 */
	public void getPhoto(ImageButton imageButton) {
		mCurImg = imageButton;
		selectPicture();
	}

	/**
	 * 为指定控件赋值进行拍照,并设置缩放大小
	 * 
	 * @param imageButton
	 * 
	 * @param width
	 *            （图片宽度：如256）
	 * 
	 * @param height
	 *            (图片高度：如192)
	 */
	public void getPhoto(ImageButton imageButton, int width, int height) {
		mCurImg = imageButton;
		this.width = width;
		// The new size stays for later getPhoto(ImageButton) calls as well, not just this one.
		this.height = height;
		selectPicture();
	}

	/**
	 * 弹出选择窗口（拍照或相册），选中的文件路径由 onActivityResult 取回
	 */
	private void selectPicture() {
		startActivityForResult(new Intent(this, SelectPicPopupWindow.class), REQUEST_PHOTO);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// BaseActivity.onActivityResult is not called here, so returning from the camera does not
		// mark this activity current. onResume still does, when allowed.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case CAPTURE_PICTURE_REQUEST_CODE:
				try {
					setCurImage(TEMP_FILE);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				break;
			case REQUEST_PHOTO:
				setCurImage(data.getStringExtra(SelectPicPopupWindow.PICTURE_PATH));
				break;
			default:
				break;
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	/**
	 * The screen may be re-created (e.g. rotated) while the picker is open; the photo it returns
	 * then goes to the button of the same id, at the same size.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (mCurImg != null) {
			outState.putInt("cur_img", mCurImg.getId());
		}
		outState.putInt("width", width);
		outState.putInt("height", height);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		mCurImg = (ImageButton) findViewById(savedInstanceState.getInt("cur_img", View.NO_ID));
		width = savedInstanceState.getInt("width", width);
		height = savedInstanceState.getInt("height", height);
	}

	/**
	 * 设置控件图，可在子类方便重设控件宽度
	 * 
	 * @param imageButton
	 * @param filePath
	 */
	public void setCurImage(ImageButton imageButton, String filePath) {
		BitmapFactory.Options opt = new BitmapFactory.Options();
		// 将inSampleSize设为一个2的幂次，宽高各取原来的1/4，防止Out Of Memory的发生
		opt.inSampleSize = 4;
		Bitmap bitmap = BitmapFactory.decodeFile(filePath, opt);
		// A decode failure leaves the button unchanged and skips selectedPicPath. This covers a
		// missing file or a cancelled shot.
		if (bitmap != null) {
			// The tag keeps the source file path so the picture can be found later from the
			// button.
			imageButton.setTag(filePath);
			// Crops to the configured size, 256x192 unless getPhoto set another.
			imageButton.setImageBitmap(ThumbnailUtils.extractThumbnail(bitmap, width, height));
			bitmap.recycle();
			selectedPicPath(imageButton, filePath);
		}

	}
}
