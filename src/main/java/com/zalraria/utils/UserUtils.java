/*
 * Wraps the merchant-account requests the client sends to a JSON-over-POST backend and turns the
 * replies into model objects. Most methods show a progress dialog and post a form map whose "cmd"
 * entry names the operation. They then read a reply with "success", "message" and "data" fields,
 * report through a one-method listener, and hide the dialog in a finally block. Login and status
 * refresh build a UserInfo through parseUserInfo and store it on the App singleton. The
 * synchronous getters such as isBindStatus, isApproval and checkControlFlag read that stored user,
 * so they reflect the last login or refresh. Merchant info and share content are also cached on
 * App after a successful fetch.
 */
package com.zalraria.utils;

import android.app.Activity;
import android.os.AsyncTask;

import com.zalraria.common.AppConfig;
import com.zalraria.common.Constants;
import com.zalraria.model.MerchantInfo;
import com.zalraria.model.ShareContent;
import com.zalraria.model.TradeInfo;
import com.zalraria.model.UserInfo;
import com.zalraria.model.Wallet;
import com.zalraria.ui.App;
import com.zalraria.ui.base.BaseActivity;
import com.zalraria.utils.json.JsonUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 用户工具类
 */
public class UserUtils {

    /**
     * 获取个人信息
     * @return
     */
    public static UserInfo getUserInfo() {
        // Yields null when no App instance exists; otherwise it returns whatever user the last
        // login or status refresh stored there.
        return App.getInstance() != null ? App.getInstance().getUserInfo() : null;
    }

    /**
     * 判断商户是否已绑定银行卡（绑定标志）
     */
    public static boolean isBindStatus() {
        UserInfo userInfo = getUserInfo();
        // The cached user is dereferenced directly, so a user must already be stored before this
        // is called.
        return userInfo.getBindStatus();
    }

    /**
     * 判断商户是否已审核通过（已绑定且商户状态为4）
     */
    public static boolean isApproval() {
        UserInfo userInfo = getUserInfo();
        String approvalFlag = userInfo.getMerchantStatus();
        boolean isbindstatus=isBindStatus();

        // Approval needs both the bind flag and a merchant status of exactly "4". A null status,
        // or any other value such as "3", yields false.
        return isbindstatus&&approvalFlag != null && approvalFlag.equals("4");
    }

    /**
     * Tests one position of the cached control bitmap string, counting from 0. For the bitmap
     * "0100", index 1 gives true and index 0 gives false. The index must be below the bitmap
     * length, or charAt throws StringIndexOutOfBoundsException.
     */
    public static boolean checkControlFlag(int index) {
        String flags = getUserInfo().getControlBitmap();
        return flags.charAt(index) == '1';
    }

