/*
 * Builds and sends the terminal's ISO 8583 style requests: sign-in, master key and IC parameter
 * downloads, balance query, purchase, void and reversal. It also turns a server ResponseData back
 * into a TransactionResponse. Each sender reads DeviceParams from the App singleton, fills a
 * TransactionRequest with a message type and field list, and computes a MAC through Field_64 for
 * card messages. It then packs the request into a RequestData envelope, lets an optional listener
 * see it, and sends it with SimSocketISOTransfer. The static fields record the last request and
 * response so that a later reversal can rebuild the purchase or void it cancels.
 */
package com.zalraria.pospay;

import com.zalraria.common.Constants;
import com.zalraria.core.RequestData;
import com.zalraria.core.ResponseData;
import com.zalraria.core.exception.TransResponseException;
import com.zalraria.device.CardType;
import com.zalraria.device.ReadCardResult;
import com.zalraria.device.controller.DeviceController;
import com.zalraria.device.field.Field_64;
import com.zalraria.model.DeviceParams;
import com.zalraria.model.TransDetail;
import com.zalraria.protocol.message.TransactionMessage;
import com.zalraria.ui.App;
import com.zalraria.utils.DateUtils;
import com.zalraria.utils.PayUtils;
import com.zalraria.utils.SimSocketISOTransfer;

import java.nio.ByteBuffer;

/**
 * 请求、响应处理
 */
public class RequestHandler {
	/**
	 * Overwritten by every sender just before the network call. If the send throws, this already
	 * holds the new request while lastResponseData still holds the previous reply.
	 */
	public static TransactionMessage.TransactionRequest lastIsoRequest;
	/**
	 * Set only by sendConsumeRequest and sendRevokeRequest, and read by sendReversalRequest. It is
	 * assigned before the fields are filled, but because it is the same object, the later setters
	 * still populate it.
	 */
	public static TransactionMessage.TransactionRequest lastCanReversalRequest;
	/**
	 * Reply of the most recent successful send. It is left unchanged when
	 * SimSocketISOTransfer.send throws.
	 */
	public static ResponseData lastResponseData;

	/**
	 * Returns a four-character expiry. It prefers the first four characters of effectiveDate when that
	 * string is longer than four. Otherwise it takes the four characters after the first "=" of
	 * the track data. For example, "...=2512..." gives "2512", while "...=2513..." gives "0000"
	 * because 13 > 12. An exactly four-character effectiveDate still falls through to the track data.
	 */
	private static String getCardEffectiveDate(String effectiveDate, String trackData) {
		String cardEffectiveDate = effectiveDate;
		try {
			// A null effectiveDate also takes this branch, so the expiry then comes only from the
			// track data.
			if (cardEffectiveDate == null || (cardEffectiveDate.length() <= 4)) {
				String[] tracks = trackData.split("=");
				// Track data with no "=" splits into a single element, so it yields "0000".
				if (tracks == null || tracks.length < 2) {
					cardEffectiveDate = "0000";
				} else {
					// Fewer than four characters after "=" makes substring throw, and the catch
					// below turns that into "0000".
					cardEffectiveDate = tracks[1].substring(0, 4);
					// Only the last two digits are range-checked. Non-digit characters make
					// parseInt throw, which also ends in "0000".
					if (Integer.parseInt(cardEffectiveDate) % 100 > 12) {
						cardEffectiveDate = "0000";
					}
				}
			} else {
				cardEffectiveDate = cardEffectiveDate.substring(0, 4);
			}
		} catch (Exception ex) {
			// Every failure, including a null trackData, collapses to "0000", so this method never
			// throws to its callers.
			cardEffectiveDate = "0000";
		}
		return cardEffectiveDate;
	}

