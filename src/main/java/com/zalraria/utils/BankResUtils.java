/*
 * Finds a bank's icon by the first table entry whose key appears in the bank name. It then reads
 * the drawable's id by reflection on the app's R$drawable class and falls back to the launcher
 * icon.
 */
package com.zalraria.utils;

/**
 * 银行名称对应的银行图标。图标名为bank_加银行简称（如bank_icbc），没有该图标时用应用图标。
 */
public class BankResUtils {
	private static final String R_DRAWABLE = "com.zalraria.oem.yiqufu.R$drawable";
	private static final String[][] BANKS = {
			{"工商", "icbc"}, {"农业", "abc"}, {"中国银行", "boc"}, {"建设", "ccb"}, {"交通", "bcm"},
			{"招商", "cmb"}, {"邮政", "psbc"}, {"光大", "ceb"}, {"民生", "cmbc"}, {"兴业", "cib"},
			{"中信", "citic"}, {"浦发", "spdb"}, {"广发", "cgb"}, {"平安", "pab"}, {"华夏", "hxb"}};

	public static int getBankImgResId(String bankName) {
		if (bankName != null) {
			for (String[] bank : BANKS) {
				// Matching is by substring in table order, so the first entry found in the name
				// wins.
				if (bankName.contains(bank[0])) {
					int id = getDrawable("bank_" + bank[1]);
					if (id != 0) {
						return id;
					}
					// A matched bank without its own icon stops the search and gets the launcher
					// icon; later entries are not tried.
					break;
				}
			}
		}
		return getDrawable("ic_launcher");
	}

	private static int getDrawable(String name) {
		try {
			// The field is static, so getInt takes null. A missing class or field lands in the
			// catch and gives 0.
			return Class.forName(R_DRAWABLE).getField(name).getInt(null);
		} catch (Exception e) {
			return 0;
		}
	}
}
