/*
 * Wraps the list of bank branches under a root field that has only a getter.
 */
package com.zalraria.model;

import java.io.Serializable;
import java.util.List;

/** 开户支行列表（getBankList返回的data，root为支行数组） */
public class BranchBean {
	private List<Branch> root;

	public List<Branch> getRoot() {
		return root;
	}

	/**
	 * Serializable, so a Branch can be put into an Intent or Bundle extra.
	 */
	public static class Branch implements Serializable {
		private static final long serialVersionUID = 1L;
		public String name;
		public String code;
	}
}
