/*
 * Application subclass that keeps process-wide state. It holds a static self reference set in
 * onCreate and a stack of tracked activities used to finish screens in bulk. It also keeps plain
 * get/set holders for session data such as merchant, user, card, trade, device controller and
 * handler. Screens join the stack through addActivity, and the kill methods finish them and drop
 * them from it. onCreate also initializes LogCollector with crash-upload headers, and getInstance
 * returns null until onCreate has run.
 */
package com.zalraria.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;

import com.lidroid.xutils.DbUtils;
import com.zalraria.common.Constants;
import com.zalraria.device.controller.DeviceController;
import com.zalraria.logcollector.LogCollector;
import com.zalraria.model.CardInfo;
import com.zalraria.model.DeviceParams;
import com.zalraria.model.MerchantInfo;
import com.zalraria.model.ShareContent;
import com.zalraria.model.TradeInfo;
import com.zalraria.model.TransDetail;
import com.zalraria.model.UserInfo;
import com.zalraria.pospay.TransactionProcess;
import com.zalraria.ui.base.BaseActivity;
import com.zalraria.ui.base.BaseApplication;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Stack;

/**
 * ClassName: App <br/>
 * Function: 应用初始化<br/>
 */
public class App extends BaseApplication {
	private static App mInstance;// 创建App对象
	/**
	 * Created lazily by addActivity. getTopActivity, both killActivity overloads, killTopActivity
	 * and killAllActivityWithoutMainActivity use it without a null check, so they need at least
	 * one addActivity call first.
	 */
	private static Stack<Activity> mActivityStack;
	private DbUtils db;// 数据库操作对象
	MerchantInfo merchantInfo;// 商户信息
	TransDetail transDetail;// 交易详情
	UserInfo userInfo;// 用户信息
	CardInfo onlinePayInfo;// 银行卡信息
	ShareContent shareContent;// 分享内容
	/**
	 * Overwritten by each getTransactionProcess call and by setProcessUUID.
	 */
	private String processUUID;// 交易流水号
	private MainActivity mainActivity;// 主界面
	private BaseActivity currentActivity;// 当前界面
	DeviceController controller;// 刷卡器控制器
	DeviceParams deviceParams;// 终端设备信息
	Handler appHandler;// 消息管理器
	TradeInfo tradeInfo;// 消费信息
	boolean transProcessing = false;// 交易是否进行中

	/**
	 * Function: 获取App对象<br/>
	 * 
	 * @return App
	 */
	public static App getInstance() {
		return mInstance;
	}

	/**
	 * Function:App退出<br/>
	 * 
	 * @param context
	 *            上下文对象
	 */
	public void AppExit(Context context) {
		// Finishes every tracked screen and then ends the process. If killAllActivity throws, the
		// exception is ignored and System.exit is not reached.
		try {
			killAllActivity();
			System.exit(0);
		} catch (Exception e) {

		}
	}

	/**
	 * Function: 添加Activity到堆栈<br/>
	 * 
	 * @param activity
	 *            Activity页面
	 */
	public void addActivity(Activity activity) {
		if (mActivityStack == null) {
			mActivityStack = new Stack<Activity>();
		}
		mActivityStack.add(activity);
	}

	/**
	 * Function: 获取Handler<br/>
	 * 
	 * @return Handler 消息处理器
	 */
	public Handler getAppHandler() {
		return appHandler;
	}

	/**
	 * Function: 获取控制器<br/>
	 * 
	 * @return DeviceController 设备控制器
	 */
	public DeviceController getController() {
		return controller;
	}

	/**
	 * Function:获取当前Activity<br/>
	 * 
	 * @return BaseActivity 当前Activity
	 */
	public BaseActivity getCurrentActivity() {
		// Falls back to the main screen when no current screen has been set. The result is null if
		// neither has been set.
		return currentActivity == null ? mainActivity : currentActivity;
	}

	/**
	 * Function:获取数据库操作<br/>
	 * 
	 * @return DbUtils 数据库操作对象
	 */
	public DbUtils getDb() {
		return db;
	}

	/**
	 * Function: 获取设备参数信息<br/>
	 * 
	 * @return DeviceParams 设备参数信息
	 */
	public DeviceParams getDeviceParams() {
		return deviceParams;
	}

	// 获取主Activity
	public MainActivity getMainActivity() {
		return mainActivity;
	}

	// 获取商户信息
	public MerchantInfo getMerchantInfo() {
		return merchantInfo;
	}

	// 获取线上支付信息
	public CardInfo getOnlinePayInfo() {
		return onlinePayInfo;
	}

	/**
	 * Function: 获取交易流水号<br/>
	 * 
	 * @return String 交易流水号
	 */
	public String getProcessUUID() {
		return processUUID;
	}

	/**
	 * Function: 获取分享内容<br/>
	 * 
	 * @return ShareContent 分享内容
	 */
	public ShareContent getShareContent() {
		return shareContent;
	}

	// 获取当前Activity栈顶的Activity
	public Activity getTopActivity() {
		// Stack.lastElement throws NoSuchElementException when the stack is empty.
		return mActivityStack.lastElement();
	}

