/*
 * Stand-in for the LINE SDK's response codes (LINE sign-in is not rebuilt here).
 */
package com.linecorp.linesdk;

/**
 * Only three codes here; the LINE SDK's enum also has server, network and authentication agent
 * errors.
 */
public enum LineApiResponseCode {
	SUCCESS,
	CANCEL,
	INTERNAL_ERROR
}
