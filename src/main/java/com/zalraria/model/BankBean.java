/*
 * List of banks, each a name with an int code.
 */
package com.zalraria.model;

import java.util.List;

/** 开户银行列表（字符串资源banks，JSON字段与属性同名） */
public class BankBean {
	public List<Bank> banklist;

	public static class Bank {
		public String name;
		public int code;
	}
}
