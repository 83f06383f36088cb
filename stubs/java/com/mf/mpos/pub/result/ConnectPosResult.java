/* Stand-in for the Morefun mPOS SDK (com.mf.mpos.pub.*): the connect result. */
package com.mf.mpos.pub.result;

public class ConnectPosResult {
	public boolean bConnected;
}
