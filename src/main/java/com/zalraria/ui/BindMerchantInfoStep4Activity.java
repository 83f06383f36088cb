/*
 * Collects four photos (ID front, ID back, bank card, hand-held ID) for a merchant record and
 * submits them with the record's text fields. Choosing a photo stores its path in the shared
 * MerchantInfo at once, then processPic converts it to bytes on its own thread. upload checks that
 * all four paths are set, shows a progress dialog and starts regMerc on a worker thread. regMerc
 * waits for the bytes, sends one multipart request and reports the JSON result through dialogs
 * posted to the UI thread. onDestroy sets isQuit so a waiting regMerc gives up.
 */
package com.zalraria.ui;

import android.app.ProgressDialog;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.zalraria.common.Constants;
import com.zalraria.model.MerchantInfo;
import com.zalraria.oem.yiqufu.R;
import com.zalraria.ui.base.BasePhotoActivity;
import com.zalraria.utils.DialogUtils;
import com.zalraria.utils.HttpUtils;
import com.zalraria.utils.PictureUtils;
import com.zalraria.utils.UserUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class BindMerchantInfoStep4Activity extends BasePhotoActivity {

	/**
	 * Written on the UI thread and read by regMerc's polling loop on a worker thread; initView
	 * resets it to false.
	 */
	private boolean isQuit = false;
	@ViewInject(R.id.img_id_card_a) private ImageButton imgIdCardA;
	@ViewInject(R.id.img_id_card_b) private ImageButton imgIdCardB;
	@ViewInject(R.id.img_card_a) private ImageButton imgCardA;
	@ViewInject(R.id.img_hand_held_id) private ImageButton imgHandheldId;
	@ViewInject(R.id.btn_upload) private Button btnUpload;
	@ViewInject(R.id.layout_photo_tip) private RelativeLayout layoutPhotoTip;
	@ViewInject(R.id.tv_photo_help) private TextView tvPhotoHelp;
	/**
	 * Shared across threads: processPic writes bytes or clears paths from its own threads, regMerc
	 * reads them, and the UI thread sets paths.
	 */
	MerchantInfo merchantInfo;
	/**
	 * Created by upload, replaced by regMerc with an uploading message, and dismissed after the
	 * post or on an error.
	 */
	ProgressDialog progressDialog;
	
	/**
	 * Does nothing on click, so closing any alert leaves the screen open for another try.
	 */
	private DialogUtils.DialogListener dialogListener=new DialogUtils.DialogListener () {
		public void onClick(int tag) {
		}
	}; 
	
	@Override
	protected void initView() {
		super.initView();
		if ( !this.isLoginAndLoadConfig()) {
			finish();
		}

		// Without merchant info the screen closes with RESULT_CANCELED; assigning an empty object
		// first keeps merchantInfo non-null for code that still reads it.
		merchantInfo = App.getInstance().getMerchantInfo();
		if ( merchantInfo == null ) {
			merchantInfo = new MerchantInfo();
			setResult(RESULT_CANCELED);
			finish();
		} else {
			findViewById(R.id.btn_back).setOnClickListener(mlistener);
			imgIdCardA.setOnClickListener(mlistener);
			imgIdCardB.setOnClickListener(mlistener);
			imgCardA.setOnClickListener(mlistener);
			imgHandheldId.setOnClickListener(mlistener);
			btnUpload.setOnClickListener(mlistener);
			layoutPhotoTip.setOnClickListener(mlistener);
			tvPhotoHelp.setOnClickListener(mlistener);
			isQuit = false;

			// Restores previews for paths already stored; a null or empty path keeps the button's
			// default image.
			if ( merchantInfo.identityPicAPath != null && !merchantInfo.identityPicAPath.isEmpty() ) {
				setCurImage(imgIdCardA, merchantInfo.identityPicAPath);
			}

			if ( merchantInfo.identityPicBPath != null && !merchantInfo.identityPicBPath.isEmpty() ) {
				setCurImage(imgIdCardB, merchantInfo.identityPicBPath);
			}

			if ( merchantInfo.bankCardPicPath != null && !merchantInfo.bankCardPicPath.isEmpty() ) {
				setCurImage(imgCardA, merchantInfo.bankCardPicPath);
			}

			if ( merchantInfo.handheldIdPicPath != null && !merchantInfo.handheldIdPicPath.isEmpty() ) {
				setCurImage(imgHandheldId, merchantInfo.handheldIdPicPath);
			}
		}

	}

	/**
	 * Tapping the hand-held ID button only shows the tip overlay, and tapping the overlay hides it
	 * and then opens the picker. The default branch is reached by the ID front, ID back and bank
	 * card buttons, so the ImageButton cast holds.
	 */
	private View.OnClickListener mlistener=new View.OnClickListener() {
		
		public void onClick(View view) {
			switch (view.getId()) {
				case R.id.img_hand_held_id:
					layoutPhotoTip.setVisibility(View.VISIBLE);
					break;
				case R.id.btn_upload:
					upload();
					break;
				case R.id.tv_photo_help:
					// Opens a bundled HTML page in the app's web activity.
					WebBrowserActivity.showWebActivity(BindMerchantInfoStep4Activity.this, "拍照指南", "file:///android_asset/main/photo_help.html");
					break;
				case R.id.layout_photo_tip:
					layoutPhotoTip.setVisibility(View.GONE);
					getPhoto(imgHandheldId);
					break;
				case R.id.btn_back:
					setResult(RESULT_CANCELED);
					finish();
					break;
				default:
					getPhoto((ImageButton)view);
			}
		}
	};

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bind_merchant_info_step4);
		ViewUtils.inject(this);
		initView();
	}

	
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}
	
	@Override
	protected void onDestroy() {
		// A regMerc loop still polling sees this within its next 300 ms wait and returns without
		// posting.
		isQuit = true;
		super.onDestroy();
	}


	/**
	 * Converts the picture off the UI thread and stores the bytes in slot idx (1 ID front, 2 ID
	 * back, 3 bank card, 4 hand-held ID). Other values are ignored, and a failed conversion clears
	 * the slot's path, so the photo counts as not chosen.
	 */
	public void processPic(final int idx, final String path) {
		// Conversion runs off the UI thread; the result goes straight into merchantInfo, where
		// regMerc's loop picks it up.
		new Thread(new Runnable() {
			public void run() {
				try {
					byte[] data = PictureUtils.bitmapToBytes(path);

					if (idx == 1 ) {
						merchantInfo.identityPicA = data;
					} else if ( idx == 2 ) {
						merchantInfo.identityPicB = data;
					} else if ( idx == 3 ) {
						merchantInfo.bankCardPic = data;
					} else if ( idx == 4 ) {
						merchantInfo.handheldIdPic = data;
					}
				} catch (Exception e) {
					// Clearing the path is the signal regMerc's loop treats as a read failure,
					// since the bytes stay null.
					if (idx == 1 ) {
						merchantInfo.identityPicAPath = null;
					} else if ( idx == 2 ) {
						merchantInfo.identityPicBPath = null;
					} else if ( idx == 3 ) {
						merchantInfo.bankCardPicPath = null;
					} else if ( idx == 4 ) {
						merchantInfo.handheldIdPicPath = null;
					}
				}
			}
		}).start();
	}



	
	/**
	 * Runs on the worker thread from upload, so it may block; every UI change is posted with
	 * runOnUiThread.
	 */
	public void regMerc() {
		
		String url = Constants.EPAY_URL;
		
		
		runOnUiThread(new Runnable(){
			public void run() {
				try {
					// Swaps the image-processing dialog that upload showed for an uploading
					// dialog; any exception is ignored so the upload still proceeds.
					progressDialog.dismiss();
					progressDialog=progressDialog.show(BindMerchantInfoStep4Activity.this,"","正在上传商户信息，请稍后...");
				} catch (Exception e) {
					// ignore 
				}
			}
		});
		
		// Photo paths are set at once but bytes arrive later from processPic, so this polls every
		// 300 ms. It exits when all four arrays are non-null, when a photo could not be read
		// (processPic cleared its path), or when the screen has been closed.
		while (true ) {
			if ( merchantInfo.identityPicA != null &&
					merchantInfo.identityPicB != null &&
					merchantInfo.bankCardPic != null &&
					merchantInfo.handheldIdPic != null ) {
				break;
			} else if ( TextUtils.isEmpty(merchantInfo.identityPicAPath) ||
					TextUtils.isEmpty(merchantInfo.identityPicBPath) ||
					TextUtils.isEmpty(merchantInfo.bankCardPicPath) ||
					TextUtils.isEmpty(merchantInfo.handheldIdPicPath) ) {
				runOnUiThread(new Runnable() {
					public void run() {
						if ( progressDialog != null )
							progressDialog.dismiss();
						DialogUtils.alertDialog("错误提示","照片读取失败，请重新选择!",
								R.drawable.icon_error, BindMerchantInfoStep4Activity.this, dialogListener);
					}
				});
				// Returns without posting; choosing the photo again sets a new path and starts a
				// fresh conversion.
				return;
			} else if ( isQuit ) {
				// Returns silently because the activity is already destroyed and has nothing to
				// show a dialog on.
				return;
			} else {
				try {
					Thread.sleep(300);// 等待图片处理完毕
				} catch (InterruptedException e) {
					// ignore
				}
			}
		}
		
		
		String merName = merchantInfo.merchantName;
		String organId= merchantInfo.organId;
		String cardName =  merchantInfo.userName;
		String cardNum = merchantInfo.IdNo;
		String bankName= merchantInfo.bankName;
		// Concatenating with "" turns these fields into strings whatever their type, e.g. a code
		// of 123 is sent as "123".
		String bankCode= "" + merchantInfo.bankCode;
		String cardno= merchantInfo.accNo;
		String name= merchantInfo.accName;
		String address= merchantInfo.address;
		String cityId = "" + merchantInfo.cityCode;
		// The phone number comes from the logged-in user, not from merchantInfo.
		String mobile = App.getInstance().getUserInfo().getTel();


        String bankBranchCode = merchantInfo.bankBranchCode;
        String bankBranch = merchantInfo.bankBranch;
        String bankCityCode = "" + merchantInfo.bankCityCode;

		String creditCardNo = merchantInfo.creditCardNo;
		String creditCardReservedTel = ""+merchantInfo.creditCardReservedTel;

		
		// Each byte array goes as a separate part under the server's field name; the bank card
		// photo is sent as "bankPicA".
		Map<String,Object> pics = new HashMap<String, Object>();
		pics.put("identityPicA", merchantInfo.identityPicA);
		pics.put("identityPicB", merchantInfo.identityPicB);
		pics.put("bankPicA", merchantInfo.bankCardPic);
		pics.put("handheldIdPic", merchantInfo.handheldIdPic);	
		
		
		// "cmd" picks the server operation; any text field left unset is put as null.
		Map<String,String> form = new HashMap<String, String>();
		form.put("cmd", "regMerchant");
		form.put("userName", cardName);
		form.put("merchantName", merName);
		form.put("organId", organId);
		form.put("identityNo", cardNum);
		form.put("bankName", bankName);
		form.put("bankCode", bankCode);

		form.put("branchCode", bankBranchCode);
		form.put("branchName", bankBranch);
		form.put("accName", name);
		form.put("accNo", cardno);
		form.put("addr", address);
		form.put("cityCode", cityId);
		form.put("bankCityCode", bankCityCode);

		form.put("tel", mobile);
		form.put("creditCardNo", creditCardNo);
		form.put("creditCardReservedTel", creditCardReservedTel);
		
		// Blocks until the server answers; a null result is handled below as a network failure.
		String result = HttpUtils.post(url, form, pics);
		
		
		// The dialog is dismissed before the result is parsed so later alerts are not shown
		// beneath it.
		runOnUiThread(new Runnable(){
			public void run() {
				try {
					if ( progressDialog != null )
						progressDialog.dismiss();
				}catch(Exception e){
					// ignore this
				}
			}
		});
		
		if (result != null) {
			try {
				JSONObject jsonObject = new JSONObject(result);
				
				// A reply without a boolean "success" or a string "message" throws, and the catch
				// below shows the generic binding failure.
				boolean success = jsonObject.getBoolean("success");
				final String message = jsonObject.getString("message");

				if (success) {

					// RESULT_OK is set before finish so the caller sees success; the user-status
					// refresh on the main activity is posted to the UI thread.
					setResult(RESULT_OK);
					
					runOnUiThread(new Runnable(){
						public void run() {
							UserUtils.refreshUserStatus(App.getInstance().getMainActivity(), null);
							}
						});
					
					finish();
				} else {
					runOnUiThread(new Runnable() {
						public void run() {
							DialogUtils.alertDialog("错误提示",message,
								R.drawable.icon_error, BindMerchantInfoStep4Activity.this, dialogListener);
						}
					});
				}
				
			} catch (Exception e) {
				runOnUiThread(new Runnable() {
					public void run() {
						DialogUtils.alertDialog("错误提示","商户绑定失败，请重新调用\"重置终端信息\"!",
								R.drawable.icon_error, BindMerchantInfoStep4Activity.this, dialogListener);
					}
				});
			}
		} else {
			
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					DialogUtils.alertDialog("错误提示","商户绑定失败，请检测网络状态!", R.drawable.icon_error, BindMerchantInfoStep4Activity.this, dialogListener);
						
					}
				});
		}
		
	}	

	/**
	 * The path is what upload() checks and initView() restores; the bytes used for sending come
	 * later from processPic, so those of an earlier photo are dropped at once.
	 */
	@Override
	public void selectedPicPath(ImageButton btn_image, String path) {
		// Buttons other than the four photo buttons are ignored.
		switch(btn_image.getId()){
		case R.id.img_id_card_a:
			merchantInfo.identityPicAPath = path;
			merchantInfo.identityPicA = null;
			processPic(1,path);
			break;
		case R.id.img_id_card_b:
			merchantInfo.identityPicBPath = path;
			merchantInfo.identityPicB = null;
			processPic(2,path);
			break;
		case R.id.img_card_a:
			merchantInfo.bankCardPicPath = path;
			merchantInfo.bankCardPic = null;
			processPic(3,path);
			break;
		case R.id.img_hand_held_id:
			merchantInfo.handheldIdPicPath = path;
			merchantInfo.handheldIdPic = null;
			processPic(4,path);
			break;
		}
	}

	/**
	 * Checks only the paths, in a fixed order, and toasts the first missing one; bytes may still
	 * be converting, which regMerc waits for.
	 */
	public void upload(){
		
		if ( TextUtils.isEmpty(merchantInfo.identityPicAPath) ) {
			Toast.makeText(this, "未选择身份证件正面照", Toast.LENGTH_LONG).show();
			return;
		}
		if ( TextUtils.isEmpty(merchantInfo.identityPicBPath) ) {
			Toast.makeText(this, "未选择身份证件反面照", Toast.LENGTH_LONG).show();
			return;
		}
		if ( TextUtils.isEmpty(merchantInfo.bankCardPicPath) ) {
			Toast.makeText(this, "未选择银行卡正面照", Toast.LENGTH_LONG).show();
			return;
		}
		if ( TextUtils.isEmpty(merchantInfo.handheldIdPicPath) ) {
			Toast.makeText(this, "未选择手持身份证照", Toast.LENGTH_LONG).show();
			return;
		}

		// Shown on the UI thread before the worker starts; regMerc later replaces it.
		progressDialog = progressDialog.show(BindMerchantInfoStep4Activity.this, "", "正在处理图像，请稍后...");
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					regMerc();
				} catch (Exception e) {
					runOnUiThread(new Runnable() {
						public void run() {
							if ( progressDialog != null )
								progressDialog.dismiss();
							DialogUtils.alertDialog("错误提示", "商户开通时报错!",
									R.drawable.icon_error, BindMerchantInfoStep4Activity.this, dialogListener);
						}
					});
				}

			}

		}).start();
	}
	
}