	/**
	 * When the envelope has no package bytes, the response carries only the envelope's response
	 * code. Otherwise the bytes pass through PayUtils.base64Encode before being unpacked into the
	 * ISO fields.
	 */
	public static TransactionMessage.TransactionResponse parseResponseData(ResponseData respData)
			throws TransResponseException {
		TransactionMessage.TransactionResponse isoResponse = new TransactionMessage.TransactionResponse();
		byte[] response = respData.getPackageData() == null ? null : PayUtils.base64Encode(respData.getPackageData());
		if (response == null) {
			isoResponse.setResponseCode(respData.getRespCode());
		} else {
			try {
				isoResponse.unpack(response);
			} catch (Exception e) {
				// The original exception is dropped, so callers only see this unpack-failure
				// message.
				throw new TransResponseException("解包失败");
			}
		}
		return isoResponse;
	}

	/**
	 * Sends a 0800 message carrying the caller's bytes as the terminal key. It is tagged as an IC
	 * parameter download with the suffix 380 in the custom field.
	 */
	public static ResponseData sendAIDMsg(byte[] bytes, ITransHandler.RequestListener requestListener)
			throws Exception {
		DeviceParams deviceParams = App.getInstance().getDeviceParams();
		TransactionMessage.TransactionRequest isoRequest = new TransactionMessage.TransactionRequest("0800",
				new int[] { 41, 42, 60, 62 });
		isoRequest.setMerchantNo(deviceParams.getChMerchantNo());
		isoRequest.setTerminalNo(deviceParams.getChTerminalNo());
		// Each message here builds the custom field the same way: a two-character prefix, the
		// current batch number, then a message-specific suffix.
		isoRequest.setCustomField("00" + deviceParams.getBatchNo() + "380");
		String posId = deviceParams.getSN();
		isoRequest.setTerminalKey(bytes);
		RequestData requestData = new RequestData();
		requestData.setAppTag(Constants.APP_TAG);
		requestData.setTransType(Constants.TransType.IC_PARAMS_DOWN);
		requestData.setPlatform(Constants.PLATFORM);
		requestData.setSerialNo(posId);
		requestData.setReqDate(DateUtils.getShortDate());
		requestData.setReqTime(DateUtils.getShortTime());
		requestData.setPackageType(Constants.PackageType.ISO);
		// pack() is called after every field is set, so changes made to isoRequest afterwards are
		// not in the bytes sent.
		requestData.setPackageData(isoRequest.pack());
		requestData.setAppFlowNo(PayUtils.getUUID());
		// The listener sees the request and its envelope before the network call. It is not called
		// at all when the send is never reached.
		if (requestListener != null) {
			requestListener.request(isoRequest, requestData);
		}
		lastIsoRequest = isoRequest;
		// The reply is stored in the static field first and then returned, so callers and later
		// reversal logic see the same object.
		lastResponseData = SimSocketISOTransfer.send(requestData);
		return lastResponseData;
	}

