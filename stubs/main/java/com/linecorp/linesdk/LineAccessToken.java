/*
 * Stand-in for the LINE SDK's access token (LINE sign-in is not rebuilt here).
 */
package com.linecorp.linesdk;

public class LineAccessToken {
	private final String accessToken;

	public LineAccessToken(String accessToken) {
		this.accessToken = accessToken;
	}

	public String getAccessToken() {
		return accessToken;
	}
}
