package me.gamelink;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reads the speech recognizer's result JSON.
 */
public class JsonParser {

  /**
   * Joins the first candidate word ("cw"[0]."w") of each "ws" entry; text that does not parse
   * gives "".
   */
  public static String parseIatResult(String json) {
    StringBuilder text = new StringBuilder();
    try {
      // A missing "ws", an empty "cw" or a non-object entry throws.
      JSONArray words = new JSONObject(json).getJSONArray("ws");
      for (int i = 0; i < words.length(); i++) {
        JSONArray candidates = words.getJSONObject(i).getJSONArray("cw");
        text.append(candidates.getJSONObject(0).getString("w"));
      }
    } catch (Exception e) {
      // Any failure drops the words already joined, so the result is never partial text.
      return "";
    }
    return text.toString();
  }
}
