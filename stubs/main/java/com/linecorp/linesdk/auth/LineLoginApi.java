/*
 * Stand-in for the LINE SDK's login API (LINE sign-in is not rebuilt here). The login intent is
 * addressed to the LINE app with the channel id; the result is read from the intent that comes
 * back. A missing intent or response code reads as INTERNAL_ERROR.
 */
package com.linecorp.linesdk.auth;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.linecorp.linesdk.LineAccessToken;
import com.linecorp.linesdk.LineApiResponseCode;
import com.linecorp.linesdk.LineCredential;
import com.linecorp.linesdk.LineProfile;

public class LineLoginApi {
	public static final String LINE_PACKAGE = "jp.naver.line.android";
	public static final String ACTION_LOGIN = "com.linecorp.linesdk.auth.LOGIN";
	public static final String EXTRA_CHANNEL_ID = "channel_id";
	public static final String EXTRA_RESPONSE_CODE = "response_code";
	public static final String EXTRA_DISPLAY_NAME = "display_name";
	public static final String EXTRA_USER_ID = "user_id";
	public static final String EXTRA_PICTURE_URL = "picture_url";
	public static final String EXTRA_ACCESS_TOKEN = "access_token";

	public static Intent getLoginIntent(Context context, String channelId) {
		Intent intent = new Intent(ACTION_LOGIN);
		intent.setPackage(LINE_PACKAGE);
		intent.putExtra(EXTRA_CHANNEL_ID, channelId);
		return intent;
	}

	public static LineLoginResult getLoginResultFromIntent(Intent intent) {
		String code = intent == null ? null : intent.getStringExtra(EXTRA_RESPONSE_CODE);
		if (code == null) {
			return new LineLoginResult(LineApiResponseCode.INTERNAL_ERROR, null, null);
		}
		LineApiResponseCode responseCode = LineApiResponseCode.valueOf(code);
		if (responseCode != LineApiResponseCode.SUCCESS) {
			return new LineLoginResult(responseCode, null, null);
		}
		String picture = intent.getStringExtra(EXTRA_PICTURE_URL);
		LineProfile profile = new LineProfile(intent.getStringExtra(EXTRA_USER_ID),
				intent.getStringExtra(EXTRA_DISPLAY_NAME), picture == null ? null : Uri.parse(picture));
		LineCredential credential = new LineCredential(new LineAccessToken(intent.getStringExtra(EXTRA_ACCESS_TOKEN)));
		return new LineLoginResult(responseCode, profile, credential);
	}
}
