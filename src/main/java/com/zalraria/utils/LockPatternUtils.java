/*
 * Converts lock pattern cells to and from a compact text form and compares a drawn pattern with
 * stored text. checkPattern only works if the stored text was made by patternToString in exactly
 * this format.
 */
package com.zalraria.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.zalraria.ui.view.LockPatternView;
import com.zalraria.ui.view.LockPatternView.Cell;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class LockPatternUtils {

	private static SharedPreferences preference;
	private static Context mContext;

	/**
	 * Both fields are static, so the context passed to the latest instance is shared by all
	 * instances.
	 */
	public LockPatternUtils(Context context) {
		mContext = context;
		preference = PreferenceManager.getDefaultSharedPreferences(mContext);
	}

	public static String patternToString(List<Cell> pattern) {
		if (pattern == null) {
			return "";
		}
		final int patternSize = pattern.size();

		byte[] res = new byte[patternSize];
		for (int i = 0; i < patternSize; i++) {
			Cell cell = pattern.get(i);
			// Cells map to indexes 0 to 8 on a 3x3 grid, so row 1, column 2 gives 5.
			// Arrays.toString then yields text such as "[0, 4, 8]", or "[]" for an empty list.
			res[i] = (byte) (cell.getRow() * 3 + cell.getColumn());
		}
		return Arrays.toString(res);
	}

	public static List<Cell> stringToPattern(String string) {
		List<Cell> res = new ArrayList<LockPatternView.Cell>();

		// Reads the "[0, 4, 8]" text that patternToString makes.
		String[] items = string.replaceAll("[\\[\\] ]", "").split(",");
		// "[]" splits into a single empty item, so the length check ends the loop at once and an
		// empty list is returned.
		for (int i = 0; i < items.length && items[i].length() > 0; i++) {
			byte b = Byte.parseByte(items[i]);
			// Reverses the index, so 5 becomes row 1, column 2.
			res.add(LockPatternView.Cell
					.of(b / 3, b % 3));
		}
		return res;
	}



	/**
	 * Returns -1 when no pattern is stored, 1 when the drawn pattern's text equals pwd, and 0
	 * otherwise.
	 */
	public int checkPattern(List<Cell> pattern, String pwd) {
		if (pwd == null || pwd.equals("")) {
			return -1;
		} else {
			if (pwd.equals(patternToString(pattern))) {
				return 1;
			} else {
				return 0;
			}
		}
	}
}
