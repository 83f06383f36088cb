/* Stand-in for the Morefun mPOS SDK (com.mf.mpos.pub.*): a command result. */
package com.mf.mpos.pub.result;

import com.mf.mpos.pub.CommEnum;

public class ReadMagcardResult {
	public CommEnum.COMMRET commResult;
	public String sPan;
	public String sTrack2;
	public String sExpData;
}
