/*
 * Serializable holder of public fields for one trade (status text, amount, card, merchant, time,
 * reference numbers) plus a sign flag.
 */
package com.zalraria.model;

import java.io.Serializable;

public class TradeInfo implements Serializable{
	
	private static final long serialVersionUID = 2661603082054582093L;
	public String statusText;
	public String amount;
	public String chType;
	public String merchantName;
	public String cardNo;
	public String dateTime;
	public String refNo;
	public String appFlowNo;
	public boolean isSign;
}
