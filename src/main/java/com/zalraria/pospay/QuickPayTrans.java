/*
 * Takes a card payment for the amount held in the bundle. A swipe or chip read is first checked
 * against an optional preselected card number. PwdInputActivity then collects the PIN in clear,
 * and onPinInputResult turns it into a PIN block XORed with the account number. QuickPayTask posts
 * the card data, amount and PIN block as form parameters to the quick-pay endpoint. On a JSON
 * reply with success true, it keeps the returned data as the reference number and opens the
 * signature screen. The static isOnline flag stops late EMV completions from starting a second PIN
 * step, and isFallBack lets a chip card be swiped after a fallback.
 */
package com.zalraria.pospay;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;

import com.zalraria.common.Constants;
import com.zalraria.core.util.ISOUtils;
import com.zalraria.device.CardType;
import com.zalraria.device.Msg;
import com.zalraria.device.ReadCardResult;
import com.zalraria.model.TradeInfo;
import com.zalraria.ui.App;
import com.zalraria.ui.ElectronicSignatureActivity;
import com.zalraria.ui.PwdInputActivity;
import com.zalraria.ui.dialog.TradeProcessDialog;
import com.zalraria.utils.HttpUtils;
import com.zalraria.utils.NumericUtils;
import com.zalraria.utils.PayUtils;
import com.zalraria.utils.SoundUtils;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class QuickPayTrans extends BaseTrans {
	private static final String TAG = QuickPayTrans.class.getName();
    /**
     * While true, onError swallows one error and clears the flag instead of ending the trade.
     */
    public boolean isSecondIssuance = false;
    /**
     * Static, so it is shared by every QuickPayTrans instance. It becomes true once a card result
     * reaches onRequestOnline or onSwiperResult, and icCardHandler resets it before each EMV
     * start. onEmvFinished ignores completions that arrive while it is true.
     */
    private static boolean isOnline = false;
    /**
     * Set in onFallback so that the next swipe skips the chip check; cleared when that swipe goes
     * on to PIN entry.
     */
    private boolean isFallBack = false;

    public QuickPayTrans(Bundle bundle, Handler handler) {
        super(bundle, handler);
    }

    @Override
    public String getTransName() {
        return "闪付";
    }

    @Override
    public String getShowMessage() {
        return  "交易金额"+bundle.getString("amount")+"元\n请刷卡或插入IC卡...";
    }

    @Override
    public Long getTxAmount() {
        // The bundle amount is formatted by PayUtils.formatAmountYTF and parsed to a long; if
        // either step throws, the reader is opened with 0.
        String amt = bundle.getString("amount");
        Long lamt = 0L;
        try {
            lamt = NumericUtils.parseLong(PayUtils.formatAmountYTF(amt));
        } catch (Exception e) {
        }

        return lamt;
    }

    @Override
    public void onError(Exception exception) {
        if (isSecondIssuance) {
            isSecondIssuance = false;
        } else {
           transFails("交易异常,请重试");
        }
    }

    @Override
    public boolean isOpenCardReader() {
        return true;
    }

    @Override
    public void deviceConnected() {
       
    }

    @Override
    public void onRequestOnline(ReadCardResult info) throws Exception {
        isOnline = true;
        swipResult = info;

        // "card_No" is given only when a card was chosen from the list; the calculator passes none.
        String cardNo = bundle.getString("card_No");
        // The reader is reopened only when a preselected card number exists and differs from the
        // card read. The two-second sleep runs on a new thread so the prompt stays visible without
        // blocking, and openCardReader is then posted back to the UI thread.
        if (cardNo != null && !swipResult.getCardNo().equals(cardNo)) {
            TradeProcessDialog.show(getContext(), TradeProcessDialog.TradeStatus.CARD_READER, "请插入正确的银行卡...");

            final String message = "交易金额"+bundle.getString("amount")+"元\n请插入正确的银行卡...";
            new Thread(new Runnable() {
                @Override
                public void run() {

                    try { Thread.sleep(2000); } catch (InterruptedException e) { }

                    getContext().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            getController().openCardReader(handler, getTransName(), message, getTxAmount());
                        }
                    });
                }
            }).start();

        } else {
            pinInputHandler();
        }
    }

    @Override
    public void onEmvFinished(boolean success, ReadCardResult info) throws Exception {

        if (isSecondIssuance) {
        }
        // onRequestOnline sets isOnline, so only the first EMV completion after icCardHandler
        // leads to PIN entry.
        if (!isOnline){
            if (success) {
                swipResult = info;
                onRequestOnline(swipResult);
            } else {
               transFails("读卡失败，交易取消");
            }
        }
    }

    @Override
    public void onPinInputResult(byte[] pinData) {
        // pinInputHandler opens PwdInputActivity with encryptPin false, so the bytes arrive as
        // plain digits and are read as text here.
        String pin = new String(pinData);
        String pan = swipResult.getCardNo();

        /****
         *
         *  计算密码分组
         * PB = 2位密码长度 + 实际密码(不足部分F补齐)
         */
        String pb = ISOUtils.padLeft((pin.length() + ""), 2, '0') + ISOUtils.strpadf(pin, 14);

        /****
         *  计算主账号
         * PAN = 主账号去掉最后一位校验位后取最右12位，
         * 左补0至16位。
         */
        pan = pan.substring(0, pan.length() - 1);
        // Worked example: PIN "123456" gives PB "06123456FFFFFFFF". Account "6222020012345678901"
        // loses its last digit to become "622202001234567890", whose rightmost 12 digits
        // "001234567890" pad to "0000001234567890". An account number shorter than 13 digits makes
        // substring throw.
        pan = ISOUtils.padLeft(pan.substring(pan.length() - 12), 16, '0');

        // Both 16-digit hex strings become 8 bytes, and their XOR is the PIN block stored on
        // swipResult; QuickPayTask later sends it as hex.
        byte[] xor = ISOUtils.xor(ISOUtils.hex2byte(pb), ISOUtils.hex2byte(pan));

        swipResult.setPin(xor);
        getContext().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                TradeProcessDialog.show(getContext(), TradeProcessDialog.TradeStatus.CARD_READER, "正在收款请求，请稍后...");
            }
        });
        // The task starts one second after the processing dialog is posted, so the dialog can
        // appear first.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {

                new QuickPayTask().execute();
            }
        }, 1000);
    }

    @Override
    public void pinInputHandler() {
        SoundUtils.pinVoice();

        getContext().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                TradeProcessDialog.show(getContext(), TradeProcessDialog.TradeStatus.PIN, "请输入密码");
                Intent intent = new Intent(getContext(), PwdInputActivity.class);
                intent.putExtra("cardNo", swipResult.getCardNo());
                // Asks the PIN screen for the PIN in clear, because onPinInputResult builds the
                // PIN block itself.
                intent.putExtra("encryptPin",false);
                intent.putExtra("amount", "￥" + bundle.getString("amount"));
                getContext().startActivity(intent);
            }
        });
    }

    @Override
    public void onFallback() throws Exception {
        new Thread(new Runnable() {
            @Override
            public void run() {

                try {

                    isFallBack = true;

                    getContext().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            TradeProcessDialog.show(getContext(), TradeProcessDialog.TradeStatus.CARD_READER, "交易异常，请重新刷卡...");
                        }
                    });
                    String message = "交易异常，请重新刷卡...";
                    // The sound plays only after openCardReader returns; if that call throws, the
                    // trade fails with the reader error instead.
                    getController().openCardReader(handler, getTransName(), message, getTxAmount());

                    SoundUtils.cardRead2Voice();
                } catch (Exception e) {
                    e.printStackTrace();
                    transFails("打开刷卡器异常");
                }
            }
        }).start();
    }

    @Override
    public void icCardHandler() {

        moduleType = CardType.ICCARD;
        new Thread(){
            @Override
            public void run() {
                try {
                    // Reset before every EMV start so that onEmvFinished will accept the coming
                    // result.
                    QuickPayTrans.isOnline = false;

                    String amountText = bundle.getString("amount");
                    // A missing or non-numeric amount makes BigDecimal throw, which ends the trade
                    // with the EMV error text plus the exception message.
                    BigDecimal amount = new BigDecimal(amountText);
                    getController().startEmv(QuickPayTrans.this, 0, amount);
                } catch (Exception e) {
                    transFails("电子现金交易异常"+e.getMessage());
                }
            }
        }.start();
    }

    @Override
    public void onSwiperResult(ReadCardResult info) {

        try{
            isOnline = true;
            swipResult = info;

            String cardNo = bundle.getString("card_No");
            // Unlike onRequestOnline, a wrong swiped card reopens the reader at once, with no
            // delay.
            if (cardNo != null && !swipResult.getCardNo().equals(cardNo)) {
                TradeProcessDialog.show(getContext(), TradeProcessDialog.TradeStatus.CARD_READER, "请插入正确的银行卡...");

                final String message = "交易金额"+bundle.getString("amount")+"元\n请插入正确的银行卡...";
                getController().openCardReader(handler, getTransName(), message, getTxAmount());
            } else {

                String track2 = swipResult.getSecondTrackData();
                // The text after "=" starts with the four-digit expiry, so substring(4, 5) is the
                // first service-code digit; 2 or 6 marks a chip card that must be inserted unless
                // this swipe follows a fallback.
                String expiryAndServiceCode = track2.split("=")[1];
                String serviceCode = expiryAndServiceCode.substring(4, 5);// 取服务代码判断

                if(!isFallBack && ("2".equals(serviceCode) || "6".equals(serviceCode))){
                    SoundUtils.cardRead1Voice();
                    TradeProcessDialog.show(getContext(), TradeProcessDialog.TradeStatus.CARD_READER, "IC卡，请插卡...");
                    final String message = "交易金额"+bundle.getString("amount")+"元\nIC卡，请插卡...";
                    getController().openCardReader(handler, getTransName(), message, getTxAmount());
                }else{
                    isFallBack = false;
                    moduleType = CardType.SWIPER;
                    pinInputHandler();
                }
            }
        }catch (Exception e){
            handler.sendEmptyMessage(Msg.SWIPE_EXCEPTION);
        }
    }

    class QuickPayTask extends AsyncTask<String, String, Boolean> {
        /**
         * respCode is never assigned, so failure messages show an empty code before respMsg.
         */
        String respCode = "";
        String respMsg = "";
        String referNO = "";

        @Override
        protected Boolean doInBackground(String... strings) {

            try {
                // The same formatted amount is stored on the card result and sent as the "amount"
                // parameter, so the two cannot differ.
                String amt = PayUtils.formatAmountYTF(bundle.getString("amount"));
                swipResult.setAmount(amt);
                swipResult.setCardType(moduleType);

                Map<String, String> params = new HashMap<String, String>();
                params.put("cmd", "authPay");
                params.put("merchantId", App.getInstance().getUserInfo().getMerchantNo());
                params.put("amount", amt);
                // moduleType picks between the two card-type codes, depending on whether the card
                // was read by chip or by swipe.
                params.put("cardType", moduleType == CardType.ICCARD ? "051" : "021" );
                params.put("acctNo", swipResult.getCardNo());
                params.put("track2", swipResult.getSecondTrackData());
                params.put("track3", "");
                params.put("pinBlock", ISOUtils.hexString(swipResult.getPin()));
                // Optional card fields are sent as empty strings rather than omitted when the card
                // result lacks them.
                params.put("icData", swipResult.getField55Data() == null ? "" : ISOUtils.hexString(swipResult.getField55Data()));
                params.put("effectiveDate", swipResult.getEffectiveDate() == null ? "" : swipResult.getEffectiveDate());
                params.put("cardSn", swipResult.getCardSequenceNumber() == null ? "" : swipResult.getCardSequenceNumber());
                params.put("serialNo", App.getInstance().getDeviceParams().getSN());
                params.put("ip", "192.168.1.1");
                params.put("gps", "0.01");

                String json = null;
                json = HttpUtils.httpPost(Constants.QUICK_PAY_URL, params);

                // Only a reply whose "success" is true yields true, with its "data" kept as the
                // reference number. An empty reply, a server failure message or unparsable JSON
                // each leave their own text in respMsg, and an exception before the post leaves
                // respMsg empty.
                if(json == null || json.equals("")){
                    respMsg = "网络异常";
                } else {
                    try {
                        JSONObject object = new JSONObject(json);
                        if (object.getBoolean("success")) {
                            referNO = object.getString("data");
                            return true;
                        } else {
                            respMsg = object.getString("message");
                        }
                    } catch (Exception e1) {
                        respMsg = "返回异常";
                    }
                }
            } catch (Exception e) {
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            try {

                // The app-wide processing flag is cleared before either outcome is handled.
                App.getInstance().setTransProcessing(false);
                if(result){
                	// Success goes through signature first, so the trade details are stored before
                	// the listener hears of it.
                	signature();
                    upTraceNo(true);
                    if(transHandlerListener != null ){
                        transHandlerListener.onTransSucceed();
                    }
                }else{
                    upTraceNo(true);
                    if(transHandlerListener != null){
                        transHandlerListener.onTransFailed();
                    }
                    if (respMsg != null) {
                        transFails("收款失败：" + respCode + " " + respMsg);
                    }else {
                        transFails("收款失败：无响应");
                    }
                }
            } catch (Exception e) {
                if (transHandlerListener != null) {
                    transHandlerListener.onTransFailed();
                }
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            SoundUtils.requstVoice();
            getContext().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    TradeProcessDialog.show(getContext(), TradeProcessDialog.TradeStatus.NETWORK, "正在收款请求，请稍后");
                }
            });
        }

        /**
         * Builds the receipt data on the UI thread and stores it in App before starting
         * ElectronicSignatureActivity, which can then read it. Both the flow number and the
         * reference number are set to the server's "data" value. The processing dialog is
         * dismissed one second later from a Timer thread.
         */
        public void signature(){
        	SoundUtils.successSound();
            getContext().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    String amount = bundle.getString("amount")+"元";
                    String datetime = PayUtils.formatDate(new Date(),"yyyy-MM-dd HH:mm:ss");
                    // The card number is masked by PayUtils.formatMaskCardNo before it is stored
                    // in the trade record.
                    String cardNo = PayUtils.formatMaskCardNo(swipResult.getCardNo());
                    String statusText = "收款成功";
                    TradeInfo tradeInfo = new TradeInfo();
                    tradeInfo.cardNo = cardNo;
                    tradeInfo.amount = amount;
                    tradeInfo.dateTime = datetime;
                    tradeInfo.merchantName = getUserInfo().getMerchantName();
                    tradeInfo.appFlowNo = referNO;
                    tradeInfo.refNo = referNO;
                    tradeInfo.chType = "2";
                    tradeInfo.statusText = statusText;
                    App.getInstance().setTradeInfo(tradeInfo);

                    Intent intent = new Intent(getContext(), ElectronicSignatureActivity.class);
                    getContext().startActivity(intent);

                    Timer timer = new Timer();
                    timer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            TradeProcessDialog.dismissDialog();
                        }
                    }, 1 * 1000);
                }
            });
        }
    }
}
