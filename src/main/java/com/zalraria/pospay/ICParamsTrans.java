/*
 * Downloads IC card terminal parameters and then IC card public key (RID) parameters from the
 * host, in a background task started when the device connects. The task pages through terminal
 * parameter packages by AID offset and hands each one to installICCardParams, which stores it in
 * iccardParam and sends one AID request per listed entry. The loop repeats while that field's flag
 * is 0x32, and an end message follows. The same paging then runs for RID packages through
 * installICRIDParams and icRidParam. The device is marked IC-parameter loaded only if every
 * response code is "00"; onPostExecute then clears the processing flag and reports the result.
 */
package com.zalraria.pospay;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.zalraria.core.RequestData;
import com.zalraria.core.ResponseData;
import com.zalraria.core.util.DesUtils;
import com.zalraria.core.util.ISOUtils;
import com.zalraria.device.field.Field_63_AID;
import com.zalraria.device.field.Field_63_ICCardParam;
import com.zalraria.device.field.Field_63_ICRIDParam;
import com.zalraria.device.resources.emv.AIDConfig;
import com.zalraria.protocol.message.TransactionMessage;
import com.zalraria.ui.App;
import com.zalraria.ui.dialog.TradeProcessDialog;
import com.zalraria.utils.SoundUtils;

import java.util.List;
import java.util.Locale;

/**
 * ic卡参数下载
 */
public class ICParamsTrans extends BaseTrans {
    private static final String TAG = ICParamsTrans.class.getName();
    /**
     * Used in two forms: calcKek passes its getBytes result as raw key bytes, while calcKlk passes
     * the text itself to the string form of encodeDESede.
     */
    private static final String PK = "3132333435363738";

    public ICParamsTrans(Bundle transData, Handler handler) {
        super(transData, handler);
    }

    @Override
    public String getTransName() {
        return "";
    }

    /**
     * 获取密钥
     */
    public byte[] calcKek(byte[] pk, byte[] klk) {
        // The three steps run in a fixed order: decrypt pk under PK's bytes, decrypt that result
        // under klk, then re-encrypt under the fixed key, so swapping steps yields a different
        // key. An exception from any step makes the method return null instead of throwing.
        try {
            pk = DesUtils.decodeDESede(pk, PK.getBytes());
            pk = DesUtils.decodeDESede(pk, klk);
            pk = DesUtils.encodeDESede(pk, "1111111111111111".getBytes());
        } catch (Exception e) {
            pk = null;
        }
        return pk;
    }

    /**
     * 临时主密钥
     */
    public byte[] calcKlk() {

        // Both inputs are constants, so every call yields the same bytes; if encodeDESede throws,
        // the exception is swallowed and hex2byte receives this initial value.
        String klkHex = "";
        try {
            klkHex = DesUtils.encodeDESede("1111111111111111", PK);
        } catch (Exception e1) {
        }
        return ISOUtils.hex2byte(klkHex);
    }

    @Override
    public void deviceConnected() {
        // Each connection creates a new task, because an AsyncTask instance can only be executed
        // once.
        new InitializeTask().execute();
    }

