/*
 * Bridges a native library and Android: createInstance loads the library and then initialises the
 * singleton on the UI thread. That initialisation builds a main-looper Handler, calls native init
 * and registers a connectivity receiver that reports the network type to native code. Native code
 * calls invoke, which turns its byte arrays into UTF-8 strings and posts a message.
 * handleNativeMessage then starts audio recording or playback, speech recognition, storage
 * transfers or an HTTP POST, chosen by message type. Results go back through dispatchEvent, which
 * runs every native dispatch under one shared lock.
 */
package me.gamelink;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import org.json.JSONObject;

// java类内部函数为jni回调接口，不可改动
// 否则需要同时修改jni代码
public final class GameLink {
  public static final String TAG = "GameLink";
  private static GameLink mInstance = null;
  /**
   * Set only after init has finished on the UI thread; volatile makes that write visible to native
   * callers of invoke on other threads, which drop their calls until it is true.
   */
  private static volatile Boolean instanceInited = false;

  private Context mContext;
  /**
   * Lock shared by all dispatchEvent overloads, so only one thread at a time is inside
   * dispatchJNIEvent.
   */
  private Object mSyncObj = new Object();
  private Handler mMainHandler;
  private BroadcastReceiver mConnectReceiver;
  private GLAudioPlayTask audioPlayTask = null;
  private GLAudioRecordTask audioRecordTask = null;
  private OssClient mOssClient;

  private GameLink() {

  }

  /**
   * setPackageName is a native method, so it can only be called after the library is loaded; any
   * Exception from the pair is ignored.
   */
  private static void loadLibrary(String packageName, String cachePath) {
    try {
      System.loadLibrary("GameLink");
      setPackageName(packageName, cachePath);
    } catch (Exception e) {
    }
  }

  public Context getContext() {
    return mContext;
  }

  public static GameLink getInstance() {
    if (mInstance == null) {
      mInstance = new GameLink();
    }
    return mInstance;
  }

  /**
   * The library is loaded on the calling thread while init is deferred to the UI thread, so the
   * package name returns at once, possibly before instanceInited is true.
   */
  public static String createInstance(final Activity activity) {
    if (instanceInited) {
      return activity.getPackageName();
    }
    loadLibrary(activity.getPackageName(), activity.getCacheDir().getAbsolutePath());
    //初始化需要在主线程
    activity.runOnUiThread(new Runnable() {
      public void run() {
        getInstance().init(activity.getApplicationContext());
        instanceInited = true;
      }
    });
    return activity.getPackageName();
  }

