/*
 * Builds the home screen: it inflates one of two layouts, fills a grid of feature cards and sends
 * card taps and center-button taps through onButtonClick. That method checks login, approval and
 * per-feature control flags before it starts the matching activity or transaction. Two background
 * threads run while getActivity() is non-null: one replays the avatar shake every five seconds,
 * and the other polls once a second to show or hide the Bluetooth disconnect bar. The user-name
 * label is rebuilt by refreshUserInfo, which runs at the end of initView and whenever the host
 * sends USER_STATUS_CHANGE through handler.
 */
package com.zalraria.ui;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.zalraria.common.AppConfig;
import com.zalraria.device.DeviceConnectType;
import com.zalraria.device.controller.DeviceController;
import com.zalraria.model.DeviceParams;
import com.zalraria.model.HomeCardBean;
import com.zalraria.model.MerchantInfo;
import com.zalraria.model.UserInfo;
import com.zalraria.oem.yiqufu.R;
import com.zalraria.pospay.GetParamTrans;
import com.zalraria.pospay.QueryTrans;
import com.zalraria.pospay.TransHandlerListener;
import com.zalraria.pospay.TransactionProcess;
import com.zalraria.ui.adapter.HomeCardViewAdapter;
import com.zalraria.ui.base.BaseActivity;
import com.zalraria.ui.dialog.TradeProcessDialog;
import com.zalraria.ui.view.SeismicWaveView;
import com.zalraria.ui.view.ShimmerFrameLayout;
import com.zalraria.utils.DeviceUtils;
import com.zalraria.utils.DialogUtils;
import com.zalraria.utils.UserUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * UI主页：实现组件的动画效果、子项目初始化、以及处理各个组件的对应事件
 */
public class HomeFragment extends Fragment implements FragmentHandlerListener{
	
	/**
	 * Request code for the login and merchant-binding screens. After a successful bind check it is
	 * also passed straight into onActivityResult, as though the login screen had returned
	 * RESULT_OK.
	 */
	public static final int LOGIN_REQUEST_CODE = 1;

	@ViewInject(R.id.grid_cards)
	private GridView gridCard;

	@ViewInject(R.id.shimmer_view_container)
	private ShimmerFrameLayout mShimmerViewContainer;

	@ViewInject(R.id.seismic_wave_view)
	SeismicWaveView seismicWaveView;

	@ViewInject(R.id.text_user_name)
	TextView textUserName;

	@ViewInject(R.id.image_user)
	ImageView imageUser;

	@ViewInject(R.id.image_center_button)
	ImageView imageCenterButton;

	@ViewInject(R.id.layout_card)
	RelativeLayout layoutCard;

	@ViewInject(R.id.layout_zalraria)
	RelativeLayout layoutZalraria;

	@ViewInject(R.id.layout_banner)
	RelativeLayout layoutBanner;
	
	@ViewInject(R.id.layout_oem)
	RelativeLayout layoutOem;

	@ViewInject(R.id.layout_dev_info)
	RelativeLayout layoutDevInfo;
	
	@ViewInject(R.id.text_dev_connect)
	TextView textDevConnect;
	
	/**
	 * Host-supplied listener. The avatar and user-name case in onButtonClick sends
	 * SELECT_USER_PAGE to it without a null check, so the host must pass a non-null listener.
	 */
	FragmentHandlerListener fragmentlistener;

	public HomeFragment(FragmentHandlerListener fragmentlistener){
		this.fragmentlistener= fragmentlistener;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view=null;
		// Injection must follow inflation and come before initView, because initView reads the
		// injected fields straight away.
		if(AppConfig.getInstance().isShowOemActivity()){
			view = inflater.inflate(R.layout.fragment_home_oem, container,false);
		}else{
			view = inflater.inflate(R.layout.fragment_home, container,false);
		}
		ViewUtils.inject(this, view);
		initView(view);
		return view;
	}

