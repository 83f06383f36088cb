/*
 * Runs a card-payment transaction on an external card reader as a chain of Android Handler
 * messages. start() stores the check flags, builds the transaction driver by reflection and posts
 * RECONNECT_DEVICE. Each handled message then posts the next step: connect, read device
 * parameters, check binding and account, load the main key, load IC parameters, sign in, then
 * START_TRANS and card reading. Reader events and the active ITransHandler report back as
 * messages, and TRANS_FAIL, TRANS_SUCCESS or BALANCE end the run. State is shared through App: the
 * processing flag, the process UUID, the controller and the cached DeviceParams. isValid() uses
 * that state to drop messages that belong to a replaced or finished run.
 */
package com.zalraria.pospay;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.newland.mtype.DeviceRTException;
import com.zalraria.common.AppConfig;
import com.zalraria.core.ResponseData;
import com.zalraria.device.ControllerFactory;
import com.zalraria.device.DeviceConnectType;
import com.zalraria.device.DeviceType;
import com.zalraria.device.Msg;
import com.zalraria.device.ReadCardResult;
import com.zalraria.device.common.Const;
import com.zalraria.device.controller.DeviceController;
import com.zalraria.device.listener.DeviceListener;
import com.zalraria.model.DeviceParams;
import com.zalraria.model.UserInfo;
import com.zalraria.oem.yiqufu.R;
import com.zalraria.ui.App;
import com.zalraria.ui.DeviceSelectActivity;
import com.zalraria.ui.base.BaseActivity;
import com.zalraria.ui.dialog.TradeProcessDialog;
import com.zalraria.ui.dialog.TradeProcessDialog.TradeStatus;
import com.zalraria.utils.BluetoothHelper;
import com.zalraria.utils.BluetoothHelper.OpenDeviceListener;
import com.zalraria.utils.DeviceUtils;
import com.zalraria.utils.DeviceUtils.GetDeviceParamsListener;
import com.zalraria.utils.DialogUtils;
import com.zalraria.utils.DialogUtils.DialogListener;
import com.zalraria.utils.PayUtils;
import com.zalraria.utils.SoundUtils;

import java.lang.reflect.Constructor;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

public class TransactionProcess{
	
	private final static String TAG = TransactionProcess.class.getName();
	
	/**
	 * start() overwrites both flags on every call. GET_DEVICE_INFO and GET_DEVICE_INFO_SUCCESSED
	 * read them later, so they must be set before the message chain begins.
	 */
	private boolean 
	checkDeviceState = true, //是否检查设备状态，是否未绑定，更换账号，比如交易记录，公共IC卡接口等不需要检测
	checkSignIn = true; //是否需要判断当前设备是否签到
	/**
	 * isValid() compares this id with App's process UUID. When they differ, every guarded case in
	 * the handler returns early.
	 */
	String processUUID = "";
	ProgressDialog progressDialog;
	/**
	 * Driver of the transaction built by the last start() call; START_TRANS and the card, PIN and
	 * swipe cases delegate to it. The main-key, IC-parameter and sign-in steps build their own
	 * local drivers and leave this field alone.
	 */
	ITransHandler transHandler;
	/**
	 * Local controller copy. The constructor takes App's controller, initController replaces both
	 * copies, and disconnect clears only this field. isControllerConnected reads this field, while
	 * getController reads App's copy.
	 */
	DeviceController controller;

	/**
	 * Used only by RECONNECT_DEVICE for Bluetooth readers. open() continues the chain by
	 * connecting to the chosen address, and failed() and cancel() clear the processing flag so
	 * that start() can run again.
	 */
	OpenDeviceListener openDeviceListener = new OpenDeviceListener() {
		
		@Override
		public void searchStart() {
			TradeProcessDialog.show(getContext(), TradeStatus.SEARCH_DEVICE, "正在搜索蓝牙设备",true,false);
		}
		
		@Override
		public void open(String address) {
			TradeProcessDialog.show(getContext(), TradeStatus.CONNECT_DEVICE, "正在连接中",true,false);
			//调用打开设备并连接方法
			connect(address);
		}
		
		@Override
		public void failed(String msg) {
			TradeProcessDialog.show(getContext(), TradeStatus.TRADE_FAILED, msg,true,true);
			//设置app交易处理不可用
			App.getInstance().setTransProcessing(false);
			SoundUtils.errorSound();
		}
		
		@Override
		public void discoverComplete() {
			
		}
		
		@Override
		public void cancel() {
			App.getInstance().setTransProcessing(false);
			TradeProcessDialog.dismissDialog();
		}
	};
	
	public TransactionProcess(){
		super();
		processUUID = PayUtils.getUUID();//生成唯一的id
		// The handler field initializer runs before this constructor body, so a non-null handler
		// is registered here; HeadsetPlugReceiver messages sent to App's handler therefore reach
		// this instance.
		App.getInstance().setAppHandler(handler);
		controller = App.getInstance().getController();
	}
	
