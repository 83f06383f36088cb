/*
 * Shows an order image loaded from the URL in the "orderUrl" extra and, based on the "chType"
 * extra, may offer a step on to withdrawal. onCreate starts the image load before initView sets up
 * the tip image and the next button. CustomBitmapLoadCallBack updates the tip area when the load
 * ends. The next button reads "chType" again to choose the withdrawType it passes to
 * WithdrawActivity, then closes this screen.
 */
package com.zalraria.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.bitmap.BitmapDisplayConfig;
import com.lidroid.xutils.bitmap.callback.BitmapLoadFrom;
import com.lidroid.xutils.bitmap.callback.DefaultBitmapLoadCallBack;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.zalraria.oem.yiqufu.R;
import com.zalraria.ui.base.BaseActivity;
import com.zalraria.utils.xUtilsImageLoader;

public class OrderActivity extends BaseActivity {
	xUtilsImageLoader imageLoader;
	@ViewInject(R.id.image_order)
	ImageView imageOrder;
	@ViewInject(R.id.btn_next)
	Button btnNext;
	@ViewInject(R.id.tv_tip)
	TextView tvTip;
	@ViewInject(R.id.image_tip)
	ImageView imageTip;
	@ViewInject(R.id.rl_tip)
	RelativeLayout rlTip;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		setContentView(R.layout.activity_order);
		ViewUtils.inject(this);
		imageLoader = new xUtilsImageLoader(this);
		String url = getIntent().getStringExtra("orderUrl");
		// The load runs asynchronously, and its callback uses imageLoader and the injected rlTip
		// and tvTip. So ViewUtils.inject and the loader must both be set up before this call.
		this.imageLoader.display(imageOrder, url, new CustomBitmapLoadCallBack());		
		initView();
	}
	
	@Override 
	protected void initView() {
		super.initView();
		if(!this.isLoginAndLoadConfig()){
			finish();
		}
		
		String chType = getIntent().getStringExtra("chType");
		
		// With no chType extra, both the tip image and the next button are hidden, and the screen
		// shows only the order image.
		if(chType==null){
			this.btnNext.setVisibility(View.GONE);
			this.imageTip.setVisibility(View.GONE);
			return;
		}
		// "2" and "3" hide the same two views as a missing chType. Every other value, including
		// "0", shows the withdraw tip image and the next button.
		if(chType.equals("2")||chType.equals("3")){
			this.imageTip.setVisibility(View.GONE);
			this.btnNext.setVisibility(View.GONE);
		}else if(chType.equals("0")) {
			imageTip.setImageResource(R.drawable.withdraw_tip);
			this.imageTip.setVisibility(View.VISIBLE);
			btnNext.setText("立即提现");
			btnNext.setVisibility(View.VISIBLE);
		}
		else{
			imageTip.setImageResource(R.drawable.withdraw_tip);
			this.imageTip.setVisibility(View.VISIBLE);
			btnNext.setText("立即提现");
			btnNext.setVisibility(View.VISIBLE);
		}
		
		
		
	}
	@OnClick(R.id.btn_back)
    public void onBackButtonClick(View v){
    	finish();
    }
	@OnClick(R.id.image_tip)
	public void onImageTipButtonClick(View v) {
		imageTip.setVisibility(View.GONE);
	}
	@OnClick(R.id.btn_next)
	public void onNextButtonClick(View v){
		// "0" maps to withdrawType 1 and any other non-null value maps to withdrawType 0. A null
		// chType does nothing here, which matches the button being hidden in that case.
		String chType = getIntent().getStringExtra("chType");
		if(chType!=null){
			if(chType.equals("0")) {
				Intent it = new Intent(this,WithdrawActivity.class);
				it.putExtra("withdrawType", 1);
				startActivityForResult(it, WalletActivity.WITHDRAW_REQUEST_CODE);
				finish();
			}
			else
			{
				Intent it = new Intent(this,WithdrawActivity.class);
				it.putExtra("withdrawType", 0);
				startActivityForResult(it, WalletActivity.WITHDRAW_REQUEST_CODE);
				finish();
			}
			
		}
	}
  
	public class CustomBitmapLoadCallBack extends DefaultBitmapLoadCallBack<ImageView> {
		  
		@Override
		public void onLoading(ImageView container,String uri,BitmapDisplayConfig config,long total,long current) {
			
		}
	
	    @Override
	    public void onLoadCompleted(ImageView container, String uri, Bitmap bitmap, BitmapDisplayConfig config, BitmapLoadFrom from) {
	        // On success the image fades in and the whole tip layout is hidden, including its
	        // text.
	        imageLoader.fadeInDisplay(container, bitmap);
	        rlTip.setVisibility(View.GONE);
	    }

		@Override
		public void onLoadFailed(ImageView container, String uri, Drawable drawable) {
			// On failure the tip layout stays visible and its text switches to the failure
			// message.
			tvTip.setText("加载失败");
		}
	}
   
   
}
