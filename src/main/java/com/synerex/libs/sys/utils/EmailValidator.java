/*
 * Checks e-mail syntax with one regex; null gives false, and the final domain label needs two or
 * more letters.
 */
package com.synerex.libs.sys.utils;

import java.util.regex.Pattern;

public class EmailValidator {

	private static final Pattern EMAIL = Pattern.compile(
			"^[_A-Za-z0-9-+]+(\\.[_A-Za-z0-9-+]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)*(\\.[A-Za-z]{2,})$");

	public boolean validate(String email) {
		return email != null && EMAIL.matcher(email).matches();
	}
}
