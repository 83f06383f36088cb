/*
 * Account totals held as strings: two balances, points and bonus.
 */
package com.zalraria.model;

/** 钱包：integral积分（分），bonus e币（JSON字段与属性同名） */
public class Wallet {
	private String balance;
	/**
	 * balance and onlineBalance are separate amounts; nothing here adds them together or parses
	 * them.
	 */
	private String onlineBalance;
	private String integral;
	private String bonus;

	public String getBalance() {
		return balance;
	}
	public String getOnlineBalance() {
		return onlineBalance;
	}
	public String getIntegral() {
		return integral;
	}
	public String getBonus() {
		return bonus;
	}
	public void setBalance(String balance) {
		this.balance = balance;
	}
	public void setOnlineBalance(String onlineBalance) {
		this.onlineBalance = onlineBalance;
	}
	public void setIntegral(String integral) {
		this.integral = integral;
	}
	public void setBonus(String bonus) {
		this.bonus = bonus;
	}
}