	// 获取交易信息
	public TradeInfo getTradeInfo() {
		return tradeInfo;
	}

	// 获取交易内容
	public TransDetail getTransDetail() {
		return transDetail;
	}

	/**
	 * Function: 获取交易逻辑类对象<br/>
	 * 
	 * @return TransactionProcess 交易逻辑
	 */
	public TransactionProcess getTransactionProcess() {
		// Each call creates a new process and records its UUID as the app's current one. The
		// stored UUID therefore belongs to the most recent caller.
		TransactionProcess process = new TransactionProcess();
		processUUID = process.getProcessUUID();
		return process;
	}

	// 获取用户信息
	public UserInfo getUserInfo() {
		return userInfo;
	}

	/**
	 * Function: 判断交易是否进行中<br/>
	 * 
	 * @return boolean 交易标识
	 */
	public boolean isTransProcessing() {
		return transProcessing;
	}

	/**
	 * Function:关闭Activity<br/>
	 * 
	 * @param activity
	 *            当前Activity
	 */
	public void killActivity(Activity activity) {
		if (activity != null) {
			// Stack.remove matches by equals. finish() is called even when the activity was not on
			// the stack.
			mActivityStack.remove(activity);
			activity.finish();
		}
	}

	/**
	 * Function:关闭指定类型的Activity<br/>
	 * 
	 * @param clazz
	 *            Activity类型
	 */
	public void killActivity(@SuppressWarnings("rawtypes") Class<?> clazz) {
		// 遍历副本，避免移除时修改正在遍历的堆栈
		for (Activity activity : new ArrayList<Activity>(mActivityStack)) {
			// Exact class match only, so subclasses of clazz are left open.
			if (activity.getClass().equals(clazz)) {
				killActivity(activity);
			}
		}
	}

	/**
	 * Function:关闭所有Activity<br/>
	 */
	public void killAllActivity() {
		if (mActivityStack != null) {
			// The size is read once and every non-null entry is finished before the stack is
			// cleared.
			int i = mActivityStack.size();
			for (int j = 0; j < i; j++) {
				if (mActivityStack.get(j) != null) {
					mActivityStack.get(j).finish();
				}
			}
			mActivityStack.clear();
		}
	}

	/**
	 * Function: 关闭所有Activity(主界面除外)<br/>
	 */
	public void killAllActivityWithoutMainActivity() {
		// Finishes everything except MainActivity instances but clears the whole stack. For
		// example, the stack [Main, A, B] ends with A and B finished and an empty stack. Main
		// keeps running but is no longer tracked, so a later killAllActivity will not finish it.
		int i = mActivityStack.size();
		for (int j = 0; j < i; j++) {
			Activity activity = mActivityStack.get(j);
			if (activity != null) {
				if (!(activity instanceof MainActivity)) {
					mActivityStack.get(j).finish();
				}
			}
		}
		mActivityStack.clear();
	}

	/**
	 * Function:关闭当前Activity<br/>
	 */
	public void killTopActivity() {
		// The top is the activity added last.
		Activity activity = mActivityStack.lastElement();
		killActivity(activity);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Set before LogCollector.init, so getInstance works for anything that runs during that
		// call.
		mInstance = this;
		// Headers sent with each crash report that LogCollector uploads to Constants.EPAY_URL.
		Map<String, String> headers = new HashMap<String, String>();
		headers.put("cmd", "crash");// 崩溃日志上传指令
		headers.put("platform", "0");// 平台标识
		LogCollector.init(getApplicationContext(), Constants.EPAY_URL, headers);
	}

	public void setAppHandler(Handler appHandler) {
		this.appHandler = appHandler;
	}

	public void setController(DeviceController controller) {
		this.controller = controller;
	}

	public void setCurrentActivity(BaseActivity currentActivity) {
		this.currentActivity = currentActivity;
	}

	public void setDb(DbUtils db) {
		this.db = db;
	}

	public void setDeviceParams(DeviceParams deviceParams) {
		this.deviceParams = deviceParams;
	}

	public void setMainActivity(MainActivity mainActivity) {
		this.mainActivity = mainActivity;
	}

	public void setMerchantInfo(MerchantInfo merchantInfo) {
		this.merchantInfo = merchantInfo;
	}

	public void setOnlinePayInfo(CardInfo onlinePayInfo) {
		this.onlinePayInfo = onlinePayInfo;
	}

	public void setProcessUUID(String processUUID) {
		this.processUUID = processUUID;
	}

	public void setShareContent(ShareContent shareContent) {
		this.shareContent = shareContent;
	}

	public void setTradeInfo(TradeInfo tradeInfo) {
		this.tradeInfo = tradeInfo;
	}

	public void setTransDetail(TransDetail transDetail) {
		this.transDetail = transDetail;
	}

	public void setTransProcessing(boolean transProcessing) {
		this.transProcessing = transProcessing;
	}

	public void setUserInfo(UserInfo userInfo) {
		this.userInfo = userInfo;
	}
}