    /**
     * 获取钱包列表
     * @param context
     * @param listener
     */
    public static void getWalletInfo(final BaseActivity context, final GetWalletListener listener) {
        // Unlike the thread-based fetchers below, this one runs its request in an AsyncTask handed
        // to the activity's putAsyncTask. Each listener call is posted to the UI thread with
        // runOnUiThread.
        DialogUtils.showProgressDialog(context, "正在获取钱包信息，请稍后...");

        context.putAsyncTask(new AsyncTask<String, String, Boolean>() {
            @Override
            protected Boolean doInBackground(String... params) {
                try {
                    // 创建参数列表

                    Map<String, String> requestDataMap = new HashMap<String, String>();
                    requestDataMap.put("cmd", "getWallet");
                    requestDataMap.put("merchantId", App.getInstance().getUserInfo().getMerchantNo());

                    try {
                        String responseStr = HttpUtils.httpPost(Constants.EPAY_URL, requestDataMap);

                        // A null or empty reply, or any exception while posting or parsing, is
                        // swallowed here. Control then falls through to the single failure
                        // callback after the inner try.
                        if (responseStr != null && !responseStr.equals("")) {

                            JSONObject jsonObj = new JSONObject(responseStr);
                            boolean isSuccess = jsonObj.getBoolean("success");
                            String message = jsonObj.getString("message");

                            if (isSuccess) {
                                JSONObject responseDataJsonObj = jsonObj.getJSONObject("data");
                                // JsonUtil maps the whole data object onto Wallet. The variable is
                                // final so that the posted Runnable can capture it.
                                final Wallet wallet = JsonUtil.fromJson(responseDataJsonObj, Wallet.class);

                                context.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        listener.finish(true, wallet);
                                    }
                                });
                                return true;
                            } else {

                                context.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        listener.finish(false, null);
                                    }
                                });
                                return false;
                            }

                        }
                    } catch (Exception e) {
                    }

                    context.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            listener.finish(false, null);
                        }
                    });

                    return false;
                } finally {
                    // This runs on the background thread whether the body returned or threw, so
                    // the dialog is hidden on every path.
                    DialogUtils.hideProgressDialog(context);
                }
            }
        });
    }

    /**
     * 获取商户T0状态
     * @param context
     * @param listener
     */
    public static void getMerchantT0Status(final BaseActivity context, final GetMerchantT0StatusListener listener) {
        // Posts to the T0 endpoint on a plain Thread. The listener is therefore called on that
        // worker thread, not on the UI thread.
        DialogUtils.showProgressDialog(context, "正在获取状态，请稍后...");

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // 创建参数列表
                    Map<String, String> requestDataMap = new HashMap<String, String>();
                    requestDataMap.put("cmd", "getMerchantT0Status");
                    // The merchant number is read from the cached user at request time, inside the
                    // worker thread.
                    requestDataMap.put("merchantId", getUserInfo().getMerchantNo());

                    String responseStr = HttpUtils.httpPost(Constants.T0_URL, requestDataMap);

                    // The listener is reached in two cases only. One is a success reply, where
                    // status and message are read from inside the data object rather than the top
                    // level. The other is an exception thrown while parsing.
                    if (responseStr != null && !responseStr.equals("")) {
                        try {
                            JSONObject jsonObj = new JSONObject(responseStr);
                            boolean isSuccess = jsonObj.getBoolean("success");

                            if (isSuccess) {
                                JSONObject responseDataJsonObj = jsonObj.getJSONObject("data");

                                String status = JsonUtil.getJsonValue(responseDataJsonObj, "status");
                                String message = JsonUtil.getJsonValue(responseDataJsonObj, "message");

                                if (listener != null) {
                                    listener.finish(true, status, message);
                                }
                            }
                        } catch (Exception ex) {
                            if (listener != null) {
                                listener.finish(false, null, null);
                            }
                        }
                    }
                } finally {
                    DialogUtils.hideProgressDialog(context);
                }
            }
        }).start();
    }
    /**
     * 检查资金池
     * @param context
     * @param listener
     */
    public static void checkFundPool(final BaseActivity context, final String amount, final CheckFundPoolListener listener) {
        // Asks the T0 endpoint about the given amount, which is sent as the caller passed it. On
        // both success and refusal the listener receives the server's top-level message. It
        // receives a fixed network-failure text when there is no reply or the reply cannot be
        // parsed. It is called on the worker thread.
        DialogUtils.showProgressDialog(context, "正在获取交易信息，请稍后...");

        // This outer catch only covers failures while creating or starting the thread. Errors
        // inside run() are handled within it.
        try {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {

                        // 创建参数列表
                        Map<String, String> requestDataMap = new HashMap<String, String>();
                        requestDataMap.put("cmd", "checkFundPool");
                        requestDataMap.put("merchantId", getUserInfo().getMerchantNo());
                        requestDataMap.put("amount", amount);

                        // 发送请求
                        String responseStr = HttpUtils.httpPost(Constants.T0_URL, requestDataMap);

                        // 发送失败
                        if (responseStr == null || responseStr.equals("")) {
                            if (listener != null) {
                                listener.finish(false, "请求失败，请检测网络");
                            }
                            // Returning inside the try still runs the finally below, so the dialog
                            // is hidden on this path too.
                            return;
                        }

                        // 解析数据
                        try {
                            JSONObject jsonObj = new JSONObject(responseStr);
                            boolean isSuccess = jsonObj.getBoolean("success");
                            String message = jsonObj.getString("message");

                            if (isSuccess) {
                                if (listener != null) {
                                    listener.finish(true, message);
                                }

                            } else {
                                if (listener != null) {
                                    listener.finish(false, message);
                                }
                            }

                        } catch (Exception e) {
                            if (listener != null) {
                                listener.finish(false, "请求失败，请检测网络");
                            }
                        }
                    } finally {
                        DialogUtils.hideProgressDialog(context);
                    }
                }
            }).start();
        } catch (Exception e) {
            if (listener != null) {
                listener.finish(false, "请求失败，请检测网络");
            }
        }
    }
    /**
     * 获取商户信息
     * @param context
     * @param listener
     */
    public static void getMerchantInfo(final BaseActivity context, final GetMerchantInfoListener listener) {
        // Fetches the full merchant profile, copies selected fields into a new MerchantInfo, and
        // caches it on App. The listener gets null on every failure path and is called on the
        // worker thread.
        DialogUtils.showProgressDialog(context, "正在获取商户信息，请稍后...");

        try {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {

                        // 创建参数列表
                        Map<String, String> requestDataMap = new HashMap<String, String>();
                        requestDataMap.put("cmd", "getMerchantInfo");
                        // This command keys the merchant by "merchantNo", while the other requests
                        // here send "merchantId".
                        requestDataMap.put("merchantNo", getUserInfo().getMerchantNo());

                        // 发送请求
                        String responseStr = HttpUtils.httpPost(Constants.EPAY_URL, requestDataMap);

                        // 发送失败
                        if (responseStr == null || responseStr.equals("")) {
                            if (listener != null) {
                                listener.finish(false, null);
                            }
                            return;
                        }

                        // 解析数据
                        try {
                            JSONObject jsonObj = new JSONObject(responseStr);
                            boolean isSuccess = jsonObj.getBoolean("success");
                            String message = jsonObj.getString("message");

                            if (isSuccess) {
                                JSONObject responseDataJsonObj = jsonObj.getJSONObject("data");

                                // Text fields are read with getJsonValue, while the bank, city and
                                // bank-city codes are read with getJsonIntValue. Several server
                                // keys differ from the field names, for example "identityNo" goes
                                // into IdNo and "branchName" into bankBranch.
                                MerchantInfo merchantInfo = new MerchantInfo();
                                merchantInfo.merchantName       = JsonUtil.getJsonValue(responseDataJsonObj, "merchantName");
                                merchantInfo.organId            = JsonUtil.getJsonValue(responseDataJsonObj, "organId");        // 机构号
                                merchantInfo.userName           = JsonUtil.getJsonValue(responseDataJsonObj, "userName");       // 用户名
                                merchantInfo.IdNo               = JsonUtil.getJsonValue(responseDataJsonObj, "identityNo");     // 身份证号
                                merchantInfo.bankCode           = JsonUtil.getJsonIntValue(responseDataJsonObj, "bankCode");    // 银行代码

                                merchantInfo.accNo              = JsonUtil.getJsonValue(responseDataJsonObj, "accNo");           // 银行卡号
                                merchantInfo.accName            = JsonUtil.getJsonValue(responseDataJsonObj, "accName");         // 开户名
                                merchantInfo.address            = JsonUtil.getJsonValue(responseDataJsonObj, "address");         // 地址
                                merchantInfo.cityCode           = JsonUtil.getJsonIntValue(responseDataJsonObj, "city");         // 城市编码
                                merchantInfo.tel                = JsonUtil.getJsonValue(responseDataJsonObj, "tel");             // 预留手机号

                                merchantInfo.bankCityCode       = JsonUtil.getJsonIntValue(responseDataJsonObj, "bankCity");     // 银行城市代码
                                merchantInfo.bankBranchCode     = JsonUtil.getJsonValue(responseDataJsonObj, "branchCode");      // 开户支行代码
                                merchantInfo.bankBranch         = JsonUtil.getJsonValue(responseDataJsonObj, "branchName");      // 开户支行名称

                                merchantInfo.creditCardNo               = JsonUtil.getJsonValue(responseDataJsonObj, "creditCardNo");
                                merchantInfo.creditCardReservedTel      = JsonUtil.getJsonValue(responseDataJsonObj, "creditCardReservedTel");

                                // 缓存数据
                                App.getInstance().setMerchantInfo(merchantInfo);

                                // The merchant info is cached on App before the listener runs, so
                                // a listener that reads App already sees the new value.
                                if (listener != null) {
                                    listener.finish(true, merchantInfo);
                                }
                            } else {

                                if (listener != null) {
                                    listener.finish(false, null);
                                }
                            }
                        } catch (Exception ex) {
                            if (listener != null) {
                                listener.finish(false, null);
                            }
                        }
                    } finally {
                        DialogUtils.hideProgressDialog(context);
                    }
                }
            }).start();
        } catch (Exception e) {
            if (listener != null) {
                listener.finish(false, null);
            }
        }
    }

    /**
     * 同步获取最后一次交易
     * @param activity
     * @return 无交易或失败时返回null
     */
    public static TradeInfo getLastTransDetail(Activity activity) {
        // Blocks the calling thread for the whole HTTP round trip and shows no dialog. Every
        // failure, as well as having no transaction, comes back as null, so a caller cannot tell
        // the two apart.
        TradeInfo transInfo = null;

        // 创建参数列表
        Map<String, String> requestDataMap = new HashMap<String, String>();
        requestDataMap.put("cmd", "getLastTransDetail");
        requestDataMap.put("merchantId", getUserInfo().getMerchantNo());

        // 发送请求
        String responseStr = HttpUtils.httpPost(Constants.EPAY_URL, requestDataMap);

        if (responseStr != null && !responseStr.equals("")) {
            // 解析数据
            try {
                JSONObject jsonObj = new JSONObject(responseStr);
                boolean isSuccess = jsonObj.getBoolean("success");
                String message = jsonObj.getString("message");

                // A success reply whose data is missing or JSON null means there is no last
                // transaction, and transInfo stays null.
                if (isSuccess && !jsonObj.isNull("data")) {
                    JSONObject responseDataJsonObj = jsonObj.getJSONObject("data");

                    TradeInfo tradeInfo = new TradeInfo();
                    // The amount string gets the yuan suffix appended, so "12.50" becomes
                    // "12.50元". The card number goes through PayUtils.formatMaskCardNo, and chType
                    // is fixed to "0".
                    tradeInfo.amount        = JsonUtil.getJsonValue(responseDataJsonObj, "amount")          + "元";
                    tradeInfo.appFlowNo     = JsonUtil.getJsonValue(responseDataJsonObj, "appFlowNo");
                    tradeInfo.refNo         = JsonUtil.getJsonValue(responseDataJsonObj, "refNo");
                    tradeInfo.cardNo        = PayUtils.formatMaskCardNo(JsonUtil.getJsonValue(responseDataJsonObj, "cardNo"));
                    tradeInfo.chType        = "0";
                    tradeInfo.dateTime      = JsonUtil.getJsonValue(responseDataJsonObj, "dateTime");
                    tradeInfo.merchantName  = JsonUtil.getJsonValue(responseDataJsonObj, "merchantName");
                    tradeInfo.statusText    = JsonUtil.getJsonValue(responseDataJsonObj, "statusText");
                    tradeInfo.isSign        = JsonUtil.getJsonBooleanValue(responseDataJsonObj, "sign");

                    transInfo = tradeInfo;
                }
            } catch (Exception e) {
            }
        }

        return transInfo;
    }

    /**
     * 获取最后一次交易
     * @param context
     * @param listener
     */
    public static void getLastTransDetail(final Activity context, final GetLastTransDetailListener listener) {
        // Unlike the synchronous overload, this one tells "no transaction" apart from failure. No
        // transaction arrives as true with a null TradeInfo, and failure as false with null. The
        // listener runs on the worker thread.
        DialogUtils.showProgressDialog(context, "正在获取交易信息，请稍后...");

        try {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {

                        // 创建参数列表
                        Map<String, String> requestDataMap = new HashMap<String, String>();
                        requestDataMap.put("cmd", "getLastTransDetail");
                        requestDataMap.put("merchantId", getUserInfo().getMerchantNo());

                        // 发送请求
                        String responseStr = HttpUtils.httpPost(Constants.EPAY_URL, requestDataMap);

                        // 发送失败
                        if (responseStr == null || responseStr.equals("")) {
                            if (listener != null) {
                                listener.finish(false, null);
                            }
                            return;
                        }

                        // 解析数据
                        try {
                            JSONObject jsonObj = new JSONObject(responseStr);
                            boolean isSuccess = jsonObj.getBoolean("success");
                            String message = jsonObj.getString("message");

                            if (isSuccess) {
                                if (jsonObj.isNull("data")) {
                                    if (listener != null) {
                                        listener.finish(true, null);
                                    }
                                } else {
                                    JSONObject responseDataJsonObj = jsonObj.getJSONObject("data");

                                    TradeInfo transInfo = new TradeInfo();
                                    transInfo.amount        = JsonUtil.getJsonValue(responseDataJsonObj, "amount")          + "元";
                                    transInfo.appFlowNo     = JsonUtil.getJsonValue(responseDataJsonObj, "appFlowNo");
                                    transInfo.refNo         = JsonUtil.getJsonValue(responseDataJsonObj, "refNo");
                                    transInfo.cardNo        = PayUtils.formatMaskCardNo(JsonUtil.getJsonValue(responseDataJsonObj, "cardNo"));
                                    transInfo.chType        = "0";
                                    transInfo.dateTime      = JsonUtil.getJsonValue(responseDataJsonObj, "dateTime");
                                    transInfo.merchantName  = JsonUtil.getJsonValue(responseDataJsonObj, "merchantName");
                                    transInfo.statusText    = JsonUtil.getJsonValue(responseDataJsonObj, "statusText");
                                    transInfo.isSign        = JsonUtil.getJsonBooleanValue(responseDataJsonObj, "sign");

                                    if (listener != null) {
                                        listener.finish(true, transInfo);
                                    }
                                }
                            } else {
                                if (listener != null) {
                                    listener.finish(false, null);
                                }
                            }

                        } catch (Exception e) {
                            if (listener != null) {
                                listener.finish(false, null);
                            }
                        }
                    } finally {
                        DialogUtils.hideProgressDialog(context);
                    }
                }
            }).start();
        } catch (Exception e) {
            if (listener != null) {
                listener.finish(false, null);
            }
        }
    }

    /**
     * 刷新状态
     * @param activity
     * @param listener
     */
    public static void refreshUserStatus(final Activity activity, final RefreshUserStatusListener listener) {
        // Re-fetches the user by the cached phone number and replaces the cached UserInfo. It then
        // asks the main activity to refresh from it. Both steps happen on the worker thread before
        // the listener runs.
        DialogUtils.showProgressDialog(activity, "正在获取状态，请稍后...");

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {

                    // 创建参数列表
                    Map<String, String> requestDataMap = new HashMap<String, String>();
                    requestDataMap.put("cmd", "getUserStatus");
                    // Keyed by the cached phone number, not by the merchant number as the other
                    // requests are.
                    requestDataMap.put("tel", UserUtils.getUserInfo().getTel());

                    // 发送请求
                    String responseStr = HttpUtils.httpPost(Constants.EPAY_URL, requestDataMap);

                    // 发送失败
                    if (responseStr == null || responseStr.equals("")) {
                        if (listener != null) {
                            listener.finish(false);
                        }
                        return;
                    }

                    // 解析数据
                    try {
                        JSONObject jsonObj = new JSONObject(responseStr);
                        boolean isSuccess = jsonObj.getBoolean("success");

                        // The listener gets false on an empty reply or a parse error, and true
                        // after caching. A reply whose success flag is false calls no listener.
                        if (isSuccess) {
                            JSONObject responseDataJsonObj = jsonObj.getJSONObject("data");
                            // 解析数据并缓存
                            UserInfo userInfo = parseUserInfo(responseDataJsonObj);
                            App.getInstance().setUserInfo(userInfo);
                            App.getInstance().getMainActivity().refreshUserInfo();


                            if (listener != null) {
                                listener.finish(true);
                            }

                        }
                    } catch (Exception e) {
                        if (listener != null) {
                            listener.finish(false);
                        }
                    }
                } finally {
                    DialogUtils.hideProgressDialog(activity);
                }
            }
        }).start();
    }

    /**
     * Does nothing when the cached user is already approved. Otherwise it refreshes first and then
     * decides from the refreshed cache, ignoring whether the refresh itself succeeded.
     */
    public static void checkUserStatus(final Activity activity, final CheckUserStatusListener listener) {
        if (!isApproval()) {
            refreshUserStatus(activity, new RefreshUserStatusListener() {
                @Override
                public void finish(boolean isSuccess) {
                    // Without the bind flag, the listener gets false and an empty status. Once
                    // bound, it gets true and the raw merchant status, which isApproval treats as
                    // approved only when it is "4".
                    if (!isBindStatus()) {
                        if (listener != null) {
                            listener.finish(isBindStatus(), "");
                        }
                    } else {
                        String merchantStatus = getUserInfo().getMerchantStatus();
                        if (listener != null) {
                            listener.finish(true, merchantStatus);
                        }
                    }
                }
            });
        }
    }
    /**
     * 获取分享内容
     */
    public static void getShareContent(final BaseActivity activity, final GetShareContentListener listener) {
        // Needs no cached user and shows no progress dialog. The parsed title, content and image
        // URL are cached on App and passed to the listener on the worker thread.
        try {
            new Thread(new Runnable() {
                @Override
                public void run() {

                    // 创建参数列表
                    Map<String, String> requestDataMap = new HashMap<String, String>();
                    requestDataMap.put("cmd", "getShareContent");

                    // 发送请求
                    String responseStr = HttpUtils.httpPost(Constants.EPAY_URL, requestDataMap);

                    // 发送失败
                    if (responseStr == null || responseStr.equals("")) {
                        if (listener != null) {
                            listener.finish(false, null);
                        }
                        return;
                    }

                    // 解析数据
                    try {
                        JSONObject jsonObj = new JSONObject(responseStr);
                        boolean isSuccess = jsonObj.getBoolean("success");
                        String message = jsonObj.getString("message");

                        if (isSuccess) {
                            JSONObject data = jsonObj.getJSONObject("data");
                            ShareContent shareContent = new ShareContent();
                            shareContent.setTitle(JsonUtil.getJsonValue(data, "title"));
                            shareContent.setContent(JsonUtil.getJsonValue(data, "content"));
                            shareContent.setImageUrl(JsonUtil.getJsonValue(data, "imageUrl"));

                            App.getInstance().setShareContent(shareContent);

                            if (listener != null) {
                                listener.finish(true, shareContent);
                            }
                        } else {
                            if (listener != null) {
                                listener.finish(false, null);
                            }
                        }
                    } catch (Exception e) {
                        if (listener != null) {
                            listener.finish(false, null);
                        }
                    }
                }
            }).start();
        } catch (Exception e) {
            if (listener != null) {
                listener.finish(false, null);
            }
        }
    }

    /**
     * The listener is called without a null check and on the worker thread, so callers must pass a
     * non-null listener.
     */
    public static void login(final BaseActivity context, final String tel, final String password, final boolean isEncryptPwd, final LoginListener listener) {

        DialogUtils.showProgressDialog(context, "正在登录，请稍后...");

        // 新线程处理操作
        new Thread(new Runnable() {
            @Override
            public void run() {

                try {

                    String newPassword;

                    // 是否已加密
                    if (!isEncryptPwd) {
                        newPassword = PayUtils.encryptPwd(tel, password);
                    } else {
                        newPassword = password;
                    }

                    // 创建参数列表
                    Map<String, String> requestDataMap = new HashMap<String, String>();
                    requestDataMap.put("cmd", "login");
                    requestDataMap.put("tel", tel);
                    // The client id comes from AppConfig and goes with every login request.
                    requestDataMap.put("clientId", AppConfig.getInstance().getClientId());
                    requestDataMap.put("password", newPassword);

                    String responseStr = HttpUtils.httpPost(Constants.EPAY_URL, requestDataMap);

                    // An early return here still runs the finally below, so the dialog is hidden.
                    if (responseStr == null || responseStr.equals("")) {
                        listener.finish(false, "登录失败，请检测网络状态!");
                        return;
                    }

                    String message;

                    try {
                        JSONObject jsonObj = new JSONObject(responseStr);
                        boolean isSuccess = jsonObj.getBoolean("success");

                        if (isSuccess) {
                            JSONObject responseDataJsonObj = jsonObj.getJSONObject("data");
                            UserInfo userInfo = parseUserInfo(responseDataJsonObj);

                            // Logging in with a phone number different from the last login turns
                            // off and clears the lock pattern. With no stored last user, as on a
                            // first login, the pattern is kept.
                            if (AppConfig.getInstance().getLastLoginUser() != null && !AppConfig.getInstance().getLastLoginUser().equals(tel)) {
                                // 清除手势密码
                                AppConfig.getInstance().setLockPatternFlag(false);
                                AppConfig.getInstance().setLockPattern(null);
                            }

                            // 设置最后登录用户
                            AppConfig.getInstance().setLastLoginUser(tel);
                            // 设置最后登录密码
                            AppConfig.getInstance().setLastLoginPassword(newPassword);
                            // 保存配置
                            AppConfig.saveConfig(context);

                            // 设置个人信息
                            App.getInstance().setUserInfo(userInfo);

                            // The config is saved and the user cached before this callback, so the
                            // listener can already read both.
                            listener.finish(true, "登录成功");
                        } else {
                            message = jsonObj.getString("message");
                            listener.finish(false, message);
                        }
                    } catch (Exception exp) {
                        // Any parsing error after a non-empty reply, including a missing data
                        // object on success, is reported with this fixed text.
                        listener.finish(false, "登录失败，返回的信息有误!");
                    }
                } finally {
                    DialogUtils.hideProgressDialog(context);
                }
            }
        }).start();
    }

    /**
     * Maps server keys onto UserInfo, several under other names. "merchantId" becomes the merchant
     * number, "status" the binding status, "accNo" the settle card number and "refuseReason" the
     * merchant refuse info. As a side effect it also sets the log collector's global CLIENT_ID to
     * the parsed phone number.
     */
    private static UserInfo parseUserInfo(JSONObject jsonObject) {
        UserInfo userInfo = new UserInfo();

        userInfo.setMerchantName(JsonUtil.getJsonValue(jsonObject, "merchantName"));
        userInfo.setMerchantNo(JsonUtil.getJsonValue(jsonObject, "merchantId"));
        userInfo.setBindingStatus(JsonUtil.getJsonValue(jsonObject, "status"));
        userInfo.setMerchantStatus(JsonUtil.getJsonValue(jsonObject, "merchantStatus"));
        userInfo.setTel(JsonUtil.getJsonValue(jsonObject, "tel"));
        userInfo.setSettleCardNo(JsonUtil.getJsonValue(jsonObject, "accNo"));
        userInfo.setSettleAccName(JsonUtil.getJsonValue(jsonObject, "accName"));
        userInfo.setSettleBranch(JsonUtil.getJsonValue(jsonObject, "branchName"));
        userInfo.setMerchantRefuseInfo(JsonUtil.getJsonValue(jsonObject, "refuseReason"));
        userInfo.setIdentityNo(JsonUtil.getJsonValue(jsonObject, "identityNo"));
        userInfo.setParentOrganId(JsonUtil.getJsonValue(jsonObject, "parentOrganId")); // 机构号
        userInfo.setRegOrganId(JsonUtil.getJsonValue(jsonObject, "regOrganId")); // 机构号

        userInfo.setT0RefuseReason(JsonUtil.getJsonValue(jsonObject, "t0RefuseReason"));

        userInfo.setCommissionType(JsonUtil.getJsonValue(jsonObject, "commissionType"));
        userInfo.setCommission(JsonUtil.getJsonValue(jsonObject, "commission"));

        // 控制位图
        userInfo.setControlBitmap(JsonUtil.getJsonValue(jsonObject, "controlBitmap"));

        // 是否开通快捷支付
        String isOpenQuickPay = JsonUtil.getJsonValue(jsonObject, "isOpenQuickPay");
        // Any non-null value other than "0" turns quick pay on, so both "1" and "2" give true.
        // Only null or "0" give false.
        userInfo.setOpenQuickPay(isOpenQuickPay != null && !isOpenQuickPay.equals("0"));

        com.zalraria.logcollector.utils.Constants.CLIENT_ID = userInfo.getTel();

        try {
            String isSetPayPwd = JsonUtil.getJsonValue(jsonObject, "isSetPayPwd");
            // Unlike quick pay, this flag is true only for exactly "1", so "2" gives false.
            userInfo.setSetPayPwd(isSetPayPwd != null && isSetPayPwd.equals("1"));
        } catch (Exception ex) {
        }

        try {
            userInfo.setOlPayType(JsonUtil.getJsonValue(jsonObject, "olPayType"));
        } catch (Exception ex) {
            // If reading olPayType throws, it falls back to "0". The other two guarded fields are
            // just left unset.
            userInfo.setOlPayType("0");
        }

        try {
            userInfo.setMerchantT0Status(JsonUtil.getJsonValue(jsonObject, "merchantT0Status"));
        } catch (Exception ex) {
        }

        return userInfo;
    }

    /**
     * Receives a text on both outcomes: the server's message or a fixed failure text, or the fixed
     * success text.
     */
    public interface LoginListener {
        void finish(boolean isSuccess, String message);
    }

    public interface GetWalletListener {
        void finish(boolean isSuccess, Wallet wallet);
    }

    /**
     * status and message come from the reply's data object; both are null on a parse failure.
     */
    public interface GetMerchantT0StatusListener {
        void finish(boolean isSuccess, String status, String message);
    }

    public interface CheckFundPoolListener {
        void finish(boolean isSuccess, String message);
    }

    public interface GetMerchantInfoListener {
        void finish(boolean isSuccess, MerchantInfo merchantInfo);
    }

    /**
     * On success transInfo may be null, which means there is no last transaction.
     */
    public interface GetLastTransDetailListener {
        void finish(boolean isSuccess, TradeInfo transInfo);
    }

    public interface GetShareContentListener {
        void finish(boolean isSuccess, ShareContent shareContent);
    }

    public interface RefreshUserStatusListener {
        void finish(boolean isSuccess);
    }

    /**
     * The first argument is the refreshed bind flag. status is the merchant status, and it is
     * empty when the user is not bound.
     */
    public interface CheckUserStatusListener {
        void finish(boolean isBindStatus, String status);
    }



}
