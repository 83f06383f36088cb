/*
 * Binds a card reader to the merchant's account and signs it in, and fetches a terminal's
 * parameters from the server by serial number. bindDevice chains three steps: a GetParamTrans
 * transaction, an HTTP "bindingPos" post to Constants.EPAY_URL on a worker thread, and a
 * SignInTrans transaction. Before the sign-in starts, the merchant and terminal numbers the server
 * returns are written into the app's shared DeviceParams on the UI thread. Each step reports to
 * the optional BindingDeviceListener and updates TradeProcessDialog, and several failure paths
 * also disconnect the controller when it is connected. getDeviceParamsInfo posts "getTerminalInfo"
 * on a worker thread and hands its callback either a new DeviceParams or null.
 */
package com.zalraria.utils;

import android.os.Bundle;

import com.zalraria.common.Constants;
import com.zalraria.model.DeviceParams;
import com.zalraria.pospay.GetParamTrans;
import com.zalraria.pospay.SignInTrans;
import com.zalraria.pospay.TransHandlerListener;
import com.zalraria.ui.App;
import com.zalraria.ui.base.BaseActivity;
import com.zalraria.ui.dialog.TradeProcessDialog;
import com.zalraria.utils.json.JsonUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceUtils {

    /**
     * onBindingSuccess comes before the sign-in starts and is followed by onSignInSuccess or
     * onSignInFailed. onBindingFailed covers a failed parameter read, a rejected, unreadable or
     * empty server reply, and an exception at start.
     */
    public interface BindingDeviceListener {
        /**
         * 绑定成功
         */
        public void onBindingSuccess();

        /**
         * 绑定失败
         */
        public void onBindingFailed();

        /**
         * 签到成功
         */
        public void onSignInSuccess();

        /**
         * 签到失败
         */
        public void onSignInFailed();
    }

    /**
     * 连接设备并签到
     */
    public static void bindDevice(final BaseActivity activity, final BindingDeviceListener listener) {
        // Only exceptions thrown while showing the dialog or starting the first transaction reach
        // the outer catch; failures inside the callbacks are handled where they occur.
        try {
            TradeProcessDialog.show(App.getInstance().getCurrentActivity(), TradeProcessDialog.TradeStatus.CONNECT_DEVICE, "正在连接设备...");
            App.getInstance().getTransactionProcess().start(GetParamTrans.class, null, false, new TransHandlerListener() {
                @Override
                public void onTransFailed() {
                    // The listener is told first, then the failure dialog replaces the connecting
                    // message.
                    if (listener != null) listener.onBindingFailed();
                    TradeProcessDialog.show(App.getInstance().getCurrentActivity(), TradeProcessDialog.TradeStatus.TRADE_FAILED, "设备获取参数失败...");
                }

                @Override
                public void onTransSucceed() {
                        TradeProcessDialog.show(App.getInstance().getCurrentActivity(), TradeProcessDialog.TradeStatus.NETWORK, "正在验证设备...");
                        // The network post runs on its own thread, so the success callback returns
                        // at once.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                Map<String, String> mPramMap = new HashMap<String, String>();
                                mPramMap.put("cmd", "bindingPos");
                                // The serial number is read from the app's current DeviceParams;
                                // the merchant number and phone come from the logged-in user.
                                mPramMap.put("sn", App.getInstance().getDeviceParams().getSN());
                                mPramMap.put("merchantNo", App.getInstance().getUserInfo().getMerchantNo());
                                mPramMap.put("tel", App.getInstance().getUserInfo().getTel());

                                String result = HttpUtils.httpPost(Constants.EPAY_URL, mPramMap);
                                // A null or empty reply is treated as a network failure by the
                                // last else branch.
                                if (result != null && !result.equals("")) {
                                    try {
                                        final JSONObject jsonObj = new JSONObject(result);
                                        // getBoolean throws if "success" is missing or not a
                                        // boolean, which lands in the catch that reports
                                        // unreadable data.
                                        if (jsonObj.getBoolean("success")) {
                                            // Reported before the new numbers are stored and
                                            // before the sign-in runs.
                                            if (listener != null) listener.onBindingSuccess();
                                            final JSONObject data = jsonObj.getJSONObject("data");
                                            // The parameter writes and the sign-in start run on
                                            // the UI thread, using the captured data object.
                                            activity.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    try {
                                                        DeviceParams deviceParams = App.getInstance().getDeviceParams();
                                                        // getString throws JSONException if any of the four
                                                        // keys is missing. The catch below then only
                                                        // disconnects the controller, with no listener call
                                                        // and no dialog change.
                                                        deviceParams.setChMerchantNo(data.getString("chMerchantId"));
                                                        deviceParams.setChTerminalNo(data.getString("chTerminalId"));
                                                        deviceParams.setMerchantNo(data.getString("merchantId"));
                                                        deviceParams.setTerminalNo(data.getString("terminalId"));
                                                        // The operator, batch and trace counters restart at
                                                        // their first values for the newly bound terminal.
                                                        deviceParams.setOperatorNo("001");
                                                        deviceParams.setBatchNo("000001");
                                                        deviceParams.setTraceNo("000001");
                                                        deviceParams.setMainKeyLoaded(false);
                                                        deviceParams.setSignIn(false); // 平台绑定设备时,重新签到
                                                        deviceParams.setIcParamLoaded(false);
                                                        Bundle bundle = new Bundle();
                                                        // The success message is turned off because this
                                                        // flow shows its own success dialog after sign-in.
                                                        bundle.putBoolean("isShowSuccessMessage", false);
                                                        // Device checks on, so the new reader gets its main key (15) and IC parameters (16) before it signs in.
                                                        App.getInstance().getTransactionProcess().start(SignInTrans.class, bundle, true, new TransHandlerListener() {
                                                            @Override
                                                            public void onTransFailed() {
                                                                // The listener is told first; the disconnect and the
                                                                // failure dialog then run on the UI thread.
                                                                if (listener != null) listener.onSignInFailed();

                                                                activity.runOnUiThread(new Runnable() {
                                                                    @Override
                                                                    public void run() {
                                                                        // Disconnects only when a controller exists and is
                                                                        // connected.
                                                                        if (App.getInstance().getController() != null && App.getInstance().getController().isConnected()) {
                                                                            App.getInstance().getController().disConnect(true);
                                                                        }
                                                                        TradeProcessDialog.show(App.getInstance().getCurrentActivity(), TradeProcessDialog.TradeStatus.TRADE_FAILED, "签到失败", true, true);
                                                                    }
                                                                });

                                                            }

                                                            @Override
                                                            public void onTransSucceed() {
                                                                if (listener != null) listener.onSignInSuccess();
                                                                activity.runOnUiThread(new Runnable() {
                                                                    @Override
                                                                    public void run() {
                                                                        // The show call is wrapped so that an exception from
                                                                        // the dialog does not stop the dismiss timer below.
                                                                        try {
                                                                            TradeProcessDialog.show(App.getInstance().getCurrentActivity(), TradeProcessDialog.TradeStatus.TRADE_SUCCESS, "设备绑定成功", false, false);
                                                                        } catch (Exception e) {
                                                                        }
                                                                        // The success dialog stays up for 2000 ms, then a
                                                                        // sleeper thread dismisses it on the UI thread. An
                                                                        // interrupted sleep skips the dismissal.
                                                                        new Thread(new Runnable() {
                                                                            @Override
                                                                            public void run() {
                                                                                try {
                                                                                    Thread.sleep(2000);
                                                                                    activity.runOnUiThread(new Runnable() {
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
                                                                });
                                                            }
                                                        });
                                                    } catch (Exception e) {
                                                        if (App.getInstance().getController() != null && App.getInstance().getController().isConnected()) {
                                                            App.getInstance().getController().disConnect(true);
                                                        }
                                                    }

                                                }
                                            });
                                        } else {
                                            // The server returned success false. The controller is
                                            // disconnected and the server's "message" is shown. If
                                            // that key is missing, the JSONException is swallowed
                                            // and no dialog appears.
                                            if (listener != null) listener.onBindingFailed();

                                            activity.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    try {
                                                        if (App.getInstance().getController() != null && App.getInstance()
                                                                .getController()
                                                                .isConnected()) {
                                                            App.getInstance().getController().disConnect(true);
                                                        }

                                                        TradeProcessDialog.show(App.getInstance().getCurrentActivity(), TradeProcessDialog.TradeStatus.TRADE_FAILED, jsonObj.getString("message"), true, true);
                                                    } catch (JSONException e) {
                                                    }
                                                }
                                            });

                                        }
                                    } catch (Exception e) {
                                        // Any parse or read error in the reply reports a binding
                                        // failure and shows a fixed bad-data message after
                                        // disconnecting.
                                        if (listener != null) listener.onBindingFailed();

                                        e.printStackTrace();
                                        activity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (App.getInstance().getController() != null && App.getInstance()
                                                        .getController()
                                                        .isConnected()) {
                                                    App.getInstance().getController().disConnect(true);
                                                }

                                                TradeProcessDialog.show(App.getInstance().getCurrentActivity(), TradeProcessDialog.TradeStatus.TRADE_FAILED, "设备绑定失败,返回的数据有误!", true, true);
                                            }
                                        });

                                    }
                                } else {
                                    // Unlike the other reply failures, an empty reply shows the
                                    // network message without disconnecting the controller.
                                    if (listener != null) listener.onBindingFailed();

                                    activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            TradeProcessDialog.show(App.getInstance().getCurrentActivity(), TradeProcessDialog.TradeStatus.TRADE_FAILED, "验证失败，请检测网络状态!", true, true);
                                        }
                                    });

                                }
                            }
                        }).start();
                }
            });
        } catch (Exception e) {
            // Only the listener is told; no dialog is shown for this path.
            if (listener != null) listener.onBindingFailed();
        }

    }

    /**
     * Receives null whenever the lookup fails for any reason.
     */
    public interface GetDeviceParamsListener {
        /**
         * 设备参数
         */
        public void result(DeviceParams params);
    }

    public static void getDeviceParamsInfo(final String sn, final GetDeviceParamsListener listener) {
        try {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Map<String, String> mPramMap = new HashMap<String, String>();
                        mPramMap.put("cmd", "getTerminalInfo");
                        // The serial number is sent exactly as passed in.
                        mPramMap.put("sn", sn);

                        String result = HttpUtils.httpPost(Constants.EPAY_URL, mPramMap);
                        if (result != null && !result.equals("")) {
                            try {
                                JSONObject jsonObj = new JSONObject(result);
                                if (jsonObj.getBoolean("success")) {
                                    JSONObject data = jsonObj.getJSONObject("data");
                                    // This object is marked as not signed in, so the reader is
                                    // signed in before its first trade. Unlike bindDevice, it
                                    // takes the batch and trace numbers from the server.
                                    DeviceParams deviceParams = new DeviceParams();
                                    // Each field is copied from the reply's "data" object through
                                    // JsonUtil.getJsonValue.
                                    deviceParams.setTerminalNo(JsonUtil.getJsonValue(data, "terminalId"));
                                    deviceParams.setMerchantNo(JsonUtil.getJsonValue(data, "merchantId"));
                                    deviceParams.setChTerminalNo(JsonUtil.getJsonValue(data, "chTerminalId"));
                                    deviceParams.setChMerchantNo(JsonUtil.getJsonValue(data, "chMerchantId"));
                                    deviceParams.setOperatorNo("001");
                                    deviceParams.setSignIn(false);
                                    deviceParams.setSN(JsonUtil.getJsonValue(data, "serialNo"));
                                    deviceParams.setBatchNo(JsonUtil.getJsonValue(data, "batchNo"));
                                    deviceParams.setTraceNo(JsonUtil.getJsonValue(data, "traceNo"));
                                    // The callback runs on the worker thread, not the UI thread.
                                    if (listener != null) listener.result(deviceParams);
                                } else {
                                    // Null is returned for success false here, and likewise for a
                                    // parse error, an empty reply or any other exception in the
                                    // branches below.
                                    if (listener != null) listener.result(null);
                                }
                            } catch (Exception e) {
                                if (listener != null) listener.result(null);
                            }
                        } else {
                            if (listener != null) listener.result(null);
                        }
                    } catch (Exception e) {
                        if (listener != null) listener.result(null);
                    }
                }
            }).start();
        } catch (Exception e) {
            // Reached only if the worker thread cannot be started; null is then delivered on the
            // calling thread.
            if (listener != null) listener.result(null);
        }
    }
}