	/**
	 * Builds a 0200 purchase with process code 000000 and currency 156, the ISO 4217 numeric code
	 * for the Chinese yuan. It registers the request as the reversal candidate before sending.
	 */
	public static ResponseData sendConsumeRequest(ReadCardResult readCardResult,
			ITransHandler.RequestListener requestListener) throws Exception {
		DeviceController controller = App.getInstance().getController();
		DeviceParams deviceParams = App.getInstance().getDeviceParams();
		TransactionMessage.TransactionRequest isoRequest = new TransactionMessage.TransactionRequest("0200",
				new int[] { 2, 3, 4, 11, 12, 13, 14, 15, 22, 23, 25, 26, 32, 35, 36, 37, 38, 39, 41, 42, 44, 49, 52,
						53, 55, 60, 62, 63, 64 });
		// Recorded before the send, so a reversal can still be built if the send fails or times
		// out.
		lastCanReversalRequest = isoRequest;
		isoRequest.setPan(readCardResult.getCardNo());
		isoRequest.setProcessCode("000000");
		isoRequest.setAmount(readCardResult.getAmount());
		isoRequest.setTraceNumber(deviceParams.getTraceNo());
		try {
			String cardEffectiveDate = getCardEffectiveDate(readCardResult.getEffectiveDate(),
					readCardResult.getSecondTrackData());
			isoRequest.setEffectiveDate(cardEffectiveDate);
		} catch (Exception e) {
			System.out.println("取不到二磁道有效期数据");
		}
		// Swiped cards get entry mode 021. Every other card type gets 051 plus the card sequence
		// number.
		if (readCardResult.getCardType() == CardType.SWIPER) {
			isoRequest.setEntryMode("021");
		} else {
			isoRequest.setEntryMode("051");
			isoRequest.setCardSerialNum(readCardResult.getCardSequenceNumber());
		}
		isoRequest.setServiceCondCode(0);
		isoRequest.setSecondTrackData(readCardResult.getSecondTrackData());
		isoRequest.setTerminalNo(deviceParams.getChTerminalNo());
		isoRequest.setMerchantNo(deviceParams.getChMerchantNo());
		isoRequest.setCurrencyCode("156");
		isoRequest.setPin(readCardResult.getPin());
		String posId = deviceParams.getSN();
		// The chip field 55 data and the longer custom field suffix are only used for
		// CardType.ICCARD; all other types get the shorter suffix.
		if (readCardResult.getCardType() == CardType.ICCARD) {
			isoRequest.setIcCardTranData(readCardResult.getField55Data());
			String customField = "22" + deviceParams.getBatchNo() + "000501000";
			isoRequest.setCustomField(customField);
		} else {
			String customField = "22" + deviceParams.getBatchNo() + "000601";
			isoRequest.setCustomField(customField);
		}
		// The MAC must be computed after every other field is set and before pack(). A null result
		// is treated as a device communication failure and aborts the send.
		byte[] mac = Field_64.getMsgAuthCode(controller, isoRequest);
		if (mac == null) {
			throw new TransResponseException("设备通讯失败，请检测设备是否有电");
		}
		isoRequest.setMsgAuthCode(mac);
		RequestData requestData = new RequestData();
		requestData.setAppTag(Constants.APP_TAG);
		requestData.setTransType(Constants.TransType.CONSUME);
		requestData.setPlatform(Constants.PLATFORM);
		requestData.setSerialNo(posId);
		requestData.setReqDate(DateUtils.getShortDate());
		requestData.setReqTime(DateUtils.getShortTime());
		requestData.setPackageType(Constants.PackageType.ISO);
		requestData.setPackageData(isoRequest.pack());
		// The UUID is set on the request after packing and then copied into the envelope, so both
		// objects share one flow number.
		isoRequest.setAppFlowNo(PayUtils.getUUID());
		requestData.setAppFlowNo(isoRequest.getAppFlowNo());
		if (requestListener != null) {
			requestListener.request(isoRequest, requestData);
		}
		lastIsoRequest = isoRequest;
		lastResponseData = SimSocketISOTransfer.send(requestData);
		return lastResponseData;
	}

	/**
	 * Sends a 0820 master key download. Its terminal key field is the supplied master key bytes
	 * followed by the length-prefixed device serial number.
	 */
	public static ResponseData sendDownMasterKeyMsg(byte[] masterKey, ITransHandler.RequestListener requestListener)
			throws Exception {
		DeviceParams deviceParams = App.getInstance().getDeviceParams();
		TransactionMessage.TransactionRequest isoRequest = new TransactionMessage.TransactionRequest("0820",
				new int[] { 41, 42, 60, 62 });
		isoRequest.setMerchantNo(deviceParams.getChMerchantNo());
		isoRequest.setTerminalNo(deviceParams.getChTerminalNo());
		isoRequest.setCustomField("00" + deviceParams.getBatchNo() + "102");
		String posId = deviceParams.getSN();
		// The serial's length is prefixed and zero-padded to two digits when under 10. For
		// example, serial "AB123456" (8 chars) gives "08AB123456", and a 12-character serial gives
		// "12" plus the serial.
		String key = posId.length() + posId;
		if (posId.length() < 10) {
			key = "0" + key;
		}
		// The combined key material must fit in 100 bytes, or put throws BufferOverflowException.
		ByteBuffer bb = ByteBuffer.allocate(100);
		bb.put(masterKey);
		bb.put(key.getBytes());
		// Only the bytes actually written are copied. A 16-byte master key plus "08AB123456" gives
		// a 26-byte array.
		byte[] tempBuffer = new byte[bb.position()];
		System.arraycopy(bb.array(), 0, tempBuffer, 0, tempBuffer.length);
		isoRequest.setTerminalKey(tempBuffer);
		RequestData requestData = new RequestData();
		requestData.setAppTag(Constants.APP_TAG);
		requestData.setTransType(Constants.TransType.MAIN_KEY_DOWN);
		requestData.setPlatform(Constants.PLATFORM);
		requestData.setSerialNo(posId);
		requestData.setReqDate(DateUtils.getShortDate());
		requestData.setReqTime(DateUtils.getShortTime());
		requestData.setPackageType(Constants.PackageType.ISO);
		requestData.setPackageData(isoRequest.pack());
		requestData.setAppFlowNo(PayUtils.getUUID());
		if (requestListener != null) {
			requestListener.request(isoRequest, requestData);
		}
		lastIsoRequest = isoRequest;
		lastResponseData = SimSocketISOTransfer.send(requestData);
		return lastResponseData;
	}