	@Override
	public void onPause() {
		super.onPause();
		if (mShimmerViewContainer != null) {
		}
		if (seismicWaveView != null) {
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		if (mShimmerViewContainer != null) {
		}
		if (seismicWaveView != null) {
		}
		DeviceController controller = App.getInstance().getController();
		// Sets the bar for the state at resume time, and the one-second polling thread keeps it
		// current afterwards. This check takes the connection type from AppConfig, while the
		// polling thread reads it from the controller's device type and also requires device
		// params with a serial number.
		if(controller!=null&&controller.isConnected()&&
			AppConfig.getInstance().getDeviceConnectType()==DeviceConnectType.BLUETOOTH){
			//蓝牙设备连接上,显示断开连接悬浮按钮
			if(layoutDevInfo!=null){
				textDevConnect.setText("断开设备："+ AppConfig.getInstance().getLastConnectDeviceName());
				layoutDevInfo.setVisibility(View.VISIBLE);
			}
		}else{
			if(layoutDevInfo!=null){
				layoutDevInfo.setVisibility(View.INVISIBLE);
			}
		}		
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Takes one of three paths. With no user info it opens login. When the user is approved, or
	 * the avatar or name was tapped, it dispatches by id. Otherwise it checks the user's status
	 * asynchronously and may call itself again.
	 */
	private void onButtonClick(final View v, final int defaultId) {
		final BaseActivity activity = (BaseActivity) getActivity();

		if (activity.getUserInfo() == null) {
			activity.startActivityForResult(LoginActivity.class,
					LOGIN_REQUEST_CODE);
		} else if (UserUtils.isApproval() || v.getId() == R.id.image_user
				|| v.getId() == R.id.text_user_name) {
			// Grid item views with no id fall back to defaultId, which is the card's drawable id.
			// For example, a tap on the balance card's item view gives cardId R.drawable.card_3,
			// so query() runs if the QUERY_BALANCE flag is set.
			int cardId = v.getId() == View.NO_ID ? defaultId : v.getId();

			switch (cardId) {
			case R.drawable.card_1: {
		    	// The collection screen opens if any one of the three payment flags is set.
		    	if (UserUtils.checkControlFlag(AppConfig.ControlBitmap.POS_PAY)||UserUtils.checkControlFlag(AppConfig.ControlBitmap.ONLINE_PAY)||UserUtils.checkControlFlag(AppConfig.ControlBitmap.WEIXIN_PAY)) {
					// 我要收款
					activity.startActivity(CalculatorActivity.class);
				}else{
					Toast.makeText(getActivity(), "系统升级中，暂不提供该服务",
							Toast.LENGTH_LONG).show();
				}				
			}
				break;
			case R.drawable.card_3: {
		    	if (UserUtils.checkControlFlag(AppConfig.ControlBitmap.QUERY_BALANCE)) {
					// 余额查询
					query();
				}else{
					Toast.makeText(getActivity(), "系统升级中，暂不提供该服务",
							Toast.LENGTH_LONG).show();
				}		
			}
				break;
			// Revoke is the only card here that is not gated by a control flag.
			case R.drawable.card_2:
				// 交易撤销
				revoke();
				break;
			case R.drawable.card_4: {
		    	if (UserUtils.checkControlFlag(AppConfig.ControlBitmap.LOAN)) {
					// 我要贷款
					WebBrowserActivity.showWebActivity(activity, null,
							"http://loan.example");
				}else{
					Toast.makeText(getActivity(), "系统升级中，暂不提供该服务",
							Toast.LENGTH_LONG).show();
				}		
			}
				break;
			case R.drawable.card_5: {
		    	if (UserUtils.checkControlFlag(AppConfig.ControlBitmap.SHOP)) {
					activity.startActivity(ShopMainActivity.class);
				}else{
					Toast.makeText(getActivity(), "系统升级中，暂不提供该服务",
							Toast.LENGTH_LONG).show();
				}		
			}
				break;
			case R.drawable.card_6:
				if (UserUtils.checkControlFlag(AppConfig.ControlBitmap.QUICK_PAY)) {
					// If quick pay is already open, the list screen opens directly. Otherwise the
					// status is refreshed first and the list or the open screen is chosen from the
					// new value. A failed refresh does nothing.
					if (App.getInstance().getUserInfo()
							.isOpenQuickPay()) {
						activity.startActivity(QuickPayCreditListActivity.class);
					} else {
						UserUtils.refreshUserStatus(activity, new UserUtils.RefreshUserStatusListener() {
							
							@Override
							public void finish(boolean isSuccess) {
								if (isSuccess) {
									if (App.getInstance().getUserInfo().isOpenQuickPay()) {
										activity.startActivity(QuickPayCreditListActivity.class);
									}else{
										activity.startActivity(QuickPayOpenActivity.class);
									}
								}
							}
						});
					}
				} else {
					Toast.makeText(getActivity(), "系统升级中，暂不提供该服务",
							Toast.LENGTH_LONG).show();
				}
				break;
			case R.drawable.card_8:
				// With online pay configured, the wallet opens directly. Otherwise a T0 status of
				// "4" opens withdrawal at once, and any other status triggers a refresh before the
				// status is checked again.
				if(AppConfig.getInstance().isHavOnlinePay()){
					activity.startActivity(WalletActivity.class);
				}else{
					if (activity.getUserInfo().getMerchantT0Status().equals("4")) {
						activity.startActivity(WithdrawActivity.class);
					} else {
						UserUtils.refreshUserStatus(activity, new UserUtils.RefreshUserStatusListener() {
							@Override
							public void finish(final boolean isSuccess) {
								// The result is handled through runOnUiThread so that toasts,
								// dialogs and activity starts happen on the UI thread.
								activity.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										if(isSuccess){
											// After a successful refresh, "0" and "2" only show a
											// toast. "1" asks first and opens OpenT0Activity when
											// which is 1. "3" opens OpenT0Activity directly. Any
											// other value opens withdrawal.
											if (activity.getUserInfo().getMerchantT0Status().equals("0")) {
												//未开通任何服务
												Toast.makeText(activity, "您尚未满足开通线下D+0服务的条件!", Toast.LENGTH_SHORT).show();
											}else if (activity.getUserInfo().getMerchantT0Status().equals("2")) {
												//正在审核中
												Toast.makeText(activity, "线下D+0服务正在审核中，请耐心等待!", Toast.LENGTH_SHORT).show();
											}else if (activity.getUserInfo().getMerchantT0Status().equals("1")) {
												//提示开通
												DialogUtils.confirmDialog("是否开通", "您当前未开通线下D+0服务，是否立即开通？", activity, new DialogUtils.DialogListener() {
													@Override
													public void onClick(int which) {
														if (which==1) {
															activity.startActivity(OpenT0Activity.class);
														}
													}
												});
											}else if (activity.getUserInfo().getMerchantT0Status().equals("3")) {
												//可更改、查看线下服务状态
												activity.startActivity(OpenT0Activity.class);
											}else{
												//进入提现界面
												activity.startActivity(WithdrawActivity.class);
											}
										}else{
											Toast.makeText(activity, "获取商户D+0服务状态失败，请检测网络", Toast.LENGTH_SHORT).show();
										}
									}
								});
							}
						});
					}					
				}
				break;
			// The avatar and name are allowed through even for unapproved users because of the
			// condition above, and the host handles the page switch.
			case R.id.image_user:
			case R.id.text_user_name:
				fragmentlistener.handler(MainActivity.RequestCode.SELECT_USER_PAGE,null);
				break;
			}
		} else {
			// For a logged-in user who is not approved. If the user is bound, the login result is
			// replayed, and a null merchant status is treated as "" so the comparisons below
			// cannot fail on null.
			UserUtils.checkUserStatus(activity, new UserUtils.CheckUserStatusListener() {

				@Override
				public void finish(boolean isBind, String merchantStatus) {
					if (isBind) {
						HomeFragment.this.onActivityResult(LOGIN_REQUEST_CODE,
								Activity.RESULT_OK, null);

						if (merchantStatus == null)
							merchantStatus = "";

						// Status "4" re-enters onButtonClick with the same view and default id, so
						// the original tap is dispatched again.
						if (merchantStatus.equals("4")) {
							HomeFragment.this.onButtonClick(v, defaultId);
						} else if (merchantStatus.equals("1") ||merchantStatus.equals("2")) {
							activity.runOnUiThread(new Runnable() {

								@Override
								public void run() {
									// The merchant-info request runs in an AsyncTask registered
									// with the activity. MerchantInfoActivity opens whatever
									// isSuccess reports.
									activity.putAsyncTask(new AsyncTask<String, String, Boolean>() {

										@Override
										protected Boolean doInBackground(
												String... params) {

											UserUtils
													.getMerchantInfo(
															activity,
															new UserUtils.GetMerchantInfoListener() {

																@Override
																public void finish(
																		boolean isSuccess,
																		MerchantInfo merchantinfo) {
																	activity.startActivity(MerchantInfoActivity.class);
																}
															});
											return true;
										}
									});
								}
							});
						}else if(merchantStatus.equals("5")){
							activity.runOnUiThread(new Runnable() {
								
								@Override
								public void run() {
									DialogUtils.alertDialog("提示信息", "商户已注销，请联系客服", R.drawable.icon_error, activity, null);
								}
							});
							
						} else {
							activity.runOnUiThread(new Runnable() {

								@Override
								public void run() {
									DialogUtils.alertDialog("提示信息", "商户正在审核中",
											R.drawable.icon_error, activity,
											null);
								}
							});
						}
					} else {
						// If the user is not bound, a confirm dialog is shown, and choosing option
						// 1 starts binding step 1 under LOGIN_REQUEST_CODE.
						activity.runOnUiThread(new Runnable() {

							@Override
							public void run() {
								DialogUtils.confirmDialog("信息提示", "请实名认证开通POS收款",
										activity,
										new DialogUtils.DialogListener() {

											@Override
											public void onClick(int which) {
												if (which == 1) {
													activity.startActivityForResult(
															BindMerchantInfoStep1Activity.class,
															LOGIN_REQUEST_CODE);
												}
											}
										});
							}
						});
					}
				}
			});
		}
	}
	
	@OnClick({R.id.image_center_button, 2131427459})
	private void onButtonClick(View v) {
		onButtonClick(v, 1);
	}

	@OnClick(R.id.layout_dev_info)
	private void onDisconnectDeviceButtonClick(View v) {
		DeviceController controller = App.getInstance().getController();
		// The device is disconnected only if it is connected, but the bar is hidden in every case
		// so the tap always clears it.
		if(controller!=null&&controller.isConnected()){
			App.getInstance().getController().disConnect(true);
		}
		if(layoutDevInfo!=null){
			layoutDevInfo.setVisibility(View.INVISIBLE);
		}
	}
	
	/**
	 * A revoke needs a connected controller and loaded device params. If either is missing,
	 * GetParamTrans runs first and RevokeActivity opens only after it succeeds. On failure a
	 * failure dialog is shown over the current activity.
	 */
	private void revoke() {
		final BaseActivity activity = (BaseActivity) getActivity();
		try {
			if (App.getInstance().getController() == null
					|| !App.getInstance().getController().isConnected()
					|| App.getInstance().getDeviceParams() == null) {
				TransactionProcess transactionProcess = activity.getTransactionProcess();
				transactionProcess.start(GetParamTrans.class, null, true, false, new TransHandlerListener() {
					@Override
					public void onTransFailed() {
						TradeProcessDialog.show(App.getInstance().getCurrentActivity(), TradeProcessDialog.TradeStatus.TRADE_FAILED, "获取参数失败", true, true);
					}
					@Override
					public void onTransSucceed() {
						activity.startActivity(RevokeActivity.class);
						TradeProcessDialog.dismissDialog();
					}
				});
			} else {
				activity.startActivity(RevokeActivity.class);
				TradeProcessDialog.dismissDialog();
			}	
		} catch (Exception e) {
		}
	}

	// 查询
	public void query() {
		final BaseActivity activity = (BaseActivity) getActivity();
		try {
			activity.getTransactionProcess().start(QueryTrans.class);
		} catch (Exception e) {
		}
	}

	protected void initView(final View view) {
		if (seismicWaveView != null) {
			seismicWaveView.start();
		}
		
		final BaseActivity activity = (BaseActivity) getActivity();

		textUserName.setText("未登录");
		// One Animation instance is shared by the first play and the repeat thread, and reset()
		// rewinds it so each start plays from the beginning.
		final Animation shake = AnimationUtils.loadAnimation(view.getContext(),R.anim.anim_snake);
		shake.reset();
		imageUser.startAnimation(shake);

		final List<HomeCardBean> mlist = new ArrayList<HomeCardBean>();
		// The adapter holds a reference to mlist, so the cards added further down appear without
		// passing the list again.
		final HomeCardViewAdapter adapter = new HomeCardViewAdapter(getActivity(), mlist);
		mlist.clear();
		// Passes the container's measured size to the adapter each time its height changes.
		// Because oldHeight starts at 0, the first draw with a non-zero height always triggers it.
		// Returning true lets the draw go ahead.
		layoutCard.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
	            
	            int oldHeight = 0;
	            
	            @Override
	            public boolean onPreDraw() {
	                int newHeight = layoutCard.getMeasuredHeight();
	                int newWidth = layoutCard.getMeasuredWidth();
	                if (oldHeight != newHeight){
	                    adapter.setContainerSize(newWidth, newHeight);
	                    oldHeight = newHeight;
	                }
	                return true;
	            }
	        });
		// Also updates the size on a layout pass when the bottom edge moves. For example, bottom
		// moving from 800 to 600 with top 0 sends a height of 600.
		layoutCard.addOnLayoutChangeListener(new View.OnLayoutChangeListener(){

			@Override
			public void onLayoutChange(View v, int left, int top, int right,
					int bottom, int oldLeft, int oldTop, int oldRight,
					int oldBottom) {
				if(oldBottom-bottom!=0){
					adapter.setContainerSize(right-left, bottom-top);
				}
			}});
		
		// The master app shows seven cards and other builds show four. Every id listed here has a
		// matching case in onButtonClick.
		if(AppConfig.getInstance().isMasterApp()){
			mlist.add(new HomeCardBean("我要收款", R.drawable.card_1));
			mlist.add(new HomeCardBean("闪付", R.drawable.card_6));
			mlist.add(new HomeCardBean("我的钱包", R.drawable.card_8));
			mlist.add(new HomeCardBean("我要贷款", R.drawable.card_4));
			mlist.add(new HomeCardBean("我的商城", R.drawable.card_5));
			mlist.add(new HomeCardBean("查询余额", R.drawable.card_3));
			mlist.add(new HomeCardBean("交易撤销", R.drawable.card_2));
		}else{
			mlist.add(new HomeCardBean("我要收款", R.drawable.card_1));
			mlist.add(new HomeCardBean("闪付", R.drawable.card_6));
			mlist.add(new HomeCardBean("我的钱包", R.drawable.card_8));
			mlist.add(new HomeCardBean("我要贷款", R.drawable.card_4));
		}
		
		// A count that is not a multiple of three gets two columns. Both 7 and 4 leave a remainder
		// of 1, so either list shows two columns.
		if(mlist.size()%3!=0){
			gridCard.setNumColumns(2);
		}else{
			gridCard.setNumColumns(3);
		}		
		
		gridCard.setAdapter(adapter);
		gridCard.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				// Passes the card's drawable id as the fallback for views that have no id of their
				// own.
				onButtonClick(view, mlist.get(position).getResId());
			}
		});

		/**
		 * 每5秒重播一次头像抖动动画
		 */
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Replays the shake on the avatar every 5 s until the fragment has left its
				// activity. An interrupt only shortens one wait.
				while (getActivity() != null) {
					try {
						Thread.sleep(5000);
					} catch (InterruptedException e) {
						
					}
					shake.reset();
					// Posts through the activity captured when initView ran, not through a fresh
					// getActivity() call.
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							imageUser.startAnimation(shake);
						}
					});
				}
			}
		}).start();

		new Thread(new Runnable() {
			@Override
			public void run() {
				while (true) {
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						
					}
					Activity hostActivity = getActivity();
					// getActivity() is null once the fragment has left its activity, which ends
					// the polling.
					if (hostActivity == null) {
						break;
					}
					hostActivity.runOnUiThread(new Runnable() {
						
						@Override
						public void run() {

							DeviceController controller = App.getInstance().getController();
							// Shows the bar only for a connected Bluetooth controller whose device
							// params already hold a serial number.
							if(controller!=null&&controller.isConnected()&&
									controller.getDeviceType().getConnectType()==DeviceConnectType.BLUETOOTH
									&&App.getInstance().getDeviceParams()!=null&&App.getInstance().getDeviceParams().getSN()!=null){
								//蓝牙设备连接上,显示断开连接悬浮按钮
								if(layoutDevInfo!=null){
									textDevConnect.setText("断开设备："+ AppConfig.getInstance().getLastConnectDeviceName());
									layoutDevInfo.setVisibility(View.VISIBLE);
								}
							}else{
								if(layoutDevInfo!=null){
									layoutDevInfo.setVisibility(View.INVISIBLE);
								}
							}	
							
						}
					});
				}
			}
		}).start();

		// Replaces the "未登录" placeholder set above with the real name or status, if a user is
		// logged in.
		refreshUserInfo();
		
	}
	
	@Override
	public void handler(int what, Object data) {
		// Only USER_STATUS_CHANGE refreshes the user name. Other codes are ignored.
		if(what==MainActivity.RequestCode.USER_STATUS_CHANGE){
			refreshUserInfo();
		}
	}
	
	/**
	 * Does nothing once the fragment is detached. Otherwise it rebuilds the label on the UI
	 * thread. The name comes from App's user info, while the status comes from
	 * UserUtils.getUserInfo().
	 */
	public void refreshUserInfo(){
		if (getActivity() != null) {
			((BaseActivity) getActivity()).runOnUiThread(new Runnable() {
				@Override
				public void run() {
					try {
						UserInfo userInfo = App.getInstance().getUserInfo();
						
						if (userInfo != null) {
							if(UserUtils.isBindStatus()){
								String userName = userInfo.getMerchantName();
								String status = UserUtils.getUserInfo().getMerchantStatus();
								// Merchant status maps to a suffix: "1" or "2" adds the failed
								// mark, "0" or "3" adds the reviewing mark, and "5" adds the
								// cancelled mark. Any other status shows the plain name. For
								// example, name "A" with status "3" shows "A（审核中）".
								if (status.equals("1")||status.equals("2")) {
									userName = userName + "（审核失败）";
								}else if(status.equals("0")||status.equals("3")){
									userName = userName + "（审核中）";
								}else if (status.equals("5")) {
									userName = userName + "（已注销）";
								}
								textUserName.setText(userName);
							}else{
								// A user who is not bound sees their phone number with a prompt to
								// verify their identity.
								textUserName.setText(userInfo.getTel() + "（请实名认证）");
							}
						} else {
							textUserName.setText("未登录");
						}
					} catch (Exception e) {
					}
				}
			});
		}
	}

	

}
