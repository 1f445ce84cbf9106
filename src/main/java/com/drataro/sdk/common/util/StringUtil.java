/*
 * isEmptyArr is true when any element is null or empty, and false for an empty array.
 */
package com.drataro.sdk.common.util;

public class StringUtil {
	public static boolean isEmpty(String s) {
		return s == null || "".equals(s);
	}

	public static boolean isEmptyArr(String[] arr) {
		for (String s : arr) {
			if (isEmpty(s)) return true;
		}
		return false;
	}
}