	/**
	 * Sends a 0800 query without field 62 when isQueryParams is true (suffix 371). Otherwise it
	 * sends a 0820 download that carries a key index (suffix 372).
	 */
	public static ResponseData sendICRIDParamsMsg(int index, boolean isQueryParams,
			ITransHandler.RequestListener requestListener) throws Exception {
		DeviceParams deviceParams = App.getInstance().getDeviceParams();
		TransactionMessage.TransactionRequest isoRequest = null;
		if (isQueryParams) {
			isoRequest = new TransactionMessage.TransactionRequest("0800", new int[] { 41, 42, 60 });
		} else {
			isoRequest = new TransactionMessage.TransactionRequest("0820", new int[] { 41, 42, 60, 62 });
			// The index is "1" followed by at least two digits: index 3 gives "103", and index 123
			// gives "1123".
			String keyIndex = "1";
			keyIndex += String.format("%02d", index);
			isoRequest.setTerminalKey(keyIndex.getBytes());
		}
		isoRequest.setMerchantNo(deviceParams.getChMerchantNo());
		isoRequest.setTerminalNo(deviceParams.getChTerminalNo());
		isoRequest.setCustomField("00" + deviceParams.getBatchNo()
				+ (isQueryParams ? "371" : "372"));
		String posId = deviceParams.getSN();
		RequestData requestData = new RequestData();
		requestData.setAppTag(Constants.APP_TAG);
		requestData.setTransType(Constants.TransType.IC_PARAMS_DOWN);
		requestData.setPlatform(Constants.PLATFORM);
		requestData.setSerialNo(posId);
		requestData.setReqDate(DateUtils.getShortDate());
		requestData.setReqTime(DateUtils.getShortTime());
		requestData.setPackageType(Constants.PackageType.ISO);
		requestData.setPackageData(isoRequest.pack());
		requestData.setAppFlowNo(PayUtils.getUUID());
		if (requestListener != null) {
			requestListener.request(isoRequest, requestData);
		}
		lastIsoRequest = isoRequest;
		lastResponseData = SimSocketISOTransfer.send(requestData);
		return lastResponseData;
	}

