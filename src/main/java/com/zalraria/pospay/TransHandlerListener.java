/*
 * Callbacks through which RevokeTrans and SignInTrans report success or failure.
 */
package com.zalraria.pospay;

public interface TransHandlerListener {
	/**
	 * 成功
	 */
	void onTransSucceed();
	/*
	 * 失败
	 */
	void onTransFailed();
}
