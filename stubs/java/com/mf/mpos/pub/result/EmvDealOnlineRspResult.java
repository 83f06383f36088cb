/* Stand-in for the Morefun mPOS SDK (com.mf.mpos.pub.*): a command result. */
package com.mf.mpos.pub.result;

import com.mf.mpos.pub.CommEnum;

public class EmvDealOnlineRspResult {
	public CommEnum.COMMRET commResult;
	public CommEnum.EMVDEALONLINERSP authResult;
}