	/**
	 * Same flow as sendICRIDParamsMsg, but with custom field suffixes 381 for query and 382 for
	 * download.
	 */
	public static ResponseData sendICTrmnlParamsMsg(int index, boolean isQueryParams,
			ITransHandler.RequestListener requestListener) throws Exception {
		DeviceParams deviceParams = App.getInstance().getDeviceParams();
		TransactionMessage.TransactionRequest isoRequest = null;
		if (isQueryParams) {
			isoRequest = new TransactionMessage.TransactionRequest("0800", new int[] { 41, 42, 60 });
		} else {
			isoRequest = new TransactionMessage.TransactionRequest("0820", new int[] { 41, 42, 60, 62 });
			String keyIndex = "1";
			keyIndex += String.format("%02d", index);
			isoRequest.setTerminalKey(keyIndex.getBytes());
		}
		isoRequest.setMerchantNo(deviceParams.getChMerchantNo());
		isoRequest.setTerminalNo(deviceParams.getChTerminalNo());
		isoRequest.setCustomField("00" + deviceParams.getBatchNo()
				+ (isQueryParams ? "381" : "382"));
		String posId = deviceParams.getSN();
		RequestData requestData = new RequestData();
		requestData.setAppTag(Constants.APP_TAG);
		requestData.setTransType(Constants.TransType.IC_PARAMS_DOWN);
		requestData.setPlatform(Constants.PLATFORM);
		requestData.setSerialNo(posId);
		requestData.setReqDate(DateUtils.getShortDate());
		requestData.setReqTime(DateUtils.getShortTime());
		requestData.setPackageType(Constants.PackageType.ISO);
		requestData.setPackageData(isoRequest.pack());
		requestData.setAppFlowNo(PayUtils.getUUID());
		if (requestListener != null) {
			requestListener.request(isoRequest, requestData);
		}
		lastIsoRequest = isoRequest;
		lastResponseData = SimSocketISOTransfer.send(requestData);
		return lastResponseData;
	}

	/**
	 * Builds a 0200 balance query with process code 310000. Field 4 is not in its field list, so
	 * no amount is set. Unlike purchase and void, it does not touch lastCanReversalRequest.
	 */
	public static ResponseData sendQueryRequest(ReadCardResult readCardResult,
			ITransHandler.RequestListener requestListener) throws Exception {
		DeviceController controller = App.getInstance().getController();
		DeviceParams deviceParams = App.getInstance().getDeviceParams();
		TransactionMessage.TransactionRequest isoRequest = new TransactionMessage.TransactionRequest("0200",
				new int[] { 2, 3, 11, 12, 13, 14, 22, 23, 25, 26, 32, 35, 36, 37, 38, 39, 41, 42, 44, 46, 49, 52, 53,
						54, 55, 60, 62, 64 });
		isoRequest.setPan(readCardResult.getCardNo());
		isoRequest.setProcessCode("310000");
		isoRequest.setTraceNumber(deviceParams.getTraceNo());
		try {
			String cardEffectiveDate = getCardEffectiveDate(readCardResult.getEffectiveDate(),
					readCardResult.getSecondTrackData());
			isoRequest.setEffectiveDate(cardEffectiveDate);
		} catch (Exception e) {
			System.out.println("取不到有效期数据");
		}
		if (readCardResult.getCardType() == CardType.SWIPER) {
			isoRequest.setEntryMode("021");
		} else {
			isoRequest.setEntryMode("051");
			isoRequest.setCardSerialNum(readCardResult.getCardSequenceNumber());
		}
		isoRequest.setSecondTrackData(readCardResult.getSecondTrackData());
		isoRequest.setTerminalNo(deviceParams.getChTerminalNo());
		isoRequest.setMerchantNo(deviceParams.getChMerchantNo());
		isoRequest.setPin(readCardResult.getPin());
		String posId = deviceParams.getSN();
		// Chip cards add field 55 data and a different custom field suffix than other card types.
		if (readCardResult.getCardType() == CardType.ICCARD) {
			isoRequest.setIcCardTranData(readCardResult.getField55Data());
			String customField = "01" + deviceParams.getBatchNo() + "00060";
			isoRequest.setCustomField(customField);
		} else {
			String customField = "01" + deviceParams.getBatchNo() + "0000";
			isoRequest.setCustomField(customField);
		}
		// As in the purchase, a null MAC from the device stops the query before anything is packed
		// or sent.
		byte[] mac = Field_64.getMsgAuthCode(controller, isoRequest);
		if (mac == null) {
			throw new TransResponseException("设备通讯失败，请检测设备是否有电");
		}
		isoRequest.setMsgAuthCode(mac);
		RequestData requestData = new RequestData();
		requestData.setAppTag(Constants.APP_TAG);
		requestData.setTransType(Constants.TransType.QUERY);
		requestData.setPlatform(Constants.PLATFORM);
		requestData.setSerialNo(posId);
		requestData.setReqDate(DateUtils.getShortDate());
		requestData.setReqTime(DateUtils.getShortTime());
		requestData.setPackageType(Constants.PackageType.ISO);
		requestData.setPackageData(isoRequest.pack());
		requestData.setAppFlowNo(PayUtils.getUUID());
		if (requestListener != null) {
			requestListener.request(isoRequest, requestData);
		}
		lastIsoRequest = isoRequest;
		lastResponseData = SimSocketISOTransfer.send(requestData);
		return lastResponseData;
	}

