/* Stand-in for the Morefun mPOS SDK (com.mf.mpos.pub.*): its enumerations. */
package com.mf.mpos.pub;

/**
 * These enums hold only a few constants each; the SDK's enums hold more values.
 */
public class CommEnum {
	public enum MACALG { UCB }
	public enum COMMRET { NOERROR, TIMEOUT }
	public enum MAINKEYENCRYPT { PLAINTEXT }
	public enum KEYINDEX { INDEX0 }
	public enum MAINKEYTYPE { DOUBLE }
	public enum WORKKEYTYPE { DOUBLE }
	public enum OPENCARDTYPE { COMBINED }
	public enum SWIPECARDTYPE { TIMEOVER, USERCACEL, MAGCARD, FORCEIC, ICCARD }
	public enum READCARDTRACK { COMBINED_N }
	public enum PANMASK { NOMASK }
	public enum TRANSTYPE { FUNC_SALE, FUNC_VOID_SALE, FUNC_BALANCE }
	public enum ECASHPERMIT { FORBIT }
	public enum EMVEXECTYPE { FULL }
	public enum FORCEONLINE { YES }
	public enum STARTEMVRESULT { ONLINE, REJECT, FAIL }
	public enum EMVDEALONLINERSP { SUCC, FAIL }
	public enum CONNECTMODE { AUDIO, BLUETOOTH }
	public enum POSKEYTYPE { OK }
}