    /**
     * async task
     */
    class InitializeTask extends AsyncTask<String, String, Boolean> {

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before doInBackground, so the progress dialog is showing
            // before any request is sent.
            SoundUtils.requstVoice();
            TradeProcessDialog.show(getContext(), TradeProcessDialog.TradeStatus.NETWORK, "正在IC卡参数下载，请稍后");
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(String... params) {
            try {
                // doInBackground runs on a worker thread, so dialog updates in it are posted to
                // the UI thread.
                getContext().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        TradeProcessDialog.show(getContext(), TradeProcessDialog.TradeStatus.NETWORK, "下载IC卡终端参数");
                        TradeProcessDialog.startCountdown();
                    }
                });
                // ic 参数列表
                ITransHandler.RequestListener requestListener = new ITransHandler.RequestListener() {
                    // Called for each request sent with this listener and restarts the dialog
                    // countdown for that request.
                    @Override
                    public void request(TransactionMessage.TransactionRequest request, RequestData data){
                        TradeProcessDialog.startCountdown();
                    }
                };
                // Running count of AIDs already received, passed with each package request as its
                // starting position. For example, a first package of 3 AIDs with flag 0x32 moves
                // it to 3; a second package of 2 AIDs with another flag ends the loop at 5, and 5
                // goes into the end message.
                int aidOffset = 0;
                // 标志为0x32时继续下载后续参数包
                while (iccardParam == null || iccardParam.getFlag() == 0x32) {
                    // 下载IC卡参数
                    ResponseData responseData = RequestHandler.sendICTrmnlParamsMsg(
                            aidOffset, false, requestListener);

                    Log.i(TAG, "" + (responseData != null ? responseData.getRespCode() : ""));
                    if (!"00".equals(responseData.getRespCode())) {
                        return false;
                    }
                    // Parsed from RequestHandler.lastResponseData rather than from responseData,
                    // so it relies on the send just above being the latest request.
                    // installICCardParams then replaces iccardParam, whose flag the while
                    // condition reads; because the field starts null, the body runs at least once.
                    final TransactionMessage.TransactionResponse resp = RequestHandler
                            .parseResponseData(RequestHandler.lastResponseData);
                    // 解析IC卡参数数据
                    if (!installICCardParams(aidOffset, resp.getTerminalKey()))
                        return false;
                    // Must come after installICCardParams, because it counts the entries of the
                    // package that call just stored.
                    aidOffset += iccardParam.getAids().size();
                }