  /**
   * The early return on a set mContext keeps repeated calls from building a second Handler or
   * registering a second receiver.
   */
  public void init(Context context) {
    if (mContext != null) {
      return;
    }
    //需要在主线程初始化，callback会调用到
    mMainHandler = new Handler(Looper.getMainLooper()) {
      @Override
      public void handleMessage(Message msg) {
        //UI主线程处理消息
        handleNativeMessage(msg);
      }
    };
    mContext = context.getApplicationContext();
    init();
    // Mobile data wins over Wi-Fi: native code gets 2 when mobile is connected, 1 when only Wi-Fi
    // is, 0 otherwise, so a device with both connected reports 2.
    mConnectReceiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        ConnectivityManager connService =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo gprs = connService.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        NetworkInfo wifi = connService.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

        if (gprs != null && gprs.isConnected()) {
          notifyNetworkChanged(2);
        } else if (wifi != null && wifi.isConnected()) {
          notifyNetworkChanged(1);
        } else {
          notifyNetworkChanged(0);
        }
      }
    };
    IntentFilter connfilter = new IntentFilter();
    connfilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
    mContext.registerReceiver(mConnectReceiver, connfilter);
  }

  /**
   * params comes from invoke as [data1, data2, str3, str4, str5]: index 0 is a Long and indexes 2
   * to 4 are strings, any of which may be null if native passed null bytes.
   */
  private void handleNativeMessage(Message msg) {
    Object[] params = (Object[]) msg.obj;
    switch (msg.what) {
      case 0:
        launchRecordTask((Long)params[0], (String)params[2], (String)params[4]);
        break;
      case 1:
        launchPlayTask((String)params[2], (Long)params[0], (String)params[4]);
        break;
      case 2:
        GLSpeechRecognizer.getInstance().init((String)params[2]);
        break;
      case 3: {
        // Splits on the literal "^_^" separator into domain, bucket, access key and secret, in
        // that order. Types 4 and 5 use the client from the latest type-3 message, so that message
        // must come first.
        String[] confs = ((String)params[2]).split("\\^_\\^");
        mOssClient = new OssClient(confs[0], confs[1], confs[2], confs[3]);
      }
        break;
      case 4:
        mOssClient.uploadFile((String)params[2], (String)params[4]);
        break;
      case 5:
        mOssClient.downloadFile((String)params[2],
                (String)params[3],(Long) params[0], (String) params[4]);
        break;
      case 6:
        launchHttpRequestTask((Long)params[0], (String)params[2], (String)params[3], (String)params[4]);
        break;
      default:
        break;
    }
  }

  /**
   * A request that arrives while the previous recording thread is alive is dropped and raises no
   * event; any nonzero realtime value means true.
   */
  private void launchRecordTask(Long realtime, String path, String ukey) {
    //同一时刻只允许1个录音
    if (audioRecordTask != null && audioRecordTask.isAlive()) {
      return;
    }
    audioRecordTask = new GLAudioRecordTask();
    audioRecordTask.setRealtime(realtime != 0);
    audioRecordTask.setPath(path);
    audioRecordTask.setuKey(ukey);
    audioRecordTask.start();
  }

  /**
   * Playback follows the same rule: one thread at a time, and later requests are silently dropped.
   */
  private void launchPlayTask(String path, long tag, String ukey) {
    if (audioPlayTask != null && audioPlayTask.isAlive()) {
      return;
    }
    audioPlayTask = new GLAudioPlayTask();
    audioPlayTask.setuKey(ukey);
    audioPlayTask.setTag(tag);
    audioPlayTask.setPath(path);
    audioPlayTask.start();
  }

  private void launchHttpRequestTask(long tag, String params, String header, String uKey) {
    // The query pairs are sent as POST parameters, not as a query string. Only the text between
    // the first and second "?" counts, so "u?a=1?b=2" posts to "u" with a=1 alone.
    String[] urlParts = params.split("\\?");
    String url = urlParts[0];
    GLHttpRequest.Builder builder = new GLHttpRequest.Builder().post(url);
    // A URL without a query has no params; an empty pair is skipped and "k=" gives an empty value.
    String query = urlParts.length > 1 ? urlParts[1] : "";

    for (String pair : query.split("&")) {
      String[] keyValue = pair.split("=");
      if (!pair.isEmpty()) {
        builder.addParam(keyValue[0], keyValue.length > 1 ? keyValue[1] : "");
      }
    }

    // Headers use the same "k=v&k=v" form; a value containing "=" is cut at its first "=", and an
    // empty header string means no headers.
    for (String pair : header.split("&")) {
      String[] keyValue = pair.split("=");
      if (!pair.isEmpty()) {
        builder.addHeader(keyValue[0], keyValue.length > 1 ? keyValue[1] : "");
      }
    }

    // Every outcome reports event 9 with the tag and the raw query. A JSON "status" of 200 sends
    // code 0 and the body; another status sends that status and "des". Unparseable JSON or a
    // failed request sends code 1.
    builder.addUserInfo("tag", tag).addUserInfo("ukey", uKey).build().submit(new GLHttpRequest.Callback() {
      public void onSuccess(GLHttpRequest request, GLHttpResponse response) {
        JSONObject json = response.getResponseAsJSON();
        if (json == null) {
          dispatchEvent(9, 1L, tag, query, "parse json failed", uKey);
        } else {
          int code = json.optInt("status");
          if (code == 200) {
            dispatchEvent(9, 0L, tag, query, response.getResponseString(), uKey);
          } else {
            String errorMsg = json.optString("des");
            dispatchEvent(9, code, tag, query, errorMsg, uKey);
          }
        }

      }

      public void onFailure(GLHttpRequest request, Throwable error) {
        String value = error != null && error.getMessage() != null ? error.getMessage() : "";
        dispatchEvent(9, 1L, tag, query, value, uKey);
      }
    });
  }

  /**
   * A null array gives null; an encoding failure prints the stack trace and also gives null.
   */
  static String byteArrayToString(byte[] data) {
    if (data == null) {
      return null;
    }
    try {
      return new String(data, "utf-8");
    } catch (Exception e) {
      e.printStackTrace();
    }
    return null;
  }

  /**
   * Entry point for native code. Posting to the main Handler puts every task launch on the UI
   * thread in arrival order. For type 1 the voice cache is cleared here, on the caller's thread,
   * before the message is queued.
   */
  public static void invoke(int type, long data1, long data2, byte[] data3, byte[] data4, byte[] data5) {
    if (!instanceInited) {
      Log.e(TAG, "Java module not inited.");
      return;
    }
    //播放前清空语音缓存
    if (type == 1) {
      GLAudioPlayTask.clearVoiceCache();
    }
    String field3 = byteArrayToString(data3);
    String field4 = byteArrayToString(data4);
    String field5 = byteArrayToString(data5);
    Object[] obj = {data1, data2,
            field3, field4, field5};
    Message msg = mInstance.mMainHandler.obtainMessage(type, obj);
    mInstance.mMainHandler.sendMessage(msg);
  }

  /**
   * Hands native audio data straight to the playback class without going through the Handler, so
   * it needs no initialised instance.
   */
  public static void FillVoiceData(byte[] data) {
    GLAudioPlayTask.FillOpusData(data);
  }

  public void dispatchEvent(int type, String ukey) {
    dispatchEvent(type, 0, 0, "", "", ukey);
  }

  public void dispatchEvent(int type, long code, String filePath, String uKey) {
    dispatchEvent(type, code, 0, filePath, "", uKey);
  }

  /**
   * All overloads end here; the short forms pass 0 for the code and tag and "" for the strings
   * they lack.
   */
  public void dispatchEvent(int type, long code, long tag, String filePath, String errorMsg, String uKey) {
    synchronized(mSyncObj) {
      dispatchJNIEvent(type, code, tag, filePath, errorMsg, uKey);
    }
  }

  private native void dispatchJNIEvent(int type, long code, long tag, String filePath, String errorMsg, String uKey);
  private native static int setPackageName(String packageName, String cachePath);
  private native int init();
  protected native void notifyTimeSynced(long deviceCurrentTimeMs);
  private native void notifyNetworkChanged(int networkType);
}
