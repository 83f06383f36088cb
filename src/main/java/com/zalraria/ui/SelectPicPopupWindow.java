/*
 * A dialog-style screen that gets one picture path either from the camera or from the in-app photo
 * selector. onClick launches the chosen source for a result, and onActivityResult turns that
 * result into the PICTURE_PATH extra on the launching intent before finishing. The camera path
 * depends on TEMP_FILE being set before launch and surviving in saved state until the result
 * arrives. A touch that no control handles closes the screen with no result.
 */
package com.zalraria.ui;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.zalraria.oem.yiqufu.R;
import com.zalraria.photoselector.model.PhotoModel;
import com.zalraria.photoselector.ui.PhotoSelectorActivity;
import com.zalraria.ui.base.BaseActivity;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * Dialog-style activity that offers a camera capture or a gallery pick. Both sources return the
 * file path under PICTURE_PATH with result code RESULT_OK.
 */
public class SelectPicPopupWindow extends BaseActivity implements View.OnClickListener {

	public static final String PICTURE_PATH = "photo_path";
	/**
	 * Set just before the camera is launched and read back in onActivityResult to locate the
	 * captured file. It is kept in the saved state too, for a process started anew while the camera
	 * was open.
	 */
	private static String TEMP_FILE ;
	/**
	 * The two request codes split onActivityResult, but any code other than the capture code is
	 * read as a selector result.
	 */
	private final static int CAPTURE_PICTURE_REQUEST_CODE = 0x01;
	private final static int PHOTO_SELECTOR_REQUEST_CODE = 0x02;
	private Button btn_take_photo, btn_pick_photo, btn_cancel;
	private LinearLayout layout;
	/**
	 * The launching intent is reused as the result intent, so the caller's own extras come back
	 * along with PICTURE_PATH.
	 */
	private Intent intent;

	/**
	 * Names are timestamps to the second under zalraria/photo/ on external storage, so two captures
	 * in the same second share one file. The folder is created if it is absent.
	 */
	public String buildFileName() {

		Date date = new Date();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");

		// 使用我们应用程序的文件夹
		String sdPath = Environment.getExternalStorageDirectory() + "/";
		String approot = sdPath + "zalraria/photo/";

		// 确保文件夹被创建
		File photoDir = new File(approot);
		photoDir.mkdirs();

		return approot + sdf.format(date) + ".jpg";
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Restores the pending capture path if the activity was recreated while the camera was in
		// front.
		if (savedInstanceState != null) {
			TEMP_FILE = savedInstanceState.getString(PICTURE_PATH);
		}
		setContentView(R.layout.activity_photo_options);
		initView();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString(PICTURE_PATH, TEMP_FILE);
	}

	@Override
	protected void initView() {
		super.initView();

		if (!isLoginAndLoadConfig()) {
			finish();
		}

		intent = getIntent();
		btn_take_photo = (Button) this.findViewById(R.id.btn_take_photo);
		btn_pick_photo = (Button) this.findViewById(R.id.btn_pick_photo);
		btn_cancel = (Button) this.findViewById(R.id.btn_cancel);
		layout = (LinearLayout) findViewById(R.id.pop_layout);

		// A tap on the panel itself only shows a hint toast; touches outside it fall through to
		// onTouchEvent and close the window.
		layout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Toast.makeText(getApplicationContext(), "提示：点击窗口外部关闭窗口", Toast.LENGTH_SHORT).show();
			}
		});
		btn_cancel.setOnClickListener(this);
		btn_pick_photo.setOnClickListener(this);
		btn_take_photo.setOnClickListener(this);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// On a cancelled or failed result the window stays open, so the user can pick again.
		if (resultCode == Activity.RESULT_OK) {
			if (requestCode == CAPTURE_PICTURE_REQUEST_CODE) {
				// If the camera wrote no file, the activity still finishes, but with no result
				// set, so the caller sees RESULT_CANCELED.
				File f = new File(TEMP_FILE);
				if (f.exists()) {
					String path = f.getPath();
					Bundle bundle = new Bundle();
					bundle.putString(PICTURE_PATH, path);
					intent.putExtras(bundle);
					setResult(RESULT_OK, intent);
				}
			} else {
				// The selector returns a serializable list under "photos"; since key_max is 1,
				// only the first entry's original path is used.
				if (data != null && data.getExtras() != null) {
					Bundle bundle = data.getExtras();
					@SuppressWarnings("unchecked")
					List<PhotoModel> source = (List<PhotoModel>) bundle.getSerializable("photos");
					if (source != null && !source.isEmpty()) {
						Bundle bundle2 = new Bundle();
						bundle2.putString(PICTURE_PATH, source.get(0).getOriginalPath());
						intent.putExtras(bundle2);
						setResult(RESULT_OK, intent);
					}

				}
			}
			finish();
		}
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_take_photo:
			try {
				// A fresh timestamped name is stored before launching, so onActivityResult can
				// find the file by path instead of reading the returned data.
				TEMP_FILE = buildFileName();
				Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				// EXTRA_OUTPUT makes the camera write the full image to this file.
				intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(TEMP_FILE)));
				startActivityForResult(intent, CAPTURE_PICTURE_REQUEST_CODE);
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		case R.id.btn_pick_photo:
			try {
				Intent intent = new Intent(this, PhotoSelectorActivity.class);
				// "key_max" set to 1 limits the selector to a single photo.
				intent.putExtra("key_max", 1);
				intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				startActivityForResult(intent, PHOTO_SELECTOR_REQUEST_CODE);
			} catch (ActivityNotFoundException e) {
				e.printStackTrace();
			}
			break;
		case R.id.btn_cancel:
			finish();
			break;
		default:
			break;
		}

	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

	}

	/*
	 * 重写touch事件：触摸未被界面控件处理时关闭窗口
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Any touch reaching this handler ends the screen without a result, and returning true
		// marks the event consumed.
		finish();

		return true;
	}

}
