/*
 * Captures a handwritten signature for the current trade, shows the trade details, and uploads the
 * drawing to the payment server. initView takes the TradeInfo held by App, closing if there is
 * none. It places a PaintView and a hint label in the tablet frame and wires the clear and OK
 * buttons. OK starts a worker thread that rejects drawings outside the point and stroke limits,
 * converts the cached bitmap to bytes, and posts them with the trade's flow number and channel
 * type. If the response reports success, it opens OrderActivity with the voucher URL. Progress
 * dialogs and the OK button's enabled state are switched on the UI thread around each stage.
 */
package com.zalraria.ui;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zalraria.common.Constants;
import com.zalraria.model.TradeInfo;
import com.zalraria.oem.yiqufu.R;
import com.zalraria.ui.base.BaseActivity;
import com.zalraria.ui.dialog.TradeProcessDialog;
import com.zalraria.ui.view.PaintView;
import com.zalraria.utils.HttpUtils;
import com.zalraria.utils.PictureUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class ElectronicSignatureActivity extends BaseActivity {
	
	/**
	 * Its point and stroke counts decide whether a signature may be uploaded.
	 */
	PaintView mView;
	
	int mColorIndex;
	/**
	 * Written from several posted UI runnables and dismissed from both the worker and the UI
	 * thread; each stage replaces it with a new dialog.
	 */
	ProgressDialog progressDialog;
	TradeInfo tradeInfo;
	
	TextView tipText;
	protected void initView() {
		super.initView();
		// finish() does not stop execution here; only the null check on tradeInfo below returns
		// early.
		if(!isLoginAndLoadConfig()){
			finish();
		}
		tradeInfo = App.getInstance().getTradeInfo();
		
		if(tradeInfo == null){
			finish();
			return;
		}
		tipText = (TextView)findViewById(R.id.tipText);
		// The layout params are read before the frame is emptied, so the hint can be added back
		// with them on top of the PaintView.
		android.widget.FrameLayout.LayoutParams params = (android.widget.FrameLayout.LayoutParams)tipText.getLayoutParams();
		mView = new PaintView(this);
		FrameLayout view = (FrameLayout) findViewById(R.id.tablet_view);
		view.removeAllViewsInLayout();
		view.addView(mView);
		view.addView(tipText,params);
		// Hides the hint once drawing starts and shows it again when the canvas is cleared.
		mView.setPaintEvent(new PaintView.PaintEvent() {
			
			@Override
			public void paintStart() {
				tipText.setVisibility(View.GONE);
			}
			
			@Override
			public void paintClear() {
				tipText.setVisibility(View.VISIBLE);
			}
		});
		mView.requestFocus();
		tipText.bringToFront();
		
		((TextView)findViewById(R.id.merchantName)).setText(tradeInfo.merchantName);
		((TextView)findViewById(R.id.amount)).setText(tradeInfo.amount);
		((TextView)findViewById(R.id.cardNo)).setText(tradeInfo.cardNo);
		((TextView)findViewById(R.id.transDate)).setText(tradeInfo.dateTime);
		((TextView)findViewById(R.id.refNo)).setText(tradeInfo.refNo);
		((TextView)findViewById(R.id.text_status)).setText(tradeInfo.statusText);
		
		Button btnClear = (Button) findViewById(R.id.tablet_clear);
		btnClear.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mView.clear();
			}
		});
		
		final Button btnOk = (Button) findViewById(R.id.tablet_ok);
		btnOk.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Validation, conversion and the blocking upload run on this worker thread; every
				// UI change is posted back with runOnUiThread.
				Thread thread = new Thread(new Runnable() {
					
					@Override
					public void run() {
						try {
							System.out.println("绘制点数："+mView.getPaintCount());
							System.out.println("绘制笔画："+mView.getStrokeCount());
							// Lower limit: fewer than 40 points or fewer than 4 strokes is
							// rejected. For example, 35 points across 6 strokes fails here.
							if(mView.getPaintCount()<40 || mView.getStrokeCount() <4){
								ElectronicSignatureActivity.this.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										Toast.makeText(ElectronicSignatureActivity.this, "请使用正楷签字，清晰可辨认", Toast.LENGTH_LONG).show();
									}
								});
								return;
							}
							
							// Upper limit: more than 400 points or more than 50 strokes is
							// rejected, so 40–400 points with 4–50 strokes passes.
							if(mView.getPaintCount()>400 || mView.getStrokeCount() >50){
								ElectronicSignatureActivity.this.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										
										Toast.makeText(ElectronicSignatureActivity.this, "签名过于复杂，请使用正楷签字，清晰可辨认", Toast.LENGTH_LONG).show();
									}
								});
								return;
							}
							// These posts run asynchronously, so the worker goes on to the
							// conversion before the dialog or the disabled button may be shown.
							ElectronicSignatureActivity.this.runOnUiThread(new Runnable() {
								
								@Override
								public void run() {
									try {
										progressDialog = ProgressDialog.show(ElectronicSignatureActivity.this, "", "正在打包电子签名，请稍后...");
									} catch (Exception e) {
									}
								}
							});
							ElectronicSignatureActivity.this.runOnUiThread(new Runnable() {
								
								@Override
								public void run() {
									btnOk.setEnabled(false);
								}
							});
							final Bitmap bitmap = mView.getCachebBitmap();
							System.out.println("图片大小："+bitmap.getByteCount());
							// The resulting byte array is sent as the multipart file field "pic".
							byte[] bytes = PictureUtils.bitmapToBytes(PictureUtils.saveBitmap(bitmap));
							System.out.println("压缩的图片大小:"+bytes.length);
							ElectronicSignatureActivity.this.runOnUiThread(new Runnable() {
								
								@Override
								public void run() {
									try {
										if(progressDialog != null){
											progressDialog.dismiss();
										}
										
										progressDialog = ProgressDialog.show(ElectronicSignatureActivity.this, "", "正在上传电子签名，请稍后...");
									} catch (Exception e) {
									}
								}
							});
							
							// Captured as final for the voucher URL built in the UI callback.
							final String appflowNo = tradeInfo.appFlowNo;
							Map<String, String> params = new HashMap<String, String>();
							params.put("cmd", "signature");
							params.put("type", tradeInfo.chType);
							params.put("appFlowNo", appflowNo);
							Map<String, Object> fileMaps = new HashMap<String, Object>();
							fileMaps.put("pic", bytes);
							String response = HttpUtils.post(Constants.EPAY_URL, params,fileMaps);
							// The dialog is dismissed here and again in each UI callback below;
							// exceptions from dismissing are ignored.
							try {
								if (progressDialog != null) {
									progressDialog.dismiss();
								}
							}catch (Exception e){
							}
							// A null or empty response counts as an upload failure.
							if(response != null && !response.equals("")) {
								try {
									JSONObject responseObj = new JSONObject(response);
									// getBoolean and getString throw if "success" or "message" is
									// missing. The message value is discarded, but its absence
									// still sends the flow to the failure catch.
									final boolean success = responseObj.getBoolean("success");
									responseObj.getString("message");
									ElectronicSignatureActivity.this.runOnUiThread(new Runnable() {
										
										@Override
										public void run() {
											try {
												if (progressDialog != null) {
													progressDialog.dismiss();
												}
											}catch (Exception e){
											}
											btnOk.setEnabled(true);
											// On success the screen finishes and App's trade info
											// is cleared. The tradeInfo field still holds the
											// object, so chType can still be read for the URL and
											// the intent.
											if (success) {
												ElectronicSignatureActivity.this.finish();
												App.getInstance().setTradeInfo(null);
												String url = Constants.getVoucherUrl(appflowNo,tradeInfo.chType);
												
												// Launches from App's current activity rather than
												// from this one, which has already called finish().
												Intent intent = new Intent(App.getInstance().getCurrentActivity(),OrderActivity.class);
												intent.putExtra("orderUrl",url);
												intent.putExtra("chType",tradeInfo.chType);
												App.getInstance().getCurrentActivity().startActivity(intent);
												TradeProcessDialog.dismissDialog();
											}else{
												Toast.makeText(ElectronicSignatureActivity.this, "签名上送失败,请重新上传", Toast.LENGTH_LONG).show();
											}
										}
									});
								} catch (Exception e) {
									ElectronicSignatureActivity.this.runOnUiThread(new Runnable() {
										
										@Override
										public void run() {
											btnOk.setEnabled(true);
											try {
												if (progressDialog != null) {
													progressDialog.dismiss();
												}
											}catch (Exception e){
											}
											Toast.makeText(ElectronicSignatureActivity.this, "签名上送失败,请重新上传", Toast.LENGTH_LONG).show();
										}
									});
								}
							}else {
								ElectronicSignatureActivity.this.runOnUiThread(new Runnable() {
									
									@Override
									public void run() {
										btnOk.setEnabled(true);
										try {
											if (progressDialog != null) {
												progressDialog.dismiss();
											}
										}catch (Exception e){
										}
										Toast.makeText(ElectronicSignatureActivity.this, "签名上送失败,请重新上传", Toast.LENGTH_LONG).show();
									}
								});
							}
						} catch (Exception e) {
							// Any exception in the worker, such as one from the bitmap or the
							// upload, re-enables OK and shows the failure toast.
							ElectronicSignatureActivity.this.runOnUiThread(new Runnable() {
								
								@Override
								public void run() {
									btnOk.setEnabled(true);
									try {
										if (progressDialog != null) {
											progressDialog.dismiss();
										}
									}catch (Exception e){
									}
									Toast.makeText(ElectronicSignatureActivity.this, "签名上送失败,请重新上传", Toast.LENGTH_LONG).show();
								}
							});
						}
						
						
					}
				});
				thread.start();
				
			}
		});
	}

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Android requires window features to be requested before setContentView, so this call
		// comes first.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_electronic_signature);
		this.initView();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_DOWN){
			// Consumes the hardware back key, so the back key does not close the signature screen.
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

}
