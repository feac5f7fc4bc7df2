/*
 * Holds the status code and body text of a finished request, with a helper that parses the body as
 * a JSON object.
 */
package me.gamelink;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class GLHttpResponse {

    private int mCode;
    private String mResponseString;

    public GLHttpResponse(int code, String response) {

        mCode = code;
        mResponseString = response;
    }

    public int getCode() {

        return mCode;
    }

    public String getResponseString() {

        return mResponseString;
    }

    /**
     * Returns null for a null or empty body, which download responses have, and for text that is
     * not a JSON object.
     */
    public JSONObject getResponseAsJSON() {
        if (TextUtils.isEmpty(mResponseString)) {
            return null;
        }

        try {
            return new JSONObject(mResponseString);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }
}
