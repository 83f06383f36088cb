/*
 * Static helpers for payment screens: amount scaling and formatting, masking and spacing of card,
 * ID, name and phone numbers, date conversion, random strings, format checks, asset loading and
 * placeholder substitution from AppConfig. The masking helpers build on maskCard and fillChar, and
 * formatAmountFTY goes through formatAmount, so a change to those base methods affects every
 * caller.
 */
package com.zalraria.utils;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.Base64;

import com.zalraria.common.AppConfig;
import com.zalraria.core.util.MD5Encrypt;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Random;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.util.EncodingUtils;

public class PayUtils {

	/**
	 * Adds one and pads the result to at least six digits, so "000123" becomes "000124". Empty
	 * input returns "" without being parsed.
	 */
	public static String adderIncrease(String number) {

		if (number.length() == 0) {

			return "";
		} else {

			BigDecimal bg = new BigDecimal(number);

			BigDecimal b2 = new BigDecimal(1);

			BigDecimal result = bg.add(b2);

			DecimalFormat df = new DecimalFormat();

			String style = "000000";

			df.applyLocalizedPattern(style);

			String re = df.format(result);
			return re;
		}
	}

	// Despite its name, this decodes the Base64 input.
	public static byte[] base64Encode(String content) {
		return Base64.decode(content, 0);
	}

