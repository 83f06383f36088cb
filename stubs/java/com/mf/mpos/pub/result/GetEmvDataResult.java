/* Stand-in for the Morefun mPOS SDK (com.mf.mpos.pub.*): a command result. */
package com.mf.mpos.pub.result;

import com.mf.mpos.pub.CommEnum;

public class GetEmvDataResult {
	public CommEnum.COMMRET commResult;
	public String pan;
	public String track2;
	public String pansn;
	public String expiredate;
	public byte[] tlvData;
}
