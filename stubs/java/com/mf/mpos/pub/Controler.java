/*
 * Stand-in for the Morefun mPOS SDK (com.mf.mpos.pub.Controler): the static command set of the M60 readers,
 * answered by the simulated reader (simreader.SimReader: settings file, key and PIN/MAC formats).
 * Keys: the master key in clear (two halves and a 4-byte check value), the working keys as the sign-in f62
 * (40 or 60 bytes). A command while no reader is connected gets no answer (TIMEOUT).
 */
package com.mf.mpos.pub;

import android.content.Context;

import com.mf.mpos.pub.result.CalMacResult;
import com.mf.mpos.pub.result.CalPinResult;
import com.mf.mpos.pub.result.ConnectPosResult;
import com.mf.mpos.pub.result.EmvDealOnlineRspResult;
import com.mf.mpos.pub.result.GetEmvDataResult;
import com.mf.mpos.pub.result.InputPinResult;
import com.mf.mpos.pub.result.LoadMainKeyResult;
import com.mf.mpos.pub.result.LoadWorkKeyResult;
import com.mf.mpos.pub.result.OpenCardReaderResult;
import com.mf.mpos.pub.result.ReadMagcardResult;
import com.mf.mpos.pub.result.ReadPosInfoResult;
import com.mf.mpos.pub.result.StartEmvResult;

import java.util.Arrays;

import simreader.SimReader;

public class Controler {

	private static volatile SimReader reader;
	private static long emvAmount;

	public static void Init(Context context, CommEnum.CONNECTMODE mode) {
	}

	/** Connects to the reader at this address ("" for the audio reader). */
	public static ConnectPosResult connectPos(String address) {
		reader = SimReader.of(address);
		ConnectPosResult r = new ConnectPosResult();
		r.bConnected = true;
		return r;
	}

	public static boolean posConnected() {
		return reader != null;
	}

	public static void disconnectPos() {
		reader = null;
	}

	/** Nothing waits on the reader, so there is nothing to stop. */
	public static void CancelComm() {
	}

	private static CommEnum.COMMRET ret() {
		return reader == null ? CommEnum.COMMRET.TIMEOUT : CommEnum.COMMRET.NOERROR;
	}

	public static ReadPosInfoResult ReadPosInfo() {
		ReadPosInfoResult r = new ReadPosInfoResult();
		if ((r.commResult = ret()) == CommEnum.COMMRET.NOERROR)
			r.sn = reader.sn();
		return r;
	}

	public static LoadMainKeyResult LoadMainKey(CommEnum.MAINKEYENCRYPT encrypt, CommEnum.KEYINDEX index,
			CommEnum.MAINKEYTYPE type, byte[] key1, byte[] key2, byte[] checkValue) {
		LoadMainKeyResult r = new LoadMainKeyResult();
		byte[] key = Arrays.copyOf(key1, 16);
		System.arraycopy(key2, 0, key, 8, 8);
		if ((r.commResult = ret()) == CommEnum.COMMRET.NOERROR)
			r.loadResult = reader.loadKey("TMK", key, checkValue);
		return r;
	}

	public static LoadWorkKeyResult LoadWorkKey(CommEnum.KEYINDEX index, CommEnum.WORKKEYTYPE type, byte[] data, int len) {
		LoadWorkKeyResult r = new LoadWorkKeyResult();
		if ((r.commResult = ret()) == CommEnum.COMMRET.NOERROR)
			r.loadResult = reader.loadWorkKeys("TMK", Arrays.copyOf(data, len));
		return r;
	}

	public static CalMacResult CalMac(CommEnum.MACALG alg, byte[] data, int len) {
		CalMacResult r = new CalMacResult();
		if ((r.commResult = ret()) == CommEnum.COMMRET.NOERROR)
			r.macvalue = reader.mac("MAK", Arrays.copyOf(data, len));
		return r;
	}

	/** PIN block of a PIN typed on the app's keypad. */
	public static CalPinResult CalPin(byte[] pin, String pan) {
		CalPinResult r = new CalPinResult();
		if ((r.commResult = ret()) == CommEnum.COMMRET.NOERROR)
			r.pinBlock = reader.pinBlock("PIK", new String(pin), pan);
		return r;
	}

	/** PIN entry on the reader's own keypad: the card holder types the test card's PIN and OK. */
	public static InputPinResult InputPin(byte maxLen, byte timeout, String pan) {
		InputPinResult r = new InputPinResult();
		if ((r.commResult = ret()) == CommEnum.COMMRET.NOERROR) {
			r.pinBlock = reader.pinBlock("PIK", SimReader.card("pin"), pan);
			r.keyType = CommEnum.POSKEYTYPE.OK;
		}
		return r;
	}

	/** The test card is presented at once, swiped or inserted as set in the settings file. */
	public static OpenCardReaderResult OpenCardReader(String title, long amount, int timeout,
			CommEnum.OPENCARDTYPE type, String prompt) {
		OpenCardReaderResult r = new OpenCardReaderResult();
		if ((r.commResult = ret()) == CommEnum.COMMRET.NOERROR)
			r.cardType = SimReader.isIcEntry() ? CommEnum.SWIPECARDTYPE.ICCARD : CommEnum.SWIPECARDTYPE.MAGCARD;
		return r;
	}

	public static ReadMagcardResult ReadMagcard(CommEnum.READCARDTRACK track, CommEnum.PANMASK mask) {
		ReadMagcardResult r = new ReadMagcardResult();
		if ((r.commResult = ret()) == CommEnum.COMMRET.NOERROR) {
			r.sPan = SimReader.card("pan");
			r.sTrack2 = SimReader.card("track2").replace('=', 'D');
			r.sExpData = SimReader.card("expiry");
		}
		return r;
	}

	public static StartEmvResult StartEmv(long amount, long otherAmount, CommEnum.TRANSTYPE type,
			CommEnum.ECASHPERMIT ecash, CommEnum.EMVEXECTYPE exec, CommEnum.FORCEONLINE online) {
		StartEmvResult r = new StartEmvResult();
		if ((r.commResult = ret()) == CommEnum.COMMRET.NOERROR) {
			emvAmount = amount;
			r.execResult = CommEnum.STARTEMVRESULT.ONLINE;
		}
		return r;
	}

	public static GetEmvDataResult GetEmvData(CommEnum.TRANSTYPE type, boolean all) {
		GetEmvDataResult r = new GetEmvDataResult();
		if ((r.commResult = ret()) == CommEnum.COMMRET.NOERROR) {
			r.pan = SimReader.card("pan");
			r.track2 = SimReader.card("track2").replace('=', 'D');
			r.pansn = SimReader.card("cardSeq");
			r.expiredate = SimReader.card("expiry");
			r.tlvData = reader.icc(emvAmount);
		}
		return r;
	}

	/** Gives the card the host's answer; the card accepts an approval. */
	public static EmvDealOnlineRspResult EmvDealOnlineRsp(boolean approved, byte[] issuerData, int len) {
		EmvDealOnlineRspResult r = new EmvDealOnlineRspResult();
		if ((r.commResult = ret()) == CommEnum.COMMRET.NOERROR)
			r.authResult = approved ? CommEnum.EMVDEALONLINERSP.SUCC : CommEnum.EMVDEALONLINERSP.FAIL;
		return r;
	}

	public static void EndEmv() {
	}
}
