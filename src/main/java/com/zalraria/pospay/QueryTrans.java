/*
 * Runs a balance inquiry against the card reader. A swipe goes through onSwiperResult, and a chip
 * read goes through icCardHandler and the EMV callbacks. Both paths end in pinInputHandler, which
 * collects the PIN either on the device keypad or in PwdInputActivity. onPinInputResult stores the
 * PIN on the shared swipResult and starts QueryTask, which sends the request off the UI thread. On
 * response code "00" it reads the available balance from field 54 and reports it, while isFallBack
 * links onFallback to the next swipe.
 */
package com.zalraria.pospay;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.zalraria.common.AppConfig;
import com.zalraria.core.RequestData;
import com.zalraria.core.ResponseData;
import com.zalraria.device.CardType;
import com.zalraria.device.Msg;
import com.zalraria.device.ReadCardResult;
import com.zalraria.device.field.Field_54;
import com.zalraria.protocol.message.TransactionMessage;
import com.zalraria.ui.PwdInputActivity;
import com.zalraria.ui.dialog.TradeProcessDialog;
import com.zalraria.utils.SoundUtils;

public class QueryTrans extends BaseTrans {

    private static final String TAG = QueryTrans.class.getName();
    /**
     * Set by onFallback so that the next swipe is accepted even when the service code marks a chip
     * card; cleared again once that swipe moves on to PIN entry.
     */
    private boolean isFallBack = false;

    /**
     * Written by QueryTask.doInBackground and read in onPostExecute to build the failure text; it
     * stays null when the request threw before returning.
     */
    ResponseData responseData = null;

    public QueryTrans(Bundle bundle, Handler handler) {
        super(bundle, handler);
    }

    @Override
    public String getTransName() {
        return "查询余额";
    }

    @Override
    public String getShowMessage() {
        return  "请刷卡或插入IC卡...";
    }

    @Override
    public void onError(Exception exception) {
        Log.i(TAG, "================onError======================" + exception.getMessage());
        exception.printStackTrace();
        transFails("查余异常");
    }

    @Override
    public void deviceConnected() {

    }

    @Override
    public boolean isOpenCardReader() {
        return true;
    }

    @Override
    public void onPinInputResult(byte[] pin) {
        // The PIN is attached to the card result that onRequestOnline or onSwiperResult stored, so
        // one of those must have run before this callback arrives.
        swipResult.setPin(pin);
        new QueryTask().execute();
    }

    @Override
    public void onRequestOnline(ReadCardResult info) throws Exception {
        SoundUtils.pinVoice();
        // Keeps the EMV result so that pinInputHandler and QueryTask work on the same card data.
        swipResult = info;
        pinInputHandler();
    }

