package com.melvazo.lovehome.util;

public class StringUtils {

	/**
	 * null, empty or only white space
	 */
	public static boolean isBlank(String str) {
		return str == null || str.trim().length() == 0;
	}
}
