/*
 * Shows a hard-coded trade's details beside a finger-drawn signature pad, and checks the signature
 * before compressing it. initView fills a TradeInfo with literal values, puts a PaintView into the
 * tablet frame with the tip text layered over it, and wires the clear and OK buttons. OK runs on a
 * background thread that rejects signatures with too few or too many points or strokes. Otherwise
 * it shows a progress dialog, disables the button, turns the cached bitmap into compressed bytes
 * and then restores the UI. A back key press is consumed, so it does not close the screen.
 */
package com.zalraria.ui;

import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.zalraria.model.TradeInfo;
import com.zalraria.oem.yiqufu.R;
import com.zalraria.ui.base.BaseActivity;
import com.zalraria.ui.view.PaintView;
import com.zalraria.utils.DialogUtils;
import com.zalraria.utils.PictureUtils;

public class TestElectronicSignatureActivity extends BaseActivity {
	
	PaintView mView;
	int mColorIndex;
	
	TradeInfo tradeInfo;
	
	/**
	 * Created on the UI thread when packaging starts, and dismissed only if non-null when
	 * packaging ends or fails.
	 */
	ProgressDialog progressDialog;
	
	TextView tipText;
	
	@Override
	protected void initView() {
		super.initView();
		
		tradeInfo = new TradeInfo();
		
		tradeInfo.amount = "1.00";
		tradeInfo.appFlowNo = "12321312312";
		tradeInfo.chType = "0";
		tradeInfo.cardNo = "4512891727009115";
		tradeInfo.dateTime = "2015-10-10 11:11:11";
		tradeInfo.merchantName = "测试";
		tradeInfo.statusText = "成功";
		
		if(tradeInfo == null){
			finish();
			return;
		}
				
		tipText = (TextView)findViewById(R.id.tipText);
		// The tip's layout params are read before the frame is emptied, because
		// removeAllViewsInLayout also detaches tipText, and it is re-added below with these same
		// params.
		FrameLayout.LayoutParams  tipParams = (FrameLayout.LayoutParams) tipText.getLayoutParams() ;
			
		mView = new PaintView(this);
		FrameLayout fl = (FrameLayout)findViewById(R.id.tablet_view);
		fl.removeAllViewsInLayout();
		// The pad goes in first and the tip second, so the tip sits above the drawing surface in
		// the frame.
		fl.addView(mView);
		fl.addView(tipText, tipParams);
		
		// The tip hides as soon as drawing starts and reappears when the pad is cleared, so it
		// shows over an empty pad.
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
		
		// Raises the tip to the top of the frame's child order, above the pad.
		tipText.bringToFront();
		
		((TextView)findViewById(R.id.merchantName)).setText(tradeInfo.merchantName);
		((TextView)findViewById(R.id.amount)).setText(tradeInfo.amount);
		((TextView)findViewById(R.id.cardNo)).setText(tradeInfo.cardNo);
		((TextView)findViewById(R.id.transDate)).setText(tradeInfo.dateTime);
		((TextView)findViewById(R.id.refNo)).setText(tradeInfo.appFlowNo);
		((TextView)findViewById(R.id.text_status)).setText(tradeInfo.statusText);
		
		Button clear = (Button)findViewById(R.id.tablet_clear);
		clear.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				mView.clear();
			}
		});
		
		final Button btnOk = (Button)findViewById(R.id.tablet_ok);
		btnOk.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				
				// The checks and the compression run off the UI thread, and every view change
				// inside goes through runOnUiThread.
				new Thread(new Runnable() {
					public void run() {
						try{
							System.out.println("绘制点数：" + mView.getPaintCount());
							System.out.println("绘制笔画：" + mView.getStrokeCount());
							
							// Too little ink is rejected: fewer than 40 points or fewer than 4
							// strokes. For example, 120 points in 3 strokes shows the error dialog
							// and leaves OK enabled.
							if(mView.getPaintCount() < 40 || mView.getStrokeCount() < 4){
								runOnUiThread(new Runnable() {
									@Override
									public void run(){
										DialogUtils.alertDialog("签名提示", "请使用正楷签字，清晰可辨认", R.drawable.icon_error, TestElectronicSignatureActivity.this, null);	
									}
								});								
								return;
							}
							
							// Too much ink is also rejected: more than 400 points or more than 50
							// strokes. A signature of 250 points in 10 strokes passes both checks.
							if(mView.getPaintCount() > 400 || mView.getStrokeCount() > 50){
								runOnUiThread(new Runnable() {
									@Override
									public void run(){
										DialogUtils.alertDialog("签名提示", "签名过于复杂，请使用正楷签字，清晰可辨认", R.drawable.icon_error, TestElectronicSignatureActivity.this, null);	
									}
								});								
								return;
							}
							
							runOnUiThread(new Runnable() {
								@Override
								public void run(){
									// A failure to show the dialog is swallowed so packaging still
									// goes on, and progressDialog keeps its earlier value.
									try{
										progressDialog = ProgressDialog.show(TestElectronicSignatureActivity.this, "", "正在打包电子签名，请稍后...");	
									}catch(Exception e){}
								}
							});
							
							runOnUiThread(new Runnable() {
								@Override
								public void run(){
									btnOk.setEnabled(false);
								}
							});
							
							Bitmap bitmap = mView.getCachebBitmap();
							
							System.out.println("图片大小：" + bitmap.getByteCount());
							
							// saveBitmap runs on the cached drawing and bitmapToBytes turns its
							// result into the byte array whose length is logged as the compressed
							// size.
							byte[] buffer = PictureUtils.bitmapToBytes(PictureUtils.saveBitmap(bitmap));
							
							System.out.println("压缩的图片大小:" + buffer.length);
							
							// The success path re-enables OK and dismisses the dialog; the catch
							// below does the same restore when any step throws.
							runOnUiThread(new Runnable() {
								@Override
								public void run(){
									btnOk.setEnabled(true);
									if(progressDialog != null)
										progressDialog.dismiss();
									
								}
							});
							
						}catch(Exception e){
							// Packaging failed: the OK button and the screen are given back.
							runOnUiThread(new Runnable() {
								@Override
								public void run(){
									btnOk.setEnabled(true);
									if(progressDialog != null)
										progressDialog.dismiss();
								}
							});
						}
					}}).start();
			}
		});
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The no-title feature has to be requested before content is set, so it comes ahead of
		// setContentView and initView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_electronic_signature);
		initView();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// A back press is consumed on key-down, so it neither finishes the activity nor reaches
		// the superclass, while other keys pass through.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getAction() == KeyEvent.ACTION_DOWN) {
			return true;
		}
		
		return super.onKeyDown(keyCode, event);
	}
}