	/**
	 * Sends a 0800 message with the caller's bytes as the terminal key, tagged as an IC parameter
	 * download with suffix 370.
	 */
	public static ResponseData sendRIDMsg(byte[] bytes, ITransHandler.RequestListener requestListener)
			throws Exception {
		DeviceParams deviceParams = App.getInstance().getDeviceParams();
		TransactionMessage.TransactionRequest isoRequest = new TransactionMessage.TransactionRequest("0800",
				new int[] { 41, 42, 60, 62 });
		isoRequest.setMerchantNo(deviceParams.getChMerchantNo());
		isoRequest.setTerminalNo(deviceParams.getChTerminalNo());
		isoRequest.setCustomField(
				"00" + deviceParams.getBatchNo() + "370");
		String posId = deviceParams.getSN();
		isoRequest.setTerminalKey(bytes);
		RequestData requestData = new RequestData();
		requestData.setAppTag(Constants.APP_TAG);
		requestData.setTransType(Constants.TransType.IC_PARAMS_DOWN);
		requestData.setPlatform(Constants.PLATFORM);
		requestData.setSerialNo(posId);
		requestData.setReqDate(DateUtils.getShortDate());
		requestData.setReqTime(DateUtils.getShortTime());
		requestData.setPackageType(Constants.PackageType.ISO);
		requestData.setPackageData(isoRequest.pack());
		requestData.setAppFlowNo(PayUtils.getUUID());
		if (requestListener != null) {
			requestListener.request(isoRequest, requestData);
		}
		lastIsoRequest = isoRequest;
		lastResponseData = SimSocketISOTransfer.send(requestData);
		return lastResponseData;
	}

	/**
	 * Builds a 0400 reversal by copying the PAN, trace number, amount, entry mode, chip data and
	 * custom field from lastCanReversalRequest. That field must have been set by an earlier
	 * sendConsumeRequest or sendRevokeRequest.
	 */
	public static ResponseData sendReversalRequest(ITransHandler.RequestListener requestListener) throws Exception {
		DeviceController controller = App.getInstance().getController();
		DeviceParams deviceParams = App.getInstance().getDeviceParams();
		TransactionMessage.TransactionRequest isoRequest = new TransactionMessage.TransactionRequest("0400",
				new int[] { 2, 3, 4, 11, 12, 13, 14, 15, 22, 23, 25, 32, 37, 38, 39, 41, 42, 44, 49, 55, 60, 62, 64 });
		// Merchant and terminal numbers come from current DeviceParams, while the card and
		// transaction fields come from the stored request.
		isoRequest.setPan(lastCanReversalRequest.getPan());
		isoRequest.setMerchantNo(deviceParams.getChMerchantNo());
		isoRequest.setTerminalNo(deviceParams.getChTerminalNo());
		isoRequest.setTraceNumber(lastCanReversalRequest.getTraceNumber());
		// The reversal always sends the fixed response code 06.
		isoRequest.setResponseCode("06");
		isoRequest.setCardSerialNum(lastCanReversalRequest.getCardSerialNum());
		isoRequest.setEffectiveDate(lastCanReversalRequest.getEffectiveDate());
		isoRequest.setProcessCode(lastCanReversalRequest.getProcessCode());
		isoRequest.setCurrencyCode(lastCanReversalRequest.getCurrencyCode());
		isoRequest.setEntryMode(lastCanReversalRequest.getEntryMode());
		isoRequest.setServiceCondCode(lastCanReversalRequest.getServiceCondCode());
		isoRequest.setAmount(lastCanReversalRequest.getAmount());

		// 从上一次交易中获取55域数据
		isoRequest.setIcCardTranData(lastCanReversalRequest.getIcCardTranData());
		isoRequest.setCustomField(lastCanReversalRequest.getCustomField());
		// A fresh MAC is computed over the reversal's own fields, not reused from the original
		// message.
		byte[] mac = Field_64.getMsgAuthCode(controller, isoRequest);
		if (mac == null) {
			throw new TransResponseException("设备通讯失败，请检测设备是否有电");
		}
		isoRequest.setMsgAuthCode(mac);
		String posId = deviceParams.getSN();
		RequestData requestData = new RequestData();
		requestData.setAppTag(Constants.APP_TAG);
		requestData.setTransType(Constants.TransType.REVERSAL);
		requestData.setPlatform(Constants.PLATFORM);
		requestData.setSerialNo(posId);
		requestData.setReqDate(DateUtils.getShortDate());
		requestData.setReqTime(DateUtils.getShortTime());
		requestData.setPackageType(Constants.PackageType.ISO);
		requestData.setPackageData(isoRequest.pack());
		// The reversal reuses the original request's flow number instead of creating a new UUID.
		requestData.setAppFlowNo(lastCanReversalRequest.getAppFlowNo());
		if (requestListener != null) {
			// The listener receives the original purchase or void request, not the 0400 message
			// that is actually sent.
			requestListener.request(lastCanReversalRequest, requestData);
		}
		lastIsoRequest = isoRequest;
		lastResponseData = SimSocketISOTransfer.send(requestData);
		return lastResponseData;
	}