                // With paging done, the end message carries the final aidOffset, which is the
                // total number of AIDs across packages; a non-"00" code fails the task before any
                // public key parameters are requested.
                getContext().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        TradeProcessDialog.show(getContext(), TradeProcessDialog.TradeStatus.NETWORK, "");
                    }
                });
                // 结束IC卡终端参数下载
                ResponseData responseData = RequestHandler.sendICTrmnlParamsMsg(aidOffset, true, requestListener);
                Log.i(TAG, "" + (responseData != null ? responseData.getRespCode() : ""));
                if (!"00".equals(responseData.getRespCode())) {
                    return false;
                }
                getContext().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        TradeProcessDialog.show(getContext(), TradeProcessDialog.TradeStatus.NETWORK, "下载IC卡公钥参数");
                        TradeProcessDialog.startCountdown();
                    }
                });
                // Same paging scheme as aidOffset, counted in RID entries; icRidParam starts null,
                // so at least one package is requested.
                int ridOffset = 0;
                while (icRidParam == null || icRidParam.getFlag() == 0x32) {
                    // 下载IC卡公钥参数
                    ResponseData rid = RequestHandler.sendICRIDParamsMsg(ridOffset, false, requestListener);

                    Log.i(TAG, "下载IC卡公钥参数响应码：" + (rid != null ? rid.getRespCode() : ""));
                    if (!"00".equals(rid.getRespCode()))
                        return false;
                    final TransactionMessage.TransactionResponse resp = RequestHandler
                            .parseResponseData(RequestHandler.lastResponseData);
                    // 解析RID参数数据
                    if (!installICRIDParams(ridOffset, resp.getTerminalKey()))
                        return false;
                    // Advances by the RID entries that installICRIDParams just stored in
                    // icRidParam.
                    ridOffset += icRidParam.getRids().size();
                }
                getContext().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        TradeProcessDialog.show(getContext(), TradeProcessDialog.TradeStatus.NETWORK, "结束下载IC卡公钥参数");
                    }
                });
                // The end message carries ridOffset, the total number of RID entries received.
                ResponseData rid = RequestHandler.sendICRIDParamsMsg(ridOffset, true, requestListener);
                Log.i(TAG, "结束下载IC卡公钥参数响应码：" + (rid != null ? rid.getRespCode() : ""));
                if (!"00".equals(rid.getRespCode()))
                    return false;
                // 下载参数成功修改状态位
                App.getInstance().getDeviceParams().setIcParamLoaded(true);
                // Reached only after every package request, every per-entry request and both end
                // messages returned "00"; an early return leaves the loaded flag unset.
                return true;
            } catch (Exception e) {
                // Exceptions from requests, parsing or number conversion in the install methods
                // all land here and become a false result, so onPostExecute still runs.
                e.printStackTrace();
                // 外层异常失败
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            // Cleared on both outcomes before the listener is told; if no listener is set,
            // clearing this flag is the only effect.
            App.getInstance().setTransProcessing(false);
            // 释放交易标记
            if (result) {
                if (transHandlerListener != null) {
                    transHandlerListener.onTransSucceed();
                }
            } else {
                if (transHandlerListener != null) {
                    transHandlerListener.onTransFailed();
                }
            }

        }

        @Override
        protected void onProgressUpdate(String... values) {
            super.onProgressUpdate(values);
        }

    }

    /**
     * Shared between the task loops and the install methods: each install call replaces its field
     * with the latest package, and the while conditions read that package's flag.
     */
    Field_63_ICCardParam iccardParam = null;
    Field_63_ICRIDParam icRidParam = null;

    /**
     * 解析IC卡参数
     */
    public boolean installICCardParams(int aidOffset, final byte[] data) throws Exception {
        System.out.println("" + ISOUtils.Dump.getHexDump(data));
        // Stored before the entries are iterated, so the caller's offset update and loop condition
        // see this package. Each AID entry is then requested on its own; the first non-"00" code
        // or failed install returns false and skips the remaining entries.
        iccardParam = new Field_63_ICCardParam(data);
        List<byte[]> list = iccardParam.getAids();
        int index = 0;
        for (byte[] bs : list) {
            // index counts from 1 within this package; adding aidOffset numbers entries across
            // packages, so with offset 3 the first entry is number 4.
            index++;
            final String showMsg = String.format(Locale.CHINESE, "",
                    index + aidOffset);
            TradeProcessDialog.show(getContext(), TradeProcessDialog.TradeStatus.NETWORK, showMsg);
            ResponseData aidResponse = RequestHandler.sendAIDMsg(bs, new ITransHandler.RequestListener() {
                @Override
                public void request(TransactionMessage.TransactionRequest request, RequestData data) {
                    TradeProcessDialog.startCountdown();
                }
            });
            Log.i(TAG, "" + index + "" + (aidResponse != null ? aidResponse.getRespCode() : ""));
            if (!"00".equals(aidResponse.getRespCode()))
                return false;
            // Reads the shared lastResponseData, so it must directly follow sendAIDMsg for this
            // entry.
            final TransactionMessage.TransactionResponse response = RequestHandler.parseResponseData(RequestHandler.lastResponseData);
            boolean result = installAIDParam(response.getTerminalKey());
            if (!result)
                return false;
		}
        return true;

    }

    /**
     * Mirrors installICCardParams for public key entries. It stores the package in icRidParam and
     * requests each RID entry in turn, numbering it as index plus ridOffset. It stops with false
     * at the first non-"00" code or failed install.
     */
    public boolean installICRIDParams(int ridOffset, final byte[] data) throws Exception {

        // 解析 公钥参数
        System.out.println("IC卡公钥参数：" + ISOUtils.Dump.getHexDump(data));
        icRidParam = new Field_63_ICRIDParam(data);

        List<byte[]> list = icRidParam.getRids();
        int index = 0;
        for (final byte[] bs : list) {
            index++;
            final String showMsg = String.format(Locale.CHINESE, "更新下载公钥参数，第%d包",
                    index + ridOffset);
            TradeProcessDialog.show(getContext(), TradeProcessDialog.TradeStatus.NETWORK, showMsg);
            ResponseData rid = RequestHandler.sendRIDMsg(bs, new ITransHandler.RequestListener() {
                @Override
                public void request(TransactionMessage.TransactionRequest request, RequestData data) {
                    TradeProcessDialog.startCountdown();
                }
            });
            Log.i(TAG, "下载公钥参数" + index + "" + (rid != null ? rid.getRespCode() : ""));
            if (!"00".equals(rid.getRespCode()))
                return false;
            final TransactionMessage.TransactionResponse response = RequestHandler.parseResponseData(RequestHandler.lastResponseData);
            boolean result = installRIDParam(response.getTerminalKey());
            if (!result)
                return false;

        }
        return true;
    }

    /**
     * 解析AID参数
     */
    private boolean installAIDParam(final byte[] field63) {

        // Converts one AID reply into an AIDConfig, mapping version, the three TAC values, limits,
        // random-selection settings, DDOL and PIN support.
        Field_63_AID aid = new Field_63_AID(field63);
        System.out.println(aid);
        AIDConfig item = new AIDConfig();

        System.out.println(aid.getApplicationIdentifier().length + "");
        item.setAid(aid.getApplicationIdentifier());
        item.setAppVersionNumberTerminal(aid.getVersionNum());
        item.setTacDefault(aid.getTacDefault());
        item.setTacOnLine(aid.getTacOnline());
        item.setTacDenial(aid.getTacReject());
        // The limit bytes are turned into hex text and that text is parsed as a decimal number,
        // then packed into 4 bytes. For example, 00 00 50 00 becomes "00005000" and then 5000. A
        // digit A–F makes parseInt throw, and the task's catch turns that into failure.
        byte[] terminalFloorLimitData = ISOUtils.intToBytes(
                Integer.parseInt(ISOUtils.hexString(aid.getFloorLimit())), 4,
                true);
        item.setTerminalFloorLimit(terminalFloorLimitData);
        item.setEcTransLimit(ISOUtils.intToBytes(
                Integer.parseInt(ISOUtils.hexString(aid.getFloorLimit())), 4,
                true));

        // Same hex-text-as-decimal conversion, applied to the biased random selection threshold.
        item.setThresholdValueForBiasedRandomSelection(ISOUtils.intToBytes(
                Integer.parseInt(ISOUtils.hexString(aid.getOffsetRdmSlect())),
                4, true));
        // The percentage values come from the same hex text, read through ISOUtils.parseInt rather
        // than packed into bytes.
        item.setMaxTargetPercentageForBiasedRandomSelection(ISOUtils
                .parseInt(ISOUtils.hexString(aid.getOffsetRdmMax())));
        item.setTargetPercentageForRandomSelection(ISOUtils.parseInt(ISOUtils
                .hexString(aid.getRdmSelectTarget())));
        item.setDefaultDDOL(aid.getDdol());
        item.setOnLinePinCapability(ISOUtils.parseInt(ISOUtils.hexString(aid
                .getPinSupport())));
        // qpboc
        item.setEcTransLimit(new byte[]{0, 0, 0, 1, 0, 0});
        // These qPBOC limits and the EC capability are fixed values, set the same way whatever the
        // reply contains.
        item.setNciccOffLineFloorLimit(new byte[]{0, 0, 0, 0, 0, 1});
        item.setNciccTransLimit(new byte[]{});
        item.setNciccCVMLimit(new byte[]{});
        item.setEcCapability(0);
        int value = 0;
        System.out.println(ISOUtils.hexString(aid.getAidMatch()) + "");
        // A match value whose hex text is exactly "00" gives select indicator 0; any other text,
        // including longer arrays, gives 1.
        if (ISOUtils.hexString(aid.getAidMatch()).equals("00")) {
            value = 0;
        } else {
            value = 1;
        }
        System.out.println(value + "");
        System.out.println(ISOUtils.parseInt(ISOUtils.hexString(aid
                .getRdmSelectIndicator())) + "");
        item.setAppSelectIndicator(value);
        item.setCoreConfigType(2);
        System.out.println(ISOUtils.hexString(aid.getApplicationIdentifier()) + "");
        return true;
    }

    /**
     * Returns true for any input without reading field63, so the RID phase fails only on response
     * codes or exceptions.
     */
    private boolean installRIDParam(final byte[] field63) {
        return true;
    }
}