    @Override
    public void pinInputHandler() {
        SoundUtils.pinVoice();

        getContext().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                TradeProcessDialog.show(getContext(), TradeProcessDialog.TradeStatus.PIN, "请输入密码");
            }
        });
        AppConfig appConfig = AppConfig.getInstance();
        // Devices with their own keypad take the PIN through pinInput on the shared handler; the
        // others open PwdInputActivity with the card number, and that screen returns the PIN.
        if (appConfig.getDeviceType().isHavKeyboard()) {
            pinInput(handler, swipResult.getCardNo(), "请输入密码");
        } else {
            Intent intent = new Intent(getContext(),PwdInputActivity.class);
            intent.putExtra("cardNo", swipResult.getCardNo());
            getContext().startActivity(intent);
        }
    }

    @Override
    public void onEmvFinished(boolean success, ReadCardResult info) throws Exception {
        // A failed EMV run ends the inquiry, and a successful one goes the same way as an online
        // request.
        if (!success) {
            transFails("查余异常");
        } else {
            onRequestOnline(info);
        }
    }

    @Override
    public void onFallback() throws Exception {

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Setting the flag before the reader reopens makes sure the swipe that follows
                    // is not sent back with a request to insert the chip.
                    isFallBack = true;
                    SoundUtils.cardRead2Voice();
                    getContext().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            TradeProcessDialog.show(getContext(), TradeProcessDialog.TradeStatus.CARD_READER, "交易异常，请重新刷卡...");
                        }
                    });

                    String message = "交易异常，请重新刷卡...";
                    getController().openCardReader(handler, getTransName(), message, getTxAmount());
                } catch (Exception e) {
                    e.printStackTrace();
                    transFails("打开刷卡器异常");
                }
            }
        }).start();
    }

    @Override
    public void onSwiperResult(ReadCardResult info) {

        try{
            swipResult = info;
            String track2 = swipResult.getSecondTrackData();
            // Track 2 holds the account number, then "=", then a four-digit expiry followed by the
            // service code; substring(4, 5) is the service code's first digit. For "XXXX201..."
            // after the "=", that digit is "2". A track without "=" or too short throws, and the
            // catch reports SWIPE_EXCEPTION.
            String expiryAndServiceCode = track2.split("=")[1];
            String serviceCode = expiryAndServiceCode.substring(4, 5);// 取服务代码判断

            // A first service-code digit of 2 or 6 marks a card that carries a chip, so unless
            // this is a fallback swipe the reader is reopened and the customer is asked to insert
            // the card.
            if(!isFallBack && ("2".equals(serviceCode) || "6".equals(serviceCode))){

                SoundUtils.cardRead1Voice();
                TradeProcessDialog.show(getContext(), TradeProcessDialog.TradeStatus.CARD_READER, "IC卡，请插卡...");
                getController().openCardReader(handler, getTransName(), "IC卡，请插卡...", getTxAmount());
            }else{

                // Clearing the flag here limits the fallback exemption to a single swipe.
                isFallBack = false;
                moduleType = CardType.SWIPER;
                pinInputHandler();
            }
        }catch (Exception e){
            handler.sendEmptyMessage(Msg.SWIPE_EXCEPTION);
        }
    }

    @Override
    public void icCardHandler() {

        moduleType = CardType.ICCARD;

        new Thread(){
            public void run() {
                TradeProcessDialog.show(getContext(), TradeProcessDialog.TradeStatus.CARD_READER, "获取卡信息...");
                try {
                    // EMV runs on a worker thread because startEmv blocks; any exception it throws
                    // is dropped here, so no failure message is shown for it.
                    getController().startEmv(QueryTrans.this, 31, null);
                }catch (Exception e){
                }
            }
        }.start();
    }

    class QueryTask extends AsyncTask<String, String, Boolean>{

        @Override
        protected Boolean doInBackground(String... strings) {

            try {
                // moduleType is SWIPER or ICCARD, depending on which path reached PIN entry.
                swipResult.setCardType(moduleType);
                responseData = RequestHandler.sendQueryRequest(swipResult, new ITransHandler.RequestListener() {
                    @Override
                    public void request(TransactionMessage.TransactionRequest request, RequestData requestData) {
                        TradeProcessDialog.startCountdown();
                    }
                });
                Log.i(TAG, "查余响应码：" + (responseData != null ? responseData.getRespCode() : "返回码为空"));
                // A null response makes getRespCode throw; the catch below then returns false, so
                // onPostExecute reports the "no response" text.
                if (!"00".equals(responseData.getRespCode())) {
                    return false;
                }
                return true;
            } catch (Exception e) {
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            try {
                if (result) {

                    //  更新第54域，余额
                    TransactionMessage.TransactionResponse response = RequestHandler.parseResponseData(RequestHandler.lastResponseData);
                    // The balance is parsed from RequestHandler.lastResponseData rather than from
                    // responseData, so it depends on sendQueryRequest having stored that raw
                    // reply.
                    Field_54 field_54 = new Field_54(response.getAdditionalAmount().getBytes());
                    onBalanceResult(field_54.getAvailableBalance());

                    if(transHandlerListener != null ){
                        SoundUtils.successSound();
                        transHandlerListener.onTransSucceed();
                    }
                } else {
                    SoundUtils.faildVoice();
                    if (responseData != null){
                        transFails("查余失败：" + responseData.getRespCode() +" "+ responseData.getRespMsg());
                    }else transFails("查余失败：无响应");

                    if(transHandlerListener != null) {
                        transHandlerListener.onTransFailed();
                    }
                }
                // The trace number moves on after both success and failure; an exception thrown
                // earlier in this block skips it and only notifies the listener.
                upTraceNo(true);
            } catch (Exception e) {
                if(transHandlerListener != null){
                    transHandlerListener.onTransFailed();
                }
            }
        }
        
        @Override
        protected void onPreExecute() {
            TradeProcessDialog.show(getContext(), TradeProcessDialog.TradeStatus.NETWORK, "正在联机查余...");
            SoundUtils.requstVoice();
            super.onPreExecute();
        }

        @Override
        protected void onProgressUpdate(String... values) {
            super.onProgressUpdate(values);
            SoundUtils.requstVoice();
        }
    }
}
