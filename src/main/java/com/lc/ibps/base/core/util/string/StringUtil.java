/*
 * String helpers: build appends each part through StringBuilder, so a null part becomes the text
 * null, and the empty checks treat null like an empty string.
 */
package com.lc.ibps.base.core.util.string;

public class StringUtil {

	private StringUtil() {
	}

	/**
	 * 拼接各部分为一个字符串
	 */
	public static String build(Object... parts) {
		StringBuilder sb = new StringBuilder();
		for (Object part : parts) {
			sb.append(part);
		}
		return sb.toString();
	}

	public static boolean isEmpty(String s) {
		return s == null || s.isEmpty();
	}

	public static boolean isNotEmpty(String s) {
		return !isEmpty(s);
	}
}
