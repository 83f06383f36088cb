/*
 * Confirms the purchase of the goods that ShopMainActivity.selectShopGoods holds: onCreate takes
 * that object, initView fills in the goods summary, loads the wallet and fetches the default
 * address, and calcAmount recomputes the red packet deduction and the cash still due whenever the
 * wallet arrives or a checkbox is clicked. The buy button copies the address and amounts onto the
 * goods object, posts an applyOrder request, then opens the online payment screen or the order
 * details. onActivityResult chains those screens and finishes with RESULT_OK once the order
 * details return. The static receivingAddress is read by the buy step and by the address result
 * handler.
 */
package com.zalraria.ui;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.zalraria.common.Constants;
import com.zalraria.model.ShopGoods;
import com.zalraria.model.ShopReceivingAddress;
import com.zalraria.model.Wallet;
import com.zalraria.oem.yiqufu.R;
import com.zalraria.ui.base.BaseActivity;
import com.zalraria.utils.DialogUtils;
import com.zalraria.utils.HttpUtils;
import com.zalraria.utils.NumericUtils;
import com.zalraria.utils.PayUtils;
import com.zalraria.utils.ShareUtils;
import com.zalraria.utils.UserUtils;
import com.zalraria.utils.json.JsonUtil;
import com.zalraria.utils.xUtilsImageLoader;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 购买界面（填写收货人信息，付款方式等
 *
 */
public class ShopBuyerInfoActivity extends BaseActivity {
	/**
	 * Request code for the address list; in onActivityResult, RESULT_OK redisplays the static
	 * receivingAddress as it stands and any other result reloads the default address from the
	 * server.
	 */
	static final int CHANGE_ADDRESS_REQUEST_CODE = 4098;
	/**
	 * Request code for the online payment screen; its result, success or not, opens the order
	 * details with isPaySuccess set to match.
	 */
	static final int APPLY_PAY_REQUEST_CODE = 4099;
	/**
	 * Path of the image written by initImagePath, or null when writing it threw.
	 */
	public static String shareImagePath;

	/**
	 * Static, so it outlives this activity; onBuyButtonClick refuses to build an order while it is
	 * null, and getDefaultAddress replaces it whenever the server returns a default.
	 */
	public static ShopReceivingAddress receivingAddress = null;

	@ViewInject(R.id.scrollView1)
	ScrollView scrollView;
	@ViewInject(R.id.img_goods)
	ImageView imgGoods; //商品图片

	@ViewInject(R.id.text_goods_name)
	TextView textGoodsName; //商品名称
	@ViewInject(R.id.text_actual_price)
	TextView textActualPrice; //实际价格
	@ViewInject(R.id.text_goods_num)
	TextView textGoodsNum; //购买数量
	@ViewInject(R.id.text_count_price)
	TextView textCountPrice; //总价格

	@ViewInject(R.id.text_linkman)
	TextView textLinkMan;
	@ViewInject(R.id.text_tel)
	TextView textTel;
	@ViewInject(R.id.text_address)
	TextView textAddress;

	@ViewInject(R.id.layout_pay_info)
	LinearLayout layoutPayInfo;
	@ViewInject(R.id.text_my_bonus)
	TextView textMyBonus;
	@ViewInject(R.id.text_pay_bonus)
	TextView textPayBonus;
	@ViewInject(R.id.view_pay_bonus_line)
	View viewPayBonusLine;
	@ViewInject(R.id.radio_online_pay)
	RadioButton radioOnlinePay;
	@ViewInject(R.id.check_integral)
	CheckBox checkIntegral;
	@ViewInject(R.id.check_balance)
	CheckBox checkBalance;
	@ViewInject(R.id.text_pay_amount)
	TextView textPayAmount;
	@ViewInject(R.id.layout_online_pay_options)
	LinearLayout layoutOnlinePayOptions;

	@ViewInject(R.id.text_empty_address)
	TextView textEmptyAddress;

	@ViewInject(R.id.rg_pay_type)
	RadioGroup rgPayType;
	@ViewInject(R.id.layout_address)
	RelativeLayout layoutAddress;

	@ViewInject(R.id.radio_cash_on_delivery)
	RadioButton radioCashOnDelivery; //货到付款
	@ViewInject(R.id.radio_pay_bonus)
	RadioButton radioBonus; //e币支付

	ProgressDialog progressDialog; // 正在进度

