/*
 * Regex checks over the whole string for a user name (a letter, then 5 to 15 letters, digits or
 * underscores) and a password (6 to 20 letters and digits, with at least one of each).
 */
package com.obdelia.customerservice.util;

public class InputDataValidation {

	/**
	 * 用户名只能以字母开头，6到16位字母、数字和下划线
	 */
	public static boolean isUserName(String userName) {
		return userName.matches("[a-zA-Z][a-zA-Z0-9_]{5,15}");
	}

	/**
	 * 密码为字母加数字的6到20位字符
	 */
	public static boolean isPassword(String password) {
		return password.matches("(?=.*[a-zA-Z])(?=.*[0-9])[a-zA-Z0-9]{6,20}");
	}
}
