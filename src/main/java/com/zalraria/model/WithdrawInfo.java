/*
 * Public fields describing a withdrawal; isSuccess starts false until set.
 */
package com.zalraria.model;

/** 提现结果 */
public class WithdrawInfo {
	public String accName;
	public String cardNo;
	public String branch;
	public String amount;
	public String batchNo;
	public String tip;
	public boolean isSuccess;
}