	/**
	 * Builds a 0200 void with process code 200000 for the transaction described by
	 * lastSuccessTransDetail. It copies that transaction's reference number and flow number, and
	 * registers the void as the reversal candidate.
	 */
	public static ResponseData sendRevokeRequest(ReadCardResult readCardResult, TransDetail lastSuccessTransDetail,
			ITransHandler.RequestListener requestListener) throws Exception {
		DeviceController controller = App.getInstance().getController();
		DeviceParams deviceParams = App.getInstance().getDeviceParams();
		TransactionMessage.TransactionRequest isoRequest = new TransactionMessage.TransactionRequest("0200",
				new int[] { 2, 3, 4, 11, 12, 13, 14, 15, 22, 23, 25, 26, 32, 35, 36, 37, 38, 39, 41, 42, 44, 49, 52,
						53, 55, 60, 61, 63, 64 });
		// Registered before the fields are filled. Being the same object, it ends up identical to
		// what is sent.
		lastCanReversalRequest = isoRequest;
		isoRequest.setPan(readCardResult.getCardNo());
		isoRequest.setProcessCode("200000");
		isoRequest.setAmount(readCardResult.getAmount());
		isoRequest.setTraceNumber(deviceParams.getTraceNo());
		try {
			String cardEffectiveDate = getCardEffectiveDate(readCardResult.getEffectiveDate(),
					readCardResult.getSecondTrackData());
			isoRequest.setEffectiveDate(cardEffectiveDate);
		} catch (Exception e) {
			System.out.println("取不到有效期数据");
		}

		if (readCardResult.getCardType() == CardType.SWIPER) {
			isoRequest.setEntryMode("021");
		} else {
			isoRequest.setEntryMode("051");
			isoRequest.setCardSerialNum(readCardResult.getCardSequenceNumber());
		}

		isoRequest.setTerminalNo(deviceParams.getChTerminalNo());
		isoRequest.setMerchantNo(deviceParams.getChMerchantNo());
		isoRequest.setCurrencyCode("156");
		// The authorization code is always sent as six zeros.
		isoRequest.setAuthorizationCode("000000");
		isoRequest.setRefNo(lastSuccessTransDetail.getRefNo());
		isoRequest.setServiceCondCode(0);
		isoRequest.setSecondTrackData(readCardResult.getSecondTrackData());
		isoRequest.setPin(readCardResult.getPin());

		String posId = deviceParams.getSN();
		if (readCardResult.getCardType() == CardType.ICCARD) {
			isoRequest.setIcCardTranData(readCardResult.getField55Data());
			String customField = "23" + deviceParams.getBatchNo() + "000500000";
			isoRequest.setCustomField(customField);
		} else {
			String customField = "23" + deviceParams.getBatchNo() + "000000000";
			isoRequest.setCustomField(customField);
		}
		// The original batch and trace numbers are concatenated with no separator. For example,
		// "000001" and "000123" give "000001000123".
		String orgTransInfo = lastSuccessTransDetail.getBatchNo()
				+ lastSuccessTransDetail.getTraceNo();
		isoRequest.setOriginalInfoDomain(orgTransInfo);
		byte[] mac = Field_64.getMsgAuthCode(controller, isoRequest);
		if (mac == null) {
			throw new TransResponseException("设备通讯失败，请检测设备是否有电");
		}
		isoRequest.setMsgAuthCode(mac);
		RequestData requestData = new RequestData();
		requestData.setAppTag(Constants.APP_TAG);
		requestData.setTransType(Constants.TransType.REVOKE);
		requestData.setPlatform(Constants.PLATFORM);
		requestData.setSerialNo(posId);
		requestData.setReqDate(DateUtils.getShortDate());
		requestData.setReqTime(DateUtils.getShortTime());
		requestData.setPackageType(Constants.PackageType.ISO);
		// The flow number is set before pack(), unlike the purchase, and is taken from the voided
		// transaction rather than a new UUID.
		isoRequest.setAppFlowNo(lastSuccessTransDetail.getAppFlowNo());
		requestData.setAppFlowNo(lastSuccessTransDetail.getAppFlowNo());
		requestData.setPackageData(isoRequest.pack());
		if (requestListener != null) {
			// Here lastCanReversalRequest is the same object as isoRequest, so the listener sees
			// the void itself.
			requestListener.request(lastCanReversalRequest, requestData);
		}

		lastIsoRequest = isoRequest;
		lastResponseData = SimSocketISOTransfer.send(requestData);
		return lastResponseData;
	}

