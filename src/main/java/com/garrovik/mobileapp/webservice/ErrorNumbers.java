/*
 * Holds one service error code, kept as a string constant.
 */
package com.garrovik.mobileapp.webservice;

public class ErrorNumbers {
	
	public static final String ALREADY_STOPPED_ERROR = "-88";
	
}
