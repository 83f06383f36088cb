/*
 * Sends a transaction request as a form POST to POSP_URL, with the binary package Base64-encoded.
 * It parses the JSON reply into ResponseData and updates the trade progress dialog on the current
 * activity's UI thread before returning.
 */
package com.zalraria.utils;

import android.util.Base64;

import com.zalraria.common.Constants;
import com.zalraria.core.RequestData;
import com.zalraria.core.ResponseData;
import com.zalraria.core.exception.NetworkRequestException;
import com.zalraria.ui.App;
import com.zalraria.ui.dialog.TradeProcessDialog;
import com.zalraria.utils.json.JsonUtil;

import java.util.HashMap;
import java.util.Map;

public class SimSocketISOTransfer
{
	public static ResponseData send(RequestData reqData) throws Exception
	{
		Map<String, String> maps = new HashMap<String, String>();
		maps.put("appTag", reqData.getAppTag());
		maps.put("transType", reqData.getTransType());
		maps.put("serialNo", reqData.getSerialNo());
		maps.put("reqDate", reqData.getReqDate());
		maps.put("reqTime", reqData.getReqTime());
		// transNo is sent only when an app flow number exists.
		if (reqData.getAppFlowNo() != null)
		{
			maps.put("transNo", reqData.getAppFlowNo());
		}
		maps.put("packageType", reqData.getPackageType());
		maps.put("packageData", new String(Base64.encode(reqData.getPackageData(), 0)));
		try
		{
			String response = HttpUtils.httpPost(Constants.POSP_URL, maps);
			System.out.println("response:" + response);
			final ResponseData resData = JsonUtil.fromJson(response, ResponseData.class);

			App.getInstance().getCurrentActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					try {
						TradeProcessDialog.getInstance().setTip("请求已响应，正在处理中");
					}catch (Exception ex){

					}
				}
			});
			return resData;
		}
		catch(Exception ex)
		{
			// Every failure in the block, including parsing errors or a missing current activity,
			// reaches the caller as this one exception type.
			throw new NetworkRequestException("网络请求异常");
		}
	}
}
