/*
 * Uploads and downloads files to an HTTP object-storage endpoint, signing each request with
 * HMAC-SHA1 under the credentials given at construction. Each transfer builds the URL as
 * domain/objectId, gets Date, Content-Type and Authorization headers from createAuthHeaders and
 * submits through GLHttpRequest. Results go back through GameLink.dispatchEvent, with event 7 for
 * uploads, event 8 for downloads and code 0 on success.
 */
package me.gamelink;

import android.text.TextUtils;
import android.util.Base64;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class OssClient {

  private static final String MAC_NAME = "HmacSHA1";
  private static final String ENCODING = "UTF-8";
  private String mDomain;
  private String mBucket;
  private String mAccessKey;
  private String mAccessSecret;

  public OssClient(String domain, String bucket, String key, String secret) {
    mDomain = domain;
    mBucket = bucket;
    mAccessKey = key;
    mAccessSecret = secret;
  }


  /**
   * The object id is just the file name, so "/a/b/voice.opus" goes to domain/voice.opus. Codes are
   * 268 for an empty domain, 269 for a missing file and 264 for a failed request; on success the
   * object id rides in the message slot.
   */
  public void uploadFile(final String path, final String uKey) {
    if (TextUtils.isEmpty(mDomain)) {
      GameLink.getInstance().dispatchEvent(7, 268, 0, path, "请稍候重试", uKey);
      return;
    }
    File file = new File(path);
    if (!file.exists()) {
      GameLink.getInstance().dispatchEvent(7, 269, 0, path, "请确认文件路径是否正确", uKey);
      return;
    }
    final String objId = file.getName();
    String url = String.format("%s/%s", mDomain, objId);

    new GLHttpRequest.Builder().put(url)
            .upload(path)
            .addUserInfo("ukey", uKey)
            .addUserInfo("path", path)
            .addHeaders(createAuthHeaders("PUT", objId))
            .build()
            .submit(new GLHttpRequest.Callback() {
              @Override
              public void onSuccess(GLHttpRequest request, GLHttpResponse response) {
                GameLink.getInstance().dispatchEvent(7, 0, 0, path, objId, uKey);
              }

              @Override
              public void onFailure(GLHttpRequest request, Throwable error) {
                String msg = (error == null || error.getMessage() == null) ? "" : error.getMessage();
                GameLink.getInstance().dispatchEvent(7, 264, 0, path, msg, uKey);
              }
            });
  }

  /**
   * Unlike upload there is no domain or file check. Success reports the object id as both path and
   * message, and failure sends code 265, both with the caller's tag.
   */
  public void downloadFile(final String objId, final String localPath, final long tag, final String uKey) {
    String url = String.format("%s/%s", this.mDomain, objId);
    new GLHttpRequest.Builder().get(url)
            .download(localPath)
            .addUserInfo("ukey", uKey)
            .addUserInfo("fileId", objId)
            .addUserInfo("tag", tag)
            .addHeaders(createAuthHeaders("GET", objId))
            .build()
            .submit(new GLHttpRequest.Callback() {
              @Override
              public void onSuccess(GLHttpRequest request, GLHttpResponse response) {
                GameLink.getInstance().dispatchEvent(8, 0L, tag, objId, objId, uKey);
              }

              @Override
              public void onFailure(GLHttpRequest request, Throwable error) {
                String msg = (error == null || error.getMessage() == null) ? "" : error.getMessage();
                GameLink.getInstance().dispatchEvent(8, 265L, tag, objId, msg, uKey);
              }
            });
  }

  /**
   * The signed text is the method, an empty line, the content type, the date and "/bucket/key",
   * separated by newlines, e.g. "PUT\n\napplication/octet-stream\n<date>\n/b/voice.opus". The date
   * is computed once so the header and the signature match. If signing throws, the headers come
   * back without Authorization.
   */
  private Map<String, String> createAuthHeaders(String httpMethod, String key) {
    String contentType = "application/octet-stream";
    String gmtDate = getGMTTimeString();
    Map<String, String> headers = new HashMap<>();
    headers.put("Date", gmtDate);
    headers.put("Content-Type", contentType);

    String format = String.format("%s\n\n%s\n%s\n/%s/%s", httpMethod, contentType, gmtDate, mBucket, key);
    byte[] hmacData;
    try {
      hmacData = HmacSHA1Encrypt(format, mAccessSecret);
    } catch (Exception e) {
      e.printStackTrace();
      return headers;
    }
    String hmacBase64 = Base64.encodeToString(hmacData, Base64.NO_WRAP);
    headers.put("Authorization", String.format("OSS %s:%s", mAccessKey, hmacBase64));
    return headers;
  }


  /**
   * The US locale keeps day and month names in English and the zone is fixed to GMT; a new
   * formatter per call avoids sharing SimpleDateFormat, which is not thread-safe.
   */
  private static String getGMTTimeString() {
    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
    simpleDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
    return simpleDateFormat.format(new Date());
  }

  /**
   * The key and the text are both encoded as UTF-8 before signing; the result is the raw 20-byte
   * HMAC-SHA1 digest, which createAuthHeaders then Base64-encodes.
   */
  private static byte[] HmacSHA1Encrypt(String encryptText, String encryptKey) throws Exception {
    byte[] data = encryptKey.getBytes(ENCODING);
    // 根据给定的字节数组构造一个密钥,第二参数指定一个密钥算法的名称
    SecretKeySpec secretKey = new SecretKeySpec(data, MAC_NAME);
    // 生成一个指定 Mac 算法 的 Mac 对象
    Mac mac = Mac.getInstance(MAC_NAME);
    // 用给定密钥初始化 Mac 对象
    mac.init(secretKey);

    byte[] text = encryptText.getBytes(ENCODING);
    // 完成 Mac 操作
    return mac.doFinal(text);
  }

}