	/**
	 * Hashes pwd+key with MD5 three times, each pass hashing the previous result. If a pass
	 * throws, the last value reached is returned, which may be the unhashed concatenation.
	 */
	public static String encryptPwd(String pwd, String key) {
		String data = pwd + key;
		try {
			data = MD5Encrypt.getInstance().encrypt(data);
			data = MD5Encrypt.getInstance().encrypt(data);
			data = MD5Encrypt.getInstance().encrypt(data);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return data;
	}

	public static String fillChar(char ch, int size) {
		String star = "";
		for (int i = 0; i < size; i++) {
			String ct = ch + "";
			star = star + ct;
		}
		return star;
	}

	public static String formatAmount(double number, String format) {
		if (format == null || format.equals("")) {
			// The default keeps two decimals and at least one integer digit: 12.5 gives "12.50"
			// and 0.5 gives "0.50".
			format = "#######0.00";
		}
		DecimalFormat fmt = new DecimalFormat(format);
		String str = fmt.format(number);
		return str;
	}

	public static String formatAmount(String string, String format) {
		return formatAmount(Double.parseDouble(string), format);
	}

	public static String formatAmountFTY(String number) {
		BigDecimal data = new BigDecimal(number);
		// Dividing by 100 always ends in a finite decimal, so BigDecimal.divide does not throw
		// here. "1234" becomes 12.34 and is formatted as "12.34".
		data = data.divide(new BigDecimal("100"));
		return formatAmount(data.toString(), null);

	}

	public static String formatAmountYTF(String number) {
		BigDecimal data = new BigDecimal(number);
		data = data.multiply(new BigDecimal("100"));
		// Multiplies by 100 and rounds half up to a whole number, so "12.345" becomes 1234.500 and
		// then "1235".
		return data.setScale(0, BigDecimal.ROUND_HALF_UP).toString();

	}

	public static String formatAmountYTF(double number) {
		// The double goes through its string form, so 12.5 becomes "12.5" and then "1250".
		return formatAmountYTF(number + "");

	}

	public static String formatCardNo(String cardNo) {
		StringBuffer temp = new StringBuffer();
		temp.append(cardNo);
		// The loop reads the length again on each pass, and each inserted space shifts the later
		// digits, so "1234567890123456" becomes "1234 5678 9012 3456".
		for (int i = 0; i < temp.length(); i++) {
			if ((i + 1) % 5 == 0) {
				temp.insert(i, ' ');
			}
		}
		return temp.toString();
	}

	public static String formatDate(Date date, String pattern) {
		SimpleDateFormat sdf = new SimpleDateFormat(pattern);
		return sdf.format(date);
	}

	public static String formatDate(String date) {
		String inputPatternString = "yyyyMMddHHmmss";
		String outputPatternString = "yyyy-MM-dd HH:mm:ss";
		// Converts a 14-digit compact timestamp into the form with dashes and colons.
		return formatDate(date, inputPatternString, outputPatternString);
	}

	public static String formatDate(String date, String inputPatternString,
			String outputPatternString) {
		try {
			SimpleDateFormat inputFormat = new SimpleDateFormat(
					inputPatternString);
			Date inputDate = inputFormat.parse(date);
			SimpleDateFormat outputFormat = new SimpleDateFormat(
					outputPatternString);
			date = outputFormat.format(inputDate);
			return date;
		} catch (Exception e) {
			// On any parse or pattern failure the input is returned unchanged.
			return date;
		}
	}

	public static String formatMaskCardNo(String cardNo) {

		// Masking runs first, so a 16-digit number becomes "123456******3456" and then "1234 56**
		// **** 3456".
		String temp = maskCard(cardNo);
		StringBuffer buffer = new StringBuffer();
		buffer.append(temp);
		for (int i = 0; i < buffer.length(); i++) {
			if ((i + 1) % 5 == 0) {
				buffer.insert(i, ' ');
			}
		}
		return buffer.toString();
	}

	public static CharSequence formatMaskIdentityNo(String identityNo) {
		return maskCard(identityNo);
	}

	public static CharSequence formatMaskName(String name) {
		// With two characters the first is hidden, with three the middle one is hidden, and longer
		// names keep only the first and last characters. Names of zero or one character come back
		// unchanged.
		String realName = name;
		if (name.length() == 2) {
			realName = "*" + name.substring(1);
		} else if (name.length() == 3) {
			realName = name.substring(0, 1) + "*" + name.substring(2);
		} else if (name.length() > 3) {
			realName = name.substring(0, 1) + fillChar('*', name.length() - 2)
					+ name.substring(name.length() - 1);
		}
		return realName;
	}

	public static String formatMaskPhoneNumber(String number) {
		if (number.length() >= 7) {
			// Keeps the first three characters and everything from index 7 on, so "13812345678"
			// becomes "138 **** 5678". Lengths 3 to 6 only get a space after the third character.
			number = number.substring(0, 3) + " **** "
					+ number.substring(7, number.length());
		} else if (number.length() >= 3) {
			number = number.substring(0, 3) + " "
					+ number.substring(3, number.length());
		}
		return number;
	}

	public static String formatPhoneNumber(String number) {
		if (number.length() > 7) {
			// "13812345678" becomes "138 1234 5678". Lengths 4 to 7 are split once after the third
			// character, and shorter input is returned as is.
			number = number.substring(0, 3) + " "
					+ number.substring(3, 7) + " "
					+ number.substring(7, number.length());
		} else if (number.length() > 3) {
			number = number.substring(0, 3) + " "
					+ number.substring(3, number.length());
		}
		return number;
	}

	public static String getFromAssets(Activity act, String fileName) {
		String result = "";
		try {
			InputStream in = act.getResources().getAssets().open(fileName);
			// Reads the whole asset in one call, with the buffer sized by available(). On any
			// failure the result stays "".
			int length = in.available();
			byte[] buffer = new byte[length];
			in.read(buffer);
			result = EncodingUtils.getString(buffer, "utf-8");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	public static Bitmap getImageFromAssetsFile(Context context, String fileName) {
		Bitmap image = null;
		AssetManager am = context.getResources().getAssets();
		try {
			InputStream is = am.open(fileName);
			image = BitmapFactory.decodeStream(is);
			is.close();
		} catch (IOException e) {
			// Returns null when the asset cannot be opened or read.
			e.printStackTrace();
		}

		return image;

	}

	public static String getRandomNumber(int size) {
		String re = "";
		Random r = new Random();
		for (int i = 0; i < size; i++) {
			re = re + String.valueOf(r.nextInt(10));
		}
		return re;
	}

	public static String getStringRandom(int length) {

		Random random = new Random();
		String val = "";
		for (int i = 0; i < length; i++) {
			// Each character is a letter or a digit with equal odds. Letters start at 65 or 97,
			// which gives uppercase or lowercase A to Z.
			String charOrNum = random.nextInt(2) % 2 == 0 ? "char" : "num";
			if ("char".equalsIgnoreCase(charOrNum)) {
				int choice = random.nextInt(2) % 2 == 0 ? 65 : 97;
				val += (char) (choice + random.nextInt(26));
			} else if ("num".equalsIgnoreCase(charOrNum)) {
				val += String.valueOf(random.nextInt(10));
			}
		}
		return val;

	}

	public static String getUUID() {
		String uuid = UUID.randomUUID().toString();
		// Drops the four hyphens of the standard 36-character form, leaving 32 hex characters.
		return uuid.substring(0, 8) + uuid.substring(9, 13)
				+ uuid.substring(14, 18) + uuid.substring(19, 23)
				+ uuid.substring(24);
	}

	public static boolean idCardNumber(String number) {
		// Because matches() must cover the whole input, this accepts 15 digits, or 17 digits
		// followed by a digit, X or x.
		String regx = "^\\d{15}|^\\d{17}([0-9]|X|x)$";
		return isCorrect(regx, number);
	}

	public static boolean isCorrect(String regx, String input) {
		Pattern pat = Pattern.compile(regx);
		Matcher mat = pat.matcher(input);
		return mat.matches();
	}

	public static boolean isMobileNO(String mobile) {
		if (TextUtils.isEmpty(mobile)) {
			return false;
		}
		// Requires eleven digits starting with 1. Null or empty input fails before any matching.
		String str = "[1]\\d{10}";
		return mobile.matches(str);

	}

	public static String maskCard(String cardNo) {
		int length = cardNo.length();
		// Keeps the first six and the last four characters and stars the rest. Input of ten
		// characters or fewer passes through unmasked.
		if (length > 10) {
			return cardNo.substring(0, 6) + fillChar('*', length - 10)
					+ cardNo.substring(length - 4, length);
		} else {
			return cardNo;
		}
	}

	public static String parseString(Activity act, String parseString)
	{
		String result = parseString;
		if (result != null) {
			try {
				if (parseString.indexOf("[app_name]") >= 0) {
					result = parseString.replace("[app_name]", AppConfig.getInstance().getAppName());
				}

			} catch (Exception e) {
				// The remaining placeholders are left untouched when the app name cannot be resolved
				return result;
			}
			try {
				// Each placeholder is looked for in the original text, while the replacements
				// build up in result. An exception here stops the later placeholders but keeps
				// those already replaced.
				if (parseString.indexOf("[company_short_name]") >= 0) {
					result = result.replace("[company_short_name]", AppConfig.getInstance().getCompanyShortName());
				}
				if (parseString.indexOf("[tel]") >= 0) {
					result = result.replace("[tel]", AppConfig.getInstance().getTel());
				}
				if (parseString.indexOf("[adjust_tel]") >= 0) {
					result = result.replace("[adjust_tel]", AppConfig.getInstance().getAdjustTel());
				}
				if (parseString.indexOf("[company_name]") >= 0) {
					result = result.replace("[company_name]", AppConfig.getInstance().getCompanyName());
				}
			} catch (Exception e) {

			}
		}
		return result;
	}

	public static String showTime(Date date, String pattern) {
		String createTime = "";
		// A null date yields "".
		if (date != null) {
			// The difference is taken as an absolute value, so future dates get the same labels.
			// For example, 5,400,000 ms (90 minutes) falls in the hour band and yields 1 hour.
			long elapsed = Math.abs(System.currentTimeMillis() - date.getTime());
			if (elapsed < 1000 * 60) {
				createTime = "刚刚";
			} else if (elapsed >= 1000 * 60 && elapsed < 1000 * 60 * 60) {
				createTime = elapsed / (1000 * 60) + "分钟前";
			} else if (elapsed >= 1000 * 60 * 60 && elapsed < 1000 * 60 * 60 * 24) {
				createTime = elapsed / (1000 * 60 * 60) + "小时前";
			} else {
				// Anything a day or older shows the absolute time in this fixed pattern.
				SimpleDateFormat sdf = new SimpleDateFormat(
						"yyyy-MM-dd HH:mm");
				createTime = sdf.format(date).toString();
			}
		}
		return createTime;
	}

}