	/**
	 * Sends a 0800 sign-in with the current trace and operator numbers and custom field suffix
	 * 003. The terminal key is the length-prefixed serial number, without any master key bytes.
	 */
	public static ResponseData sendSigninRequest(ITransHandler.RequestListener requestListener) throws Exception {
		DeviceParams deviceParams = App.getInstance().getDeviceParams();
		TransactionMessage.TransactionRequest isoRequest = new TransactionMessage.TransactionRequest("0800",
				new int[] { 11, 41, 42, 60, 62, 63 });
		isoRequest.setMerchantNo(deviceParams.getChMerchantNo());
		isoRequest.setTerminalNo(deviceParams.getChTerminalNo());
		isoRequest.setTraceNumber(deviceParams.getTraceNo());
		isoRequest.setCustomField("00" + deviceParams.getBatchNo()
		        + "003");
		isoRequest.setOperatorNo(deviceParams.getOperatorNo());
		String posId = deviceParams.getSN();
		// Same derivation as the master key download: "08AB123456" for an 8-character serial.
		String key = posId.length() + posId;
		if (posId.length() < 10) {
			key = "0" + key;
		}
		isoRequest.setTerminalKey(key.getBytes());
		RequestData requestData = new RequestData();
		requestData.setAppTag(Constants.APP_TAG);
		requestData.setTransType(Constants.TransType.SIGN_IN);
		requestData.setPlatform(Constants.PLATFORM);
		requestData.setSerialNo(deviceParams.getSN());
		requestData.setReqDate(DateUtils.getShortDate());
		requestData.setReqTime(DateUtils.getShortTime());
		requestData.setPackageType(Constants.PackageType.ISO);
		requestData.setPackageData(isoRequest.pack());
		requestData.setAppFlowNo(PayUtils.getUUID());
		if (requestListener != null) {
			requestListener.request(isoRequest, requestData);
		}
		lastIsoRequest = isoRequest;
		// Like every sender, the raw ResponseData is returned; parseResponseData is left to the
		// caller.
		lastResponseData = SimSocketISOTransfer.send(requestData);
		return lastResponseData;

	}
}