	/**
	 * Builds a new controller for the configured device type on every call and publishes it to
	 * App. The listener turns connection events into handler messages. Exceptions are printed and
	 * swallowed, which leaves the previous controller in place.
	 */
	private void initController() {
		try {
			//设置监听
			DeviceListener listener = new DeviceListener() {
				//连接成功
				@Override
				public void onConnectSuccess() {
					Log.i(TAG, "The BTController instance connection successed");
					SoundUtils.openSound();
					handler.sendEmptyMessage(Msg.CONNECT_SUCCESSED);// 连接成功
				}
				//连接失败
				@Override
				public void onConnectFailed(Throwable t) {
					Log.e(TAG, "The BTController instance connection failed");
					t.printStackTrace();
					handler.sendEmptyMessage(Msg.CONNECT_FAILED);// 连接失败
				}
				//连接断开
				@Override
				public void onConnectLost(boolean clientReq, Throwable t) {
					Log.w(TAG, "The Controller instance connection lost");
					// The cached parameters are cleared on any loss, so the next GET_DEVICE_INFO
					// reads them from the reader again.
					App.getInstance().setDeviceParams(null);
					// clientReq is true when this side asked for the disconnect; only an
					// unrequested loss posts CONNECT_LOST.
					if (!clientReq)
							handler.sendEmptyMessage(Msg.CONNECT_LOST);
					SoundUtils.closeSound();
				}
			};
			//创建对象
			controller = ControllerFactory.getController(AppConfig.getInstance().getDeviceType(), App.getInstance().getMainActivity(),listener);
			App.getInstance().setController(controller);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * 连接设备并初始化
	 * @param openDeviceInfo
	 */
	public void connect(String openDeviceInfo) {
		// A fresh controller replaces the old one first, and the connect request is issued only if
		// that new controller is not already connected. Success arrives later through
		// onConnectSuccess. Any exception here becomes CONNECT_FAILED.
		try {
			initController();
			if (controller != null && !controller.isConnected()) {
				//连接蓝牙设备
				Log.v(TAG, "Connected to the bluetoothDevice");
				//此功能可用于 在连接上一个设备之后可以自动再连接上
				AppConfig.getInstance().setLastConnectDevice(openDeviceInfo);
				Map<String, String> connectSettings = new HashMap<String, String>();
				connectSettings.put(Const.KEY_BLUETOOTH_ADDRESS,openDeviceInfo);//蓝牙地址	
				controller.connect(connectSettings);//初始化设备
			}
		} catch (Exception e) {
			handler.sendEmptyMessage(Msg.CONNECT_FAILED);// 连接失败
		}

	}
	/**
	 * 断开设备连接
	 */
	public void disconnect(boolean isUser) {
		// The disconnect runs on its own thread, so handler cases that call this return at once.
		// Failures are ignored, and isUser is passed through to the controller unchanged.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					if (controller != null) {
						Log.v(TAG,"Disconnected");
						controller.disConnect(isUser);
						controller = null;
					}
				} catch (Exception e) {
				}
			}
		}).start();
	}
	public BaseActivity getContext(){
		// Dialogs and threads always target whichever activity App reports as current at the
		// moment of the call.
		return App.getInstance().getCurrentActivity();
	}
	
	public DeviceController getController(){
		return App.getInstance().getController();
	}
	/**
	 * 获取设备参数
	 */
	public void getDeviceParams(final DeviceUtils.GetDeviceParamsListener listener) throws Exception {
		// The serial number is read on the calling thread, which is a worker thread when called
		// from GET_DEVICE_INFO. An empty or null serial throws, and the parameter lookup is posted
		// to the UI thread. When the controller is not connected, the listener is not called.
		String sn = getController().getSN();
		if(isControllerConnected()){
			if(sn == null || sn.equals("")){
				throw new Exception("读取设备信息异常，请检测设备是否有电");
			}else{
				getContext().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						DeviceUtils.getDeviceParamsInfo(sn, listener);
					}
				});
			}
		}
	}
	
	/**
	 * Message flow for a normal start is 8, then 4, then 12, then 13, then 15, 16 and 17 or 11,
	 * then 38.
	 * After that the reader reports back with 25, 39, 29 or 26, and the transaction ends with 49
	 * or 50.
	 */
	public Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			// Most cases first check isValid(). A message left over from an earlier run, or
			// arriving after the processing flag was cleared, ends there without effect.
			switch (msg.what) {
			// Posted when the user accepts the reconnect prompt. An existing connection goes
			// straight to START_TRANS; otherwise a worker thread reconnects to the stored last
			// device.
			case Msg.CONNECT_DEVICE:
				//连接设备
				if(isValid() == false){
					return;
				}
				if(isControllerConnected()){
					sendEmptyMessage(Msg.START_TRANS);
				}else{
					new Thread(new Runnable() {
						@Override
						public void run() {
							try {
								connect(AppConfig.getInstance().getLastConnectDevice());
							} catch (Exception e) {
								e.printStackTrace();
								sendEmptyMessage(Msg.CONNECT_FAILED);// 连接失败
								Log.i(TAG, "设备链接："+e.getMessage());
							}
						}
					}).start();
				}
				break;
			// Reached from the listener, or from RECONNECT_DEVICE when the reader is already
			// linked; the chain moves on to reading device parameters.
			case Msg.CONNECT_SUCCESSED:
				//已经连接成功
				if(isValid() == false){
					return;
				}
				Log.i(TAG, "设备链接成功");
				TradeProcessDialog.show(getContext(), TradeStatus.CONNECT_DEVICE, "设备链接成功");
				sendEmptyMessage(Msg.GET_DEVICE_INFO);//连接成功 去获取设备参数
				break;
			case Msg.CONNECT_LOST_BY_USER:
				//断开设备
				App.getInstance().setDeviceParams(null);
				if(isValid() == false){
					return;
				}
				disconnect(true);//断开连接
				if(App.getInstance().isTransProcessing()){
					TradeProcessDialog.show(getContext(), TradeStatus.TRADE_FAILED, "用户断开设备", true,true);
				}
				App.getInstance().setTransProcessing(false);
				break;
			case Msg.CONNECT_LOST:
				//设备丢失
				disconnect(false);//断开连接
				App.getInstance().setDeviceParams(null);
				if(isValid() == false){
					return;
				}
				if(App.getInstance().isTransProcessing()){
					TradeProcessDialog.show(getContext(), TradeStatus.TRADE_FAILED, "设备断开", true,true);
				}
				App.getInstance().setTransProcessing(false);
				break;
			case Msg.CONNECT_FAILED:
				if(isValid() == false){
					return;
				}
				//连接设备失败
				if(App.getInstance().isTransProcessing() && TradeProcessDialog.getInstance() != null && TradeProcessDialog.getInstance().isShowing() == true){
					synchronized (msg) {
						if(AppConfig.getInstance().getDeviceConnectType() == DeviceConnectType.AUDIO){
							String message = "连接失败，请检查设备是否选对" +
									"\n检查刷卡器电量是否充足\n请确保手机音量调至最高且将音效关闭";
							TradeProcessDialog.show(getContext(), TradeStatus.TRADE_FAILED, "连接失败", message, true,true);
						}else{
							TradeProcessDialog.show(getContext(), TradeStatus.TRADE_FAILED, "连接失败，请检查设备是否选对", true,true);
						}
						TradeProcessDialog.getInstance().showDeviceSelect();
					}
				}
				break;
			case Msg.RECONNECT_DEVICE:
				if(isValid() == false){
					return;
				}
				// First step after start(). An existing connection skips to CONNECT_SUCCESSED,
				// Bluetooth hands over to BluetoothHelper and openDeviceListener, and all other
				// types take the audio path below.
				if(isControllerConnected()){
					sendEmptyMessage(Msg.CONNECT_SUCCESSED);
					break;
				}
				//连接AUDIO设备
				if(AppConfig.getInstance().getDeviceConnectType() == DeviceConnectType.BLUETOOTH){
					//蓝牙操作
					BluetoothHelper.openDevice(getContext(),openDeviceListener);
					return;
				}
				//检测手机权限
				try {
					// A denied record-audio permission stops the chain with a failure dialog. An
					// exception during the check is ignored and connection continues.
					int permission = getContext().getPackageManager().checkPermission(
			                Manifest.permission.RECORD_AUDIO,
			                getContext().getPackageName());

					if (permission  != PackageManager.PERMISSION_GRANTED) {
						TradeProcessDialog.show(getContext(), TradeStatus.TRADE_FAILED, "连接失败", "应用没有音频/录音权限", true,true);
						break;
					}
				} catch (Exception e1) {
					//权限检测异常时忽略
				}
				// The system and voice-call streams are set to their maximum volume; a failure to
				// change the volume is ignored.
				AudioManager am = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
				try {
					am.setStreamVolume(AudioManager.STREAM_SYSTEM,am.getStreamMaxVolume(AudioManager.STREAM_SYSTEM),0);
					am.setStreamVolume(AudioManager.STREAM_VOICE_CALL,am.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL),0);
				} catch (Exception e) {
					//调节音量失败时忽略
				}
				// With no headset plugged in, the user is asked to insert the reader. The headset
				// receiver sends Msg.RECONNECT_DEVICE again once it is plugged in during a transaction.
				if (!am.isWiredHeadsetOn()) {// 判断是否插入耳机
					TradeProcessDialog.show(getContext(), TradeStatus.CONNECT_DEVICE, "设备未连接", "请插入刷卡器", true,true, "返回", new DialogListener() {
						@Override
						public void onClick(int btn) {
							TradeProcessDialog.dismissDialog();
							//设置app交易处理不可用
							App.getInstance().setTransProcessing(false);
						}
					});
					SoundUtils.plugInAudioDeviceVoice();
				}else{
					new Thread(new Runnable() {
						@Override
						public void run() {
							TradeProcessDialog.show(getContext(), TradeStatus.CONNECT_DEVICE, "正在连接中",true,false);
							new Thread(new Runnable() {
								@Override
								public void run() {
									try {
										// Audio readers connect without an address, so null is
										// passed.
										connect(null);
									} catch (Exception e) {
										e.printStackTrace();
										sendEmptyMessage(Msg.CONNECT_FAILED);// 连接失败
										Log.i(TAG, "设备链接："+e.getMessage());
									}
								}
							}).start();
						}
					}).start();
				}
				break;
			case Msg.CANCEL_CONNECT:
				if(isValid() == false){
					return;
				}
				// Posted when the user declines the reconnect prompt; closes the progress dialog
				// and ends the run.
				TradeProcessDialog.dismissDialog();
				App.getInstance().setTransProcessing(false);
				break;
			case Msg.START_TRANS:
				if(isValid() == false){
					return;
				}
				// Reached after all checks. The driver is told the device is ready and decides
				// whether the card reader is opened.
				transHandler.deviceConnected();
				if(transHandler.isOpenCardReader()){
					sendEmptyMessage(Msg.OPEN_CARDREADER);//执行打开刷卡器
				}
				break;
			case Msg.GET_DEVICE_INFO:
				// 获取设备参数
				if(isValid() == false){
					return;
				}
				new Thread(new Runnable() {
					@Override
					public void run() {
						// The cached parameters are reused only when they exist and carry both a
						// serial and a merchant number; otherwise they are read from the device on
						// this worker thread.
						if(App.getInstance().getDeviceParams() == null || App.getInstance().getDeviceParams().getSN() == null || App.getInstance().getDeviceParams().getMerchantNo() == null){
							getContext().runOnUiThread(new Runnable() {
								@Override
								public void run() {
									TradeProcessDialog.show(getContext(), TradeStatus.CONNECT_DEVICE, "获取设备参数");
								}
							});
							try {
								getDeviceParams(new GetDeviceParamsListener() {
									@Override
									public void result(DeviceParams deviceParams) {
										// A non-null result is cached. It goes to
										// GET_DEVICE_INFO_SUCCESSED when checkDeviceState is set,
										// or straight to START_TRANS, which skips the main-key,
										// IC-parameter and sign-in steps. A null result
										// disconnects and reports an illegal device.
										if(deviceParams != null){
											App.getInstance().setDeviceParams(deviceParams);
											if(checkDeviceState){
												handler.sendEmptyMessage(Msg.GET_DEVICE_INFO_SUCCESSED);
											}else{
												handler.sendEmptyMessage(Msg.START_TRANS);
											}
										}else{
											getController().disConnect(true);
											getContext().runOnUiThread(new Runnable() {
												@Override
												public void run() {
													if(isValid() == false || App.getInstance().isTransProcessing() == false){
														return;
													}
													TradeProcessDialog.show(getContext(), TradeStatus.CONNECT_DEVICE, "通讯失败，非法的设备", true,true);
												}
											});
										}
									}
								});
							} catch (Exception e) {
								// A read failure ends the transaction through Msg.TRANS_FAIL with the
								// exception text.
								Message msg = handler.obtainMessage(Msg.TRANS_FAIL);
								Bundle b = new Bundle();
								b.putString("trans_msg", e.getMessage());
								msg.setData(b);
								msg.sendToTarget();
								// After the failure is posted, the dialog offers device selection.
								TradeProcessDialog.getInstance().showDeviceSelect();
							}
						}else{
							if(checkDeviceState){
								handler.sendEmptyMessage(Msg.GET_DEVICE_INFO_SUCCESSED);
							}else{
								handler.sendEmptyMessage(Msg.START_TRANS);
							}
						}
					}
				}).start();
				break;
			case Msg.GET_DEVICE_INFO_SUCCESSED:
				//检测当前设备是否绑定及签到
				if(isValid() == false){
					return;
				}
				// An empty merchant number means the device is unbound; button 1 of the prompt
				// starts binding. A merchant number that differs from the logged-in user's ends
				// the run and disconnects, for example a device bound to "A" while the user's info
				// holds "B".
				if(checkDeviceState){
					DeviceParams deviceParams = App.getInstance().getDeviceParams();
					String merchantNo = deviceParams.getMerchantNo();
					deviceParams.getTerminalNo();
					if(merchantNo == null || merchantNo.length() == 0){
						App.getInstance().setTransProcessing(false);
						DialogUtils.confirmDialog("提示信息", "当前设备未绑定，是否立即绑定？", getContext(), new DialogListener() {
							@Override
							public void onClick(int btn) {
								if(btn == 1){
									DeviceUtils.bindDevice(getContext(),null);
								}else{
									TradeProcessDialog.show(getContext(), TradeStatus.TRADE_FAILED, "当前设备未被绑定", true, true);
								}
							}
						});
						break;
					}
					if(merchantNo != null && !merchantNo.equals(getUserInfo().getMerchantNo())){
						TradeProcessDialog.show(getContext(), TradeStatus.TRADE_FAILED, "当前账号不能使用该设备", true, true);
						App.getInstance().setTransProcessing(false);
						disconnect(true);
						break;
					}
				}
				//需要检测签到：先检测主密钥(15)、IC卡参数(16)，再检测签到(17)；签到交易自身也先装主密钥和IC卡参数
				if(checkSignIn){
					App.getInstance().getDeviceParams();
					sendEmptyMessage(Msg.MAINKEY);
				}else{
					//不需要检测签到则直接进入交易
					sendEmptyMessage(Msg.START_TRANS);
				}
				break;
			// Progress display only; the reader keeps reporting through later messages.
			case Msg.CARD_READING:
				if(isValid() == false){
					return;
				}
				TradeProcessDialog.show(getContext(), TradeStatus.CARD_READER, "正在读卡中");
				break;
			case Msg.OPEN_CARDREADER:
				if(isValid() == false){
					return;
				}
				try {
					// This handler is passed to the controller, so reader events come back as
					// messages here. The P27 and M60A1 types get the swipe prompt after 500 ms on
					// a background thread, which rechecks validity first; other types are prompted
					// at once. When not connected, the chain returns to RECONNECT_DEVICE, and
					// exceptions are swallowed.
					if(isControllerConnected()){
						//执行打开刷卡器
						getController().openCardReader(handler, transHandler.getTransName(), transHandler.getShowMessage(), transHandler.getTxAmount());
						if (App.getInstance().getController().getDeviceType() != DeviceType.P27 && App.getInstance().getController().getDeviceType() != DeviceType.M60A1) {
							TradeProcessDialog.show(getContext(), TradeStatus.CARD_READER, "请刷卡或插入IC卡");
							SoundUtils.cardRead1Voice();
						}else{
							//延迟500毫秒后再提示刷卡
							new Thread(new Runnable(){
								@Override
								public void run() {
									try {
										Thread.sleep(500);
									} catch (InterruptedException e) {
									}
									if(isValid() == false || App.getInstance().isTransProcessing() == false ){
										return;
									}
									getContext().runOnUiThread(new Runnable() {
										@Override
										public void run() {
											TradeProcessDialog.show(getContext(), TradeStatus.CARD_READER, "请刷卡或插入IC卡");
											SoundUtils.cardRead1Voice();
										}
									});
								}
							}).start();
						}
					}else{
						handler.sendEmptyMessage(Msg.RECONNECT_DEVICE);//连接设备
					}
				} catch (Exception e1) {}
				break;
			case Msg.MAINKEY:
				if(isValid() == false){
					return;
				}
				// A missing main key runs MainKeyTrans with this handler. Success sets the
				// processing flag that isValid() requires and continues to IC_CARD_PARAMS; failure
				// ends the run.
				if(App.getInstance().getDeviceParams().isMainKeyLoaded() == false){
					TradeProcessDialog.show(getContext(), TradeStatus.NETWORK, "获取主密钥");
					ITransHandler tranHandler = initTransDriver(MainKeyTrans.class,null, handler);
					tranHandler.setTransHandlerListener(new TransHandlerListener() {
						@Override
						public void onTransSucceed() {
							App.getInstance().setTransProcessing(true);
							handler.sendEmptyMessage(Msg.IC_CARD_PARAMS);
						}
						@Override
						public void onTransFailed() {
							TradeProcessDialog.show(getContext(), TradeStatus.TRADE_FAILED, "主密钥下载失败", true, true);
							App.getInstance().setTransProcessing(false);
						}
					});
					tranHandler.deviceConnected();
				}else{
					handler.sendEmptyMessage(Msg.IC_CARD_PARAMS);
				}
				break;
			case Msg.IC_CARD_PARAMS:
				//检测是否已经获取IC卡参数
				if(isValid() == false){
					return;
				}
				// Same pattern as MAINKEY: ICParamsTrans runs only when the IC parameters are not
				// loaded, and success continues to SIGNIN.
				if(App.getInstance().getDeviceParams().isIcParamLoaded() == false){
					TradeProcessDialog.show(getContext(), TradeStatus.NETWORK, "获取IC卡参数");
					ITransHandler tranHandler = initTransDriver(ICParamsTrans.class,null, handler);
					tranHandler.setTransHandlerListener(new TransHandlerListener() {
						@Override
						public void onTransSucceed() {
							App.getInstance().setTransProcessing(true);
							handler.sendEmptyMessage(Msg.SIGNIN);
						}
						@Override
						public void onTransFailed() {
							TradeProcessDialog.show(getContext(), TradeStatus.TRADE_FAILED, "IC卡参数下载失败", true, true);
							App.getInstance().setTransProcessing(false);
						}
					});
					tranHandler.deviceConnected();
				}else{
					handler.sendEmptyMessage(Msg.SIGNIN);
				}
				break;
			case Msg.SIGNIN:
				//检测是否已经签到
				if(isValid() == false){
					return;
				}
				// The sign-in is skipped when the device is already signed in or when the main
				// driver is itself a SignInTrans. The sub-transaction gets isShowSuccessMessage
				// false, and success moves on to START_TRANS.
				if(App.getInstance().getDeviceParams().isSignIn() == false && !(transHandler instanceof SignInTrans)){
					TradeProcessDialog.show(getContext(), TradeStatus.NETWORK, "正在重新签到");
					Bundle bundle = new Bundle();
					bundle.putBoolean("isShowSuccessMessage", false);
					ITransHandler tranHandler = initTransDriver(SignInTrans.class,bundle, handler);
					tranHandler.setTransHandlerListener(new TransHandlerListener() {
						@Override
						public void onTransSucceed() {
							App.getInstance().setTransProcessing(true);
							handler.sendEmptyMessage(Msg.START_TRANS);
						}
						@Override
						public void onTransFailed() {
							TradeProcessDialog.show(getContext(), TradeStatus.TRADE_FAILED, "重新签到失败,请确认此刷卡设备是否已经绑定", true, true);
							App.getInstance().setTransProcessing(false);
						}
					});
					tranHandler.deviceConnected();
				}else{
					handler.sendEmptyMessage(Msg.START_TRANS);
				}
				break;
			case Msg.PLUG_IN:
				if(isValid() == false){
					return;
				}
				Log.i(TAG, "插卡操作");
				// An inserted IC card is handed to the driver only while the run is still active.
				if(App.getInstance().isTransProcessing()){
					transHandler.icCardHandler();
				}
				break;
			case Msg.SWIPE_SUCCESS:
				if(isValid() == false){
					return;
				}
				Log.i(TAG, "刷卡操作");
				if(App.getInstance().isTransProcessing()){
					// msg.obj must be a ReadCardResult here, or the cast fails.
					ReadCardResult result = (ReadCardResult)msg.obj;
					transHandler.onSwiperResult(result);
				}
				break;
			case Msg.CIPHER_SUCCESS:
				if(isValid() == false){
					return;
				}
				Log.i(TAG, "密码输入成功");
				if(App.getInstance().isTransProcessing()){
					// msg.obj carries the PIN result from the reader as a byte array, which is
					// passed to the driver as is.
					byte[] encrypt = (byte[])msg.obj;
					transHandler.onPinInputResult(encrypt);
				}
				break;
			case Msg.CIPHER_ERROR:
				if(isValid() == false){
					return;
				}
				//密码错误
				if(App.getInstance().isTransProcessing()){
					TradeProcessDialog.show(getContext(), TradeStatus.PIN, "密码输入错误，重新输入");
					transHandler.pinInputHandler();
				}
				break;
			case Msg.CARD_READ_TIMEOUT:
				if(isValid() == false){
					return;
				}
				//读卡超时
				Log.i(TAG, "读卡超时");
				// Read timeouts, read cancels and PIN cancels or timeouts in the cases below all
				// end the run the same way: failure dialog, flag cleared and cancel voice, but
				// only while a run is active.
				if(App.getInstance().isTransProcessing()){
					TradeProcessDialog.show(getContext(), TradeStatus.TRADE_FAILED, "读卡超时，请重新操作", true, true);
					App.getInstance().setTransProcessing(false);
					SoundUtils.cancelVoice();
				}
				break;
			case Msg.CARD_READ_CANCEL:
				if(isValid() == false){
					return;
				}
				Log.i(TAG, "取消读卡");
				if(App.getInstance().isTransProcessing()){
					TradeProcessDialog.show(getContext(), TradeStatus.TRADE_FAILED, "交易取消", true, true);
					App.getInstance().setTransProcessing(false);
					SoundUtils.cancelVoice();
				}
				break;
			case Msg.CIPHER_CANCEL:
				if(isValid() == false){
					return;
				}
				if(App.getInstance().isTransProcessing()){
					TradeProcessDialog.show(getContext(), TradeStatus.TRADE_FAILED, "交易取消", true, true);
					App.getInstance().setTransProcessing(false);
					SoundUtils.cancelVoice();
				}
				break;
			case Msg.CIPHER_TIMEOUT:
				if(isValid() == false){
					return;
				}
				if(App.getInstance().isTransProcessing()){
					TradeProcessDialog.show(getContext(), TradeStatus.TRADE_FAILED, "交易超时，请重新操作", true, true);
					App.getInstance().setTransProcessing(false);
					SoundUtils.cancelVoice();
				}
				break;
			case Msg.NETWORK_CONNECT:
				if(isValid() == false){
					return;
				}
				Log.i(TAG, "正在网络通讯");
				// Shown only while a run is active; the driver posts the outcome later.
				if(App.getInstance().isTransProcessing()){
					TradeProcessDialog.show(getContext(), TradeStatus.NETWORK, "正在交易请求中");
				}
				
				break;
			case Msg.SWIPE_EXCEPTION:
				if(isValid() == false){
					return;
				}
				// After a swipe error, the reader is reopened with the same driver values that
				// OPEN_CARDREADER used. If reopening throws, the run ends with a device-connection
				// error.
				if(App.getInstance().isTransProcessing() == false){
					break;
				}
				//刷卡异常
				TradeProcessDialog.show(getContext(), TradeStatus.CARD_READER, "刷卡异常，请重新刷卡");
				try {
					//异常情况需要重新去打开读卡器
					if(transHandler.isOpenCardReader()){
						SoundUtils.cardRead2Voice();
						getController().openCardReader(handler, transHandler.getTransName(), transHandler.getShowMessage(), transHandler.getTxAmount());
					}
				} catch (Exception e1) {
					//打开刷卡器失败
					App.getInstance().setTransProcessing(false);
					getContext().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							TradeProcessDialog.show(getContext(), TradeStatus.CONNECT_DEVICE, "设备连接异常", true,true);
						}
					});
				}
				break;
			case Msg.TRANS_FAIL:
			{
				// 交易失败
				String transMsg = msg.getData().getString("trans_msg");
				App.getInstance().setTransProcessing(false);
				//需要检测签到
				if(RequestHandler.lastResponseData != null){
					ResponseData lastResponseData = RequestHandler.lastResponseData;
					if(lastResponseData != null && lastResponseData.getRespCode() != null && lastResponseData.getRespCode().equals("A0")){
						TradeProcessDialog.show(getContext(), TradeStatus.TRADE_FAILED, "请签到", transMsg, true, true,"签到", new DialogListener() {
							@Override
							public void onClick(int btn) {
								// The sign-in goes through App's TransactionProcess with
								// checkDeviceState false and checkSignIn true. The flag was
								// cleared above, so start()'s busy check does not block it. On
								// success a message is shown for 2000 ms and then dismissed.
								if(btn == R.id.btn_ok){
									//重新签到
									App.getInstance().getTransactionProcess().start(SignInTrans.class,null,false, new TransHandlerListener() {
										@Override
										public void onTransSucceed() {
											new Thread(new Runnable() {
												@Override
												public void run() {
													try {
														getContext().runOnUiThread(new Runnable() {
															@Override
															public void run() {
																TradeProcessDialog.show(App.getInstance().getCurrentActivity(), TradeStatus.TRADE_SUCCESS, "签到成功", false,false);
															}
														});
														Thread.sleep(2000);
														getContext().runOnUiThread(new Runnable() {
															@Override
															public void run() {
																TradeProcessDialog.dismissDialog();
															}
														});
													} catch (InterruptedException e) {
													}
												}
											}).start();
										}
										@Override
										public void onTransFailed() {}
									});
								}
							}
						});
						break;
					}
				}
				getContext().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						TradeProcessDialog.show(App.getInstance().getCurrentActivity(), TradeStatus.TRADE_FAILED, "交易失败", transMsg, true,true);
						TradeProcessDialog.getInstance().setTitle("交易失败");
					}
				});
				break;
			}
			case Msg.TRANS_SUCCESS:
				//交易成功
				String showPrintMessage = msg.getData().getString("trans_msg");
				TradeProcessDialog.getInstance().setTitle("交易成功");
				TradeProcessDialog.show(getContext(), TradeStatus.TRADE_SUCCESS, showPrintMessage,true,true);
				App.getInstance().setTransProcessing(false);
				break;
			case Msg.BALANCE:
				//查询余额成功
				String balance = msg.getData().getString("balance");
				// The balance string is divided by 100 before display, for example "12345" becomes
				// 123.45. Division by 100 always gives a terminating decimal, so BigDecimal.divide
				// without a scale does not throw here.
				BigDecimal totalPayAmount = (new BigDecimal(balance)).divide(new BigDecimal("100"));
				TradeProcessDialog.getInstance().setTitle("交易成功");
				TradeProcessDialog.show(getContext(), TradeStatus.TRADE_SUCCESS, "当前账户余额为："+totalPayAmount+"元",true,true);
				App.getInstance().setTransProcessing(false);
				break;
			case Msg.TRANS_RESULT_INFO:
				//交易成功
				TradeProcessDialog.show(getContext(), TradeStatus.TRADE_SUCCESS, "消费成功页面!",true,true);
				break;
			}
		}
	};
	protected void showReconnectPromptDialog(String message) {
		// Does nothing without a current activity. Button 1 reconnects through CONNECT_DEVICE; any
		// other button clears the stored last device, stopping automatic reconnects, and posts
		// CANCEL_CONNECT.
		if(getContext() != null){
			DialogUtils.confirmDialog(message, 
				AppConfig.getInstance().getDeviceConnectType() == DeviceConnectType.AUDIO?
					"检查刷卡器电量是否充足，请确保手机音量调至最高，"
						+ "是否继续连接此设备？":"是否继续连接此设备？",getContext(), new DialogListener() {
				@Override
				public void onClick(int btn) {
					if(btn == 1){
						handler.sendEmptyMessage(Msg.CONNECT_DEVICE);
					}else{
						//解除蓝牙自动连接
						AppConfig.getInstance().setLastConnectDevice(null);
						handler.sendEmptyMessage(Msg.CANCEL_CONNECT);
					}
				}
			});
		}
	}
	public ITransHandler initTransDriver(Class<?> classz,Bundle bundle,Handler handler) {
		try {
			// The driver class must declare a constructor taking (Bundle, Handler). setAccessible
			// lets a non-public one be used, and any failure is rethrown as DeviceRTException 1001
			// naming the class.
			Constructor<?> cons = classz.getDeclaredConstructor(new Class[]{Bundle.class , Handler.class});
			cons.setAccessible(true);
			return (ITransHandler)cons.newInstance(new Object[]{bundle , handler});
		} catch (Exception e) {
			e.printStackTrace();
			throw new DeviceRTException(1001,
					"failed to init driver:" + classz.getName(), e);
		}
	}

	public boolean start(Class<?> classz, Bundle bundle,boolean checkDeviceState,boolean checkSignIn,TransHandlerListener transHandlerListener) {
		// A new run is refused only when the flag is set and App's controller is connected; a set
		// flag with no connected reader does not block. The flag is set before the driver is
		// built.
		if(App.getInstance().isTransProcessing() && getController() != null && getController().isConnected()){
			DialogUtils.showToast(getContext(), "正在交易中，不能开启新的交易");
			return false;
		}
		App.getInstance().setTransProcessing(true);
		this.checkDeviceState = checkDeviceState;
		this.checkSignIn = checkSignIn;
		transHandler = initTransDriver(classz,bundle, handler);
		if(transHandlerListener != null){
			transHandler.setTransHandlerListener(transHandlerListener);
		}
		// 未选择设备时进入设备选择
		if(AppConfig.getInstance().getDeviceType() == DeviceType.NONE){
			Intent it = new Intent(getContext(), DeviceSelectActivity.class);
			it.putExtra("isConnectDeviceOnFinish", true);
			getContext().startActivity(it);
		}else{
			//检测设备当前状态,如果未连接则去连接设备
			TradeProcessDialog.show(getContext(), TradeStatus.WAIT_CONNECT_DEVICE, "正在检测设备");
			handler.sendEmptyMessage(Msg.RECONNECT_DEVICE);
		}
		return true;
	}
	/**
	 * Convenience overloads: all set checkSignIn to true, the Bundle defaults to null, and the
	 * last two pass no listener.
	 */
	public boolean start(Class<?> classz, Bundle bundle,boolean checkDeviceState,TransHandlerListener transHandlerListener) {
		return start(classz, bundle,checkDeviceState,true, transHandlerListener);
	}
	public boolean start(Class<?> classz, boolean checkDeviceState,TransHandlerListener transHandlerListener) {
		return start(classz, null,checkDeviceState,true, transHandlerListener);
	}
	public boolean start(Class<?> classz,TransHandlerListener transHandlerListener) {
		return start(classz, null,true,true, transHandlerListener);
	}
	public boolean start(Class<?> classz, Bundle bundle) {
		return start(classz, bundle,true,true, null);
	}
	public boolean start(Class<?> classz) {
		return start(classz, null,true,true, null);
	}
	public boolean isControllerConnected() {
		// The check also requires the processing flag, so outside a run it reports false even when
		// the reader is linked. It reads the local controller field.
		return controller != null && controller.isConnected() && App.getInstance().isTransProcessing();
	}

	/**
	 * 设置设备连接事件触发
	 */
	public static class HeadsetPlugReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Only audio readers react. State 0 (unplugged) posts CONNECT_LOST even without a run,
			// state 1 posts RECONNECT_DEVICE only during a run, and an intent without "state" is
			// ignored.
			if(AppConfig.getInstance().getDeviceConnectType() != DeviceConnectType.AUDIO){
				return;
			}
			//根据耳机插拔状态断开或连接音频设备
			if(intent.hasExtra("state")){
				if (intent.getIntExtra("state", 0) == 0) {
					if(App.getInstance().getAppHandler() != null){
						App.getInstance().getAppHandler().sendEmptyMessage(Msg.CONNECT_LOST);
					}
				} else if (intent.getIntExtra("state", 0) == 1) {
					if(!App.getInstance().isTransProcessing()){
						return;
					}
					if(App.getInstance() != null && App.getInstance().getAppHandler() != null){
						App.getInstance().getAppHandler().sendEmptyMessage(Msg.RECONNECT_DEVICE);
					}
				}
			}
		}
	}
	/**
	 * 交易失败，并显示提示信息
	 * @param transMsg
	 */
	public void transFails(String transMsg) {
		// Posts rather than handles directly, so it can be called from any thread. The text goes
		// under "trans_msg", the key the TRANS_FAIL case reads.
		SoundUtils.errorSound();
		Message msg = handler.obtainMessage(Msg.TRANS_FAIL);
		Bundle b = new Bundle();
		b.putString("trans_msg", transMsg);
		msg.setData(b);
		msg.sendToTarget();
	}
	public UserInfo getUserInfo(){
		return App.getInstance().getUserInfo();
	}
	public void setProcessUUID(String processUUID){
		// Replacing the id changes what isValid() compares against App's UUID.
		this.processUUID =processUUID;
	}
	public String getProcessUUID(){
		return processUUID;
	}
	/**
	 * 检测交易是否有效
	 * @return
	 */
	public boolean isValid() {
		// Valid only when both ids match and a run is active. For example, once App holds a newer
		// process's UUID, every pending guarded message of this instance is ignored.
		boolean isValid = App.getInstance().getProcessUUID().equals(processUUID);
		isValid = isValid ? App.getInstance().isTransProcessing() : isValid;
		return isValid;
	}
}