	/**
	 * Created in initView with shop_pic_default as the placeholder shown while the goods image
	 * loads.
	 */
	xUtilsImageLoader loader = null;
	/**
	 * Null until the wallet callback runs; while it is null calcAmount applies no deduction and
	 * leaves the labels alone.
	 */
	Wallet wallet = null; // 钱包
	ShopGoods selectShopGoods; //选择的

	/**
	 * Capped at the order total by calcAmount, and sent as integral only when the red packet
	 * checkbox is checked.
	 */
	float payIntegral = 0.0f; //红包抵扣额
	/**
	 * Sent as the balance field of the applyOrder request.
	 */
	float payBalance = 0.0f; //余额抵扣额
	/**
	 * Shown in the confirm dialog, sent as alsoNeedAmount and passed as AMOUNT to the online
	 * payment screen.
	 */
	float payNeedAmount = 0.0f; //还需支付的金额

	ShareUtils shareUtils = null;


	/**
	 * Prefers external storage when it is mounted and the path exists, otherwise the app files
	 * directory, both under a zalraria folder named after the app. The launcher icon is written
	 * only when the file is missing, so an existing file is kept. Any Throwable sets the path to
	 * null, which callers can test.
	 */
	private void initImagePath() {
		try {
			String state = Environment.getExternalStorageState();
			if (Environment.MEDIA_MOUNTED.equals(state) && Environment.getExternalStorageDirectory().exists()) {// 优先保存到SD卡中
				shareImagePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/zalraria/" + getResources().getString(com.zalraria.wheelview.R.string.app_name) + ".png";
			} else {// SD卡不可用时保存到应用目录
				shareImagePath = getApplication().getFilesDir().getAbsolutePath() + "/zalraria/" + getResources().getString(com.zalraria.wheelview.R.string.app_name) + ".png";
			}
			File file = new File(shareImagePath);
			if (!file.exists()) {
				file.createNewFile();

				Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher);

				FileOutputStream fos = new FileOutputStream(file);
				bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);

				fos.flush();
				fos.close();
			}
		} catch (Throwable t) {
			t.printStackTrace();
			shareImagePath = null;
		}
	}

	/**
	 * Recomputes the red packet deduction and the cash still due from the goods total and the
	 * wallet. Until the wallet has loaded the whole total is due and nothing else changes, and a
	 * parse failure leaves the previous values and labels as they were.
	 */
	public void calcAmount(){
		try{
			// Example: total "50.00" with 30 in the wallet gives payIntegral 30, and 20 still due
			// when the box is checked; total "20.00" with 30 in the wallet gives payIntegral 20
			// and 0 due.
			float amount = Float.parseFloat(selectShopGoods.getTotalPrice()); //订单总额

			payNeedAmount = amount;
			if(wallet != null){
				// Parses the wallet figure after PayUtils.formatAmountFTY has formatted it; a
				// parse failure jumps to the empty catch.
				float integral = Float.parseFloat(PayUtils.formatAmountFTY(wallet.getIntegral())); //积分

				checkIntegral.setEnabled(true);
				// Taking the smaller of total and integral keeps the deduction from exceeding the
				// order total, so the amount due does not drop below zero for a non-negative
				// integral.
				if(amount >= integral){ //如果订单总价>可用积分,则使用全部
					payIntegral = integral;
				}else{ //如果订单总价<可用积分,则使用当前

					payIntegral = amount;
				}
				checkIntegral.setText(String.format("红包抵扣：%.2f元", payIntegral));

				//计算现金
				if(checkIntegral.isChecked()){
					payNeedAmount = payNeedAmount - payIntegral;
				}

				textPayAmount.setText(String.format("还需支付：%.2f元", payNeedAmount));
			}
		}catch(Exception e1){

		}
	}

	/**
	 * 获取默认收货地址
	 */
	public void getDefaultAddress(){
		// Placeholder text that stays if the request fails, returns success false or returns an
		// empty body.
		textEmptyAddress.setText("请选择收货地址");

		putAsyncTask(new AsyncTask<String, String, Boolean>() {

			@Override
			protected Boolean doInBackground(String... params) {
				Map<String,String> map = new HashMap<String,String>();
				map.put("cmd", "getDefaultAddress");
				// The default address is looked up for the logged-in user's merchant number.
				map.put("merchantId", App.getInstance().getUserInfo().getMerchantNo());

				try {
					String responseString= HttpUtils.httpPost(Constants.SHOP_URL, map);
					if (responseString != null && !responseString.equals("")) {
						JSONObject object = new JSONObject(responseString);
						boolean success = object.getBoolean("success");
						object.getString("message");

						if(success){
							// Runs on the worker thread, so the static field is replaced here and
							// only the label update is posted to the UI thread.
							receivingAddress = JsonUtil.fromJson(object.getJSONObject("data"), ShopReceivingAddress.class);

							runOnUiThread(new Runnable() {

								@Override
								public void run() {
									textEmptyAddress.setText(receivingAddress.getLinkman() + "    "+ receivingAddress.getAddress());
								}
							});

							return true;
						}else{
							return false;
						}
					}
				} catch (Exception e) {
				}

				// Reached on an empty response or on any exception, which is swallowed.
				return false;
			}
		});
	}

	/**
	 * Maps the checked radio button to the pay type sent with the order: online payment gives 0,
	 * e-coin gives 2, and anything else gives 1, including cash on delivery and no selection (-1).
	 * Type 0 alone opens the online payment screen after the order is created.
	 */
	public int getPayType(){
		int checkedId = rgPayType.getCheckedRadioButtonId();
		if(checkedId == R.id.radio_online_pay){
			return 0;
		}else if(checkedId == R.id.radio_pay_bonus){
			return 2;
		}else{
			return 1;
		}
	}

	@Override
	protected void initView() {
		super.initView();

		// finish() only schedules closing, so the rest of initView still runs after it.
		if(isLoginAndLoadConfig() == false){
			finish();
		}

		loader = new xUtilsImageLoader(this);
		loader.getBitmapUtils().configDefaultLoadingImage(R.drawable.shop_pic_default);

		textGoodsName.setText(selectShopGoods.getName()); //名称
		textActualPrice.setText("￥" + selectShopGoods.getActualPrice()); //单位价格
		textGoodsNum.setText("数量：" + selectShopGoods.getGoodsNum()); //数量
		textCountPrice.setText("￥" + selectShopGoods.getTotalPrice()); //总价

		loader.display(imgGoods, selectShopGoods.getImageUrl()); //商品图片

		// Kept hidden until the wallet loads successfully.
		layoutPayInfo.setVisibility(View.GONE); //隐藏
		// parseInt falls back to 0, so a missing or malformed value counts as no e-coin.
		final int freightBonus = NumericUtils.parseInt(selectShopGoods.getFreightBonus(), 0); //运费e币
		radioBonus.setText("    e币包邮：" + freightBonus); //运费说明
		final int shopBonus = NumericUtils.parseInt(selectShopGoods.getBonus(), 0); //扣除的e币
		if(shopBonus > 0){
			textPayBonus.setText(String.format("扣除e币：%d",  shopBonus));
		}else{
			//没有扣除e币，则隐藏这项
			textPayBonus.setVisibility(View.GONE);
			viewPayBonusLine.setVisibility(View.GONE);
		}

		//获取钱包数据
		UserUtils.getWalletInfo(this, new UserUtils.GetWalletListener() {

			@Override
			public void finish(boolean isSuccess, final Wallet dataWallet) {

				// Assigned even when loading failed, and calcAmount treats a null wallet as no
				// deduction.
				wallet = dataWallet;
				if(isSuccess){
					layoutPayInfo.setVisibility(View.VISIBLE); //显示

					//可用的e币总额
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							int myBonus = NumericUtils.parseInt(dataWallet.getBonus(), 0);
							// Example: a balance of 50 against 10 freight plus 45 for the goods is
							// 55 needed, so the e-coin option is disabled and the label turns red.
							if(myBonus < freightBonus + shopBonus){ //e币不足
								textMyBonus.setText("e币不足");
								radioBonus.setEnabled(false);
								textMyBonus.setTextColor(getResources().getColor(R.color.red));
							}else{
								textMyBonus.setText("我的e币：" + myBonus);
								textMyBonus.setTextColor(getResources().getColor(R.color.black));
							}
						}
					});

					//计算需要支付的金额
					calcAmount();

				} else{ //获取钱包失败
					Toast.makeText(ShopBuyerInfoActivity.this, "获取钱包失败，请检查网络", Toast.LENGTH_SHORT).show();
					calcAmount(); //没有红包抵扣，需支付全额
				}
			}
		});

		// Starts alongside the wallet request; the two results arrive independently.
		getDefaultAddress();
		shareUtils = new ShareUtils(this);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 4097 is the order details request code used by both the payment result and the
		// non-online branch of the buy step; any return from it closes this screen with RESULT_OK
		// whatever the result code.
		if(requestCode == 4097) { //订单详情返回
			setResult(RESULT_OK);
			finish();
		} else if(requestCode == CHANGE_ADDRESS_REQUEST_CODE){ //修改收货地址返回
			// RESULT_OK: an address was chosen from the list; otherwise the default is reloaded.
			if (resultCode == RESULT_OK) {
				textEmptyAddress.setText(receivingAddress.getLinkman() + "    "+ receivingAddress.getAddress());
			} else {
				getDefaultAddress();
			}
		}else{
			// The payment result is turned into a visit to the order details, which in turn closes
			// this screen through the 4097 branch.
			if(requestCode == APPLY_PAY_REQUEST_CODE){
				Intent intent = new Intent(this, ShopOrderInfoActivity.class);
				if (resultCode == RESULT_OK) {
					intent.putExtra("isPaySuccess", true); //支付成功
				} else {
					intent.putExtra("isPaySuccess", false); //支付失败
				}
				intent.putExtra("canRepayAndCancel", true); //新订单可重新支付或取消

				// Stamps the payment time onto the shared goods object before the order details
				// open.
				selectShopGoods.setPayDate(new Date()); //支付时间为当前
				startActivityForResult(intent, 4097);
			}
			// Only this branch passes results up to the base class.
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The goods come through a static field on ShopMainActivity, not the intent; without it
		// the layout is never set and initView never runs.
		if(ShopMainActivity.selectShopGoods == null){
			setResult(RESULT_CANCELED);
			finish();
		}else{
			selectShopGoods = ShopMainActivity.selectShopGoods;

			setContentView(R.layout.activity_shop_buyer_info);
			// Injection must come before initView, which reads the injected views.
			ViewUtils.inject(this);
			initView();
		}
	}

	@OnClick(R.id.btn_back)
	public void onBackButtonClick(View v){
		setResult(RESULT_CANCELED);
		finish();
	}

	@OnClick(R.id.btn_buy)
	public void onBuyButtonClick(View v){
		if(receivingAddress == null){
			Toast.makeText(this, "请选择收货地址", Toast.LENGTH_SHORT).show();
		}else{
			final int payType = getPayType(); //付款类型
			final String integral;
			// Captured at click time, so later changes to the checkbox do not alter this order; an
			// unchecked box sends "0".
			integral = checkIntegral.isChecked() ? "" + payIntegral: "0";

			// The dialog shows payNeedAmount as computed by the last calcAmount call; which == 1
			// is the confirm button.
			DialogUtils.confirmDialog("温馨提示", String.format("还需支付现金%.2f元，生成订单将扣除红包，是否兑换？", payNeedAmount), this, new DialogUtils.DialogListener() {

				@Override
				public void onClick(int which) {
					if(which == 1){ //确认时
						// The order details are written onto the shared goods object before the
						// request, so they are already set even if creation fails.
						selectShopGoods.setAlsoNeedAmount("" + payNeedAmount);
						selectShopGoods.setPayType(payType);
						selectShopGoods.setUserName(receivingAddress.getLinkman());
						selectShopGoods.setTel(receivingAddress.getTel());
						selectShopGoods.setPostcode(receivingAddress.getPostCode());
						selectShopGoods.setAddress(receivingAddress.getAddress());
						selectShopGoods.setIntegral("" + integral);

						//显示创建进度
						try{
							if(progressDialog != null){
								progressDialog.dismiss();
							}
							// Any earlier dialog is dismissed first so that only one progress
							// dialog is open at a time.
							progressDialog = ProgressDialog.show(ShopBuyerInfoActivity.this, "", "正在创建订单，请稍后...");
						}catch(Exception e){
						}

						putAsyncTask(new AsyncTask<String, String, Boolean>() {

							@Override
							protected Boolean doInBackground(String... params) {
								try{
									Map map = new HashMap<>();
									map.put("cmd", "applyOrder");
									map.put("addressId", receivingAddress.getId());
									map.put("goodsId", selectShopGoods.getId());
									map.put("goodsNumber", "" + selectShopGoods.getGoodsNum());
									map.put("price", "" + selectShopGoods.getActualPrice());
									map.put("totalPrice", selectShopGoods.getTotalPrice());
									map.put("integral", integral);
									map.put("balance", "" + payBalance);
									map.put("alsoNeedAmount", "" + payNeedAmount);
									map.put("payType", "" + payType);
									map.put("merchantId", App.getInstance().getUserInfo().getMerchantNo());
									map.put("merchantName", App.getInstance().getUserInfo().getMerchantName());

									// Runs on the worker thread; the response decides between
									// opening a screen and showing a toast.
									String responseString= HttpUtils.httpPost(Constants.SHOP_URL, map);
									// The dialog is closed as soon as the post returns, before the
									// response is parsed. If building the post throws, the catch
									// below closes it.
									try {
										if(progressDialog != null)
											progressDialog.dismiss();
									} catch (Exception e) {

									}
									if (responseString != null && !responseString.equals("")) {
										try {
											JSONObject object = new JSONObject(responseString);
											boolean success = object.getBoolean("success");
											if(success == true){
												JSONObject data = object.getJSONObject("data");
												final String orderId = data.getString("orderId");
												selectShopGoods.setOrderId(orderId);
												selectShopGoods.setCreateDate(new Date());

												// Online payment opens the payment screen with the
												// amount still to pay and comes back with
												// APPLY_PAY_REQUEST_CODE. Other pay types go
												// straight to the order details marked as paid.
												if(payType == 0) { //如果支付类型是在线支付
													Intent intent = new Intent(ShopBuyerInfoActivity.this, OnlinePayStep1Activity.class);
													intent.putExtra("AMOUNT", String.format("%.2f", payNeedAmount));
													intent.putExtra("ORDERID", orderId);
													intent.putExtra("ORDERTYPE", "1");//微店商城
													intent.putExtra("GOODSNAME", selectShopGoods.getName());
													startActivityForResult(intent, APPLY_PAY_REQUEST_CODE);
												}else{
													Intent intent = new Intent(ShopBuyerInfoActivity.this, ShopOrderInfoActivity.class);
													intent.putExtra("isPaySuccess", true); //支付成功
													startActivityForResult(intent, 4097);
												}
											}else{ //提示错误信息
												final String message = object.getString("message");
												runOnUiThread(new Runnable() {

													@Override
													public void run() {
														Toast.makeText(ShopBuyerInfoActivity.this, message, Toast.LENGTH_SHORT).show();
													}
												});
											}
										} catch (Exception e) {
											runOnUiThread(new Runnable() {

												@Override
												public void run() {
													Toast.makeText(ShopBuyerInfoActivity.this, "创建订单失败，返回的信息有误!", Toast.LENGTH_SHORT).show();
												}
											});
										}
									}else{
										runOnUiThread(new Runnable() {

											@Override
											public void run() {
												Toast.makeText(ShopBuyerInfoActivity.this, "创建订单失败，请检测网络状态!", Toast.LENGTH_SHORT).show();
											}
										});
									}

								}catch(Exception e1){
									runOnUiThread(new Runnable() {

										@Override
										public void run() {
											try {
												if(progressDialog != null)
													progressDialog.dismiss();
											} catch (Exception e) {

											}
											Toast.makeText(ShopBuyerInfoActivity.this, "创建订单失败，返回的信息有误!", Toast.LENGTH_SHORT).show();
										}
									});
								}
								// Returns true whatever happened; the outcome reaches the user
								// only through the toasts and the screen that is opened.
								return true;
							}
						});
					}
				}
			});
		}
	}

	@OnClick(R.id.layout_address)
	public void onChangeAddresButtonClick(View v){
		// Opens the address list through the base class helper; the result returns under
		// CHANGE_ADDRESS_REQUEST_CODE.
		startActivityForResult(ShopAddressListActivity.class, CHANGE_ADDRESS_REQUEST_CODE);
	}

	@OnClick(R.id.radio_online_pay)
	public void onRadioOnlinePayClick(View v){
	}

	@OnClick(R.id.radio_cash_on_delivery)
	public void onRadioCashOnDeliveryClick(View v){
		Animation hiddenAction = AnimationUtils.loadAnimation(this, R.anim.push_right_out);
		hiddenAction.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {

			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
			}
		});
	}

	@OnClick(R.id.check_integral)
	public void onCheckIntegralClick(View v){
		// Toggling the box changes whether payIntegral is subtracted, so the amount due is
		// recomputed.
		calcAmount();
	}

	@OnClick(R.id.check_balance)
	public void onCheckBalanceClick(View v){
		calcAmount();
	}

}
