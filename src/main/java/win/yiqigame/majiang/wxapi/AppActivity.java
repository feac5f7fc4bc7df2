/*
 * Hosts the Cocos2d-x game on Android and connects its script layer to WeChat and LINE sign-in and
 * sharing, deep links, location, the clipboard and analytics. Static methods called from the
 * script use the shared app instance and do their platform work on the UI thread. Results go back
 * through runOnGLThread as qp.event.send calls. Room ids from deep links are kept in wxRoomId; the
 * script either reads them with getWxRoomId or, after the game was stopped, gets a wxEnterRoom
 * event. A screen share sets CapShareType, shareFlag and shareScreenFile and calls captureScreen,
 * and gotScreen then reads that file and sends it on.
 */
package win.yiqigame.majiang.wxapi;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.Settings;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.WindowManager.LayoutParams;
import android.widget.Toast;

import com.linecorp.linesdk.auth.LineLoginApi;
import com.linecorp.linesdk.auth.LineLoginResult;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX.Req;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXTextObject;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.umeng.analytics.MobclickAgent;
import com.umeng.analytics.game.UMGameAgent;
import com.umeng.analytics.mobclick.game.MobClickCppHelper;
import com.yiqigame.utils.Base64;
import com.yiqigame.utils.YQGJSBridge;
import com.yiqigame.utils.YQGLocationMgr;
import com.lorvirex.MLink;
import com.lorvirex.MWConfiguration;
import com.lorvirex.MagicWindowSDK;
import com.lorvirex.Session;
import com.lorvirex.mlink.MLinkCallback;
import com.lorvirex.mlink.annotation.MLinkDefaultRouter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.List;
import java.util.Map;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.cocos2dx.plugin.PluginWrapper;
import org.yiqigame.tw.mjmj.R;

/**
 * The MLinkDefaultRouter annotation marks this activity for the MagicWindow link router, and
 * register adds both a default callback and a named callback on it.
 */
@MLinkDefaultRouter
public class AppActivity extends Cocos2dxActivity {
	/**
	 * App ids passed to the WeChat and LINE SDKs; WXAPPID is used both to create the API object
	 * and to register with it.
	 */
	public static  String WXAPPID = "YOUR_WX_APP_ID";
	public static  String LineAPPID = "YOUR_LINE_CHANNEL_ID";
    /**
     * Set in onCreate and read by every static bridge method, so those methods need onCreate to
     * have run on a task-root instance first.
     */
    public static AppActivity app = null;
	private TelephonyManager tel;
	private MyPhoneStateListener myListener;
	private final static String mTag = "AppActivity";
	
	/**
	 * 0 means the next gotScreen sends to WeChat and 1 means it hands the image to LINE; -1 is
	 * only the starting value.
	 */
	private int CapShareType = -1;
	/**
	 * A WeChat screen share is refused while this is not -1, so only one capture is pending at a
	 * time; gotScreen's WeChat branch sets it back to -1.
	 */
	private static int shareFlag = -1;
	/**
	 * Path that captureScreen writes to and gotScreen decodes from.
	 */
	private static String shareScreenFile = "";
	private IWXAPI wxApi = null;
	/**
	 * Marks the LINE login result in onActivityResult.
	 */
	private static final int REQUEST_CODE = 10010;
	@Override
	
	public void onCreate(Bundle savedInstanceState) {
		Log.i(mTag, "AppActvity onCreate");
		super.onCreate(savedInstanceState);
		// An instance launched into an existing task stops here, so app, the SDKs and the link
		// callbacks stay as an earlier instance set them.
		if (!this.isTaskRoot()) {
            return;
        }
        app = this;
        getWindow().addFlags(LayoutParams.FLAG_KEEP_SCREEN_ON);
    	// The same IWXAPI object is handed to YQGJSBridge below, so both paths use one
    	// registration.
    	wxApi = WXAPIFactory.createWXAPI(app.getBaseContext(), WXAPPID, true);
    	wxApi.registerApp(WXAPPID);
    	
    	YQGJSBridge.wxApi = wxApi;
    	YQGJSBridge.context = this;
		UMGameAgent.setDebugMode(true); //开启调试模式
		MobClickCppHelper.init(this, "YOUR_UMENG_APPKEY", "Android");

        // MagicWindow has to be initialised before register adds link callbacks and before onStart
        // routes the launch link.
        MWConfiguration config = new MWConfiguration(this);
        config.setDebugModel(false)
              .setPageTrackWithFragment(true)
              .setSharePlatform(0);
        MagicWindowSDK.initSDK(config);
	
        register(this);
		
	    PluginWrapper.init(this);
	}
	
    private void acquireLocation(){
    	YQGLocationMgr.getInstance().startLocation();
    }
    
    /**
     * Returns 1 when either the GPS or the network provider is enabled and 0 when neither is, an
     * int the script can read directly.
     */
    public static int isLocationEnabled(){
    	LocationManager lm = (LocationManager)app.getSystemService(Context.LOCATION_SERVICE);
    	boolean isgps = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
    	boolean isnetw = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    	if(isgps || isnetw) return 1;
    	return 0;
    }
    
    public static void openLocationSetting(){
    	Intent myIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
    	app.startActivity(myIntent);    	
    }   
    
    /**
     * Checks location on the UI thread and starts YQGLocationMgr only when a provider is on;
     * otherwise it only logs.
     */
    public static void startLocation(){
    	app.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Log.i(mTag,"startLocation:" + isLocationEnabled());
				if(isLocationEnabled() == 1)
					app.acquireLocation();
			}
		});
    }
    
	public Cocos2dxGLSurfaceView onCreateView() {
		Cocos2dxGLSurfaceView glSurfaceView = new Cocos2dxGLSurfaceView(this);
		// Asks for 5-6-5 RGB with no alpha, a 16-bit depth buffer and an 8-bit stencil buffer.
		glSurfaceView.setEGLConfigChooser(5, 6, 5, 0, 16, 8);
        PluginWrapper.setGLSurfaceView(glSurfaceView);
		return glSurfaceView;
	}
	
	/**
	 * wxRoomId holds the last room id from a link (0 for none), and backToFront is true between
	 * onStop and the next link callback.
	 */
	public int wxRoomId = 0;
	public boolean backToFront = false;
	public String lastPlayMsgId = null;
	/**
	 * Read-and-clear: a room id of 42 is returned once, and the next call returns 0 until another
	 * link sets it.
	 */
	public static int getWxRoomId(){
		int r = app.wxRoomId;
		app.wxRoomId = 0;
		return r;	
	}
	
	public static boolean getWXAppInstalled(){
		return app.wxApi.isWXAppInstalled();
	}
    
	/**
	 * Both callbacks do the same thing: they parse roomId into wxRoomId and, only when the game
	 * was stopped, push wxEnterRoom to the script on the GL thread.
	 */
	private void register(Context context) {
        MLink.getInstance(context).registerDefault(new MLinkCallback() {
            @Override
            public void execute(Map<String, String> param, Uri uri, Context context) {
            	 Log.i(mTag, "MLink url:" + uri.toString());
            	 // Reset first, so a link without roomId clears any id left from an earlier link.
            	 wxRoomId = 0;
            	 if(uri.getQueryParameter("roomId") != null)
            		 try {
            			 wxRoomId =  Integer.parseInt(uri.getQueryParameter("roomId"));  
            		 } catch (NumberFormatException e) {
            			 // an empty or non-numeric roomId leaves 0, as a link without one does
            		 }
            	 // While the game is in the foreground nothing is sent; the id waits in wxRoomId
            	 // for getWxRoomId.
            	 if(backToFront){
            		 backToFront  = false;
	            	 app.runOnGLThread(new Runnable() {
	         			@Override
	         			public void run() {
	         				Cocos2dxJavascriptJavaBridge.evalString("qp.event.send('wxEnterRoom', {roomId:" + wxRoomId +"});");
	         			}
	         		 });
            	}
            }
        });
                                                                 
		// Same handling as the default callback, registered under its own key.
		MLink.getInstance(context).register("alaxzmj", new MLinkCallback() {
		    @Override
		    public void execute(Map<String, String> param, Uri uri, Context context) {
		        Log.i(mTag, "1 MLink url:" + uri.toString());
           	    wxRoomId = 0;
	           	if(uri.getQueryParameter("roomId") != null)
	           		try {
	           			wxRoomId =  Integer.parseInt(uri.getQueryParameter("roomId"));  
	           		} catch (NumberFormatException e) {
	           		}
	           	if(backToFront){
	           		backToFront  = false;
		            app.runOnGLThread(new Runnable() {
		         			@Override
		         			public void run() {
		         				Cocos2dxJavascriptJavaBridge.evalString("qp.event.send('wxEnterRoom', {roomId:" + wxRoomId +"});");
		         			}
		         	});
	           	}
		    }
		});
	}
	/**
	 * A cold start gets its link here, since MagicWindow only routes what router is handed; with
	 * no link data, checkYYB is called instead.
	 */
	@Override
	protected void onStart() {
        super.onStart();
        Log.i(mTag, "onStart");
        // The launch intent's data is routed through MagicWindow here, and the room id is also
        // parsed directly, so it is set even if no callback fires. The data is then cleared, so a
        // return from the background does not bring the consumed room back.
        Uri mlink = getIntent().getData();
        Log.i(mTag, "onStart mLink:" + (mlink == null ? "" : mlink.toString()));
        if(mlink != null){
        	Log.i(mTag, "onStart mLink1:" + mlink.toString());    	
        	MagicWindowSDK.getMLink().router(mlink);
        	wxRoomId = 0;
        	if(mlink.getQueryParameter("roomId") != null)
        		try {
        			wxRoomId =  Integer.parseInt(mlink.getQueryParameter("roomId"));  
        		} catch (NumberFormatException e) {
        		}
        	getIntent().setData(null);
        } else 	     
        	MLink.getInstance(this).checkYYB();
    
	}
	
    @Override
	protected void onPause() {
    	super.onPause();  
        // MagicWindow, the analytics helper and the plugins each get the pause in the same order
        // as onResume gets the resume.
        Session.onPause(this);
    	MobClickCppHelper.onPause(this);
        PluginWrapper.onPause();
    }

	
	@Override
	protected void onResume() {
        super.onResume();  
        Session.onResume(this);
        MobClickCppHelper.onResume(this);
        PluginWrapper.onResume(); 
	}
	
	@Override
	protected void onStop() { 
		super.onStop();
		// The game has left the foreground, so the next room link tells the script directly.
		backToFront = true;
	}
	
	@Override
	protected void onDestroy() { 
		super.onDestroy(); 
		Log.i(mTag, "AppActivity onDestroy");
		PluginWrapper.onDestroy();
	}

    /**
     * Sends a WeChat auth request with userinfo scope on the UI thread; when sendReq returns
     * false, the script gets wxLoginResult with result -1 and code 500 straight away.
     */
    public static void wxLogin(final String arg){
    	app.runOnUiThread(new Runnable() {
			@Override
			public void run() {
		    	final SendAuth.Req req = new SendAuth.Req();
		    	req.scope = "snsapi_userinfo";
		    	req.state = "qphall";
		    	boolean result = app.wxApi.sendReq(req);
		    	if(!result){
		    		app.runOnGLThread(new Runnable() {
		    			@Override
		    			public void run() {
		    				Cocos2dxJavascriptJavaBridge.evalString("qp.event.send('wxLoginResult', {'result':'-1', 'code':'500'});");
		    			}
		    		});
		    	}
			}
		});
    }
    
    /**
     * Opens the LINE login screen; its result returns through onActivityResult under REQUEST_CODE.
     */
    public static void LineLogin(final String arg){
    	app.runOnUiThread(new Runnable() {
			@Override
			public void run() {
		    	Intent loginIntent = LineLoginApi.getLoginIntent(
		    			app,
		    			LineAPPID
		    			);
		    			app.startActivityForResult(loginIntent, REQUEST_CODE);
			}
		});
    }
    
    /**
     * Maps the LINE response code to a LineLoginResult event: 0 with the user data on SUCCESS, -1
     * on CANCEL and -2 for every other code.
     */
    private void LineLoginRes(Intent data) {
    	LineLoginResult result = LineLoginApi.getLoginResultFromIntent(data);
        switch (result.getResponseCode()) {
        case SUCCESS:
        	System.out.println("result.toString():" + result.toString());
			String nick = result.getLineProfile().getDisplayName();
			Uri headImg = result.getLineProfile().getPictureUrl();
			String uid = result.getLineProfile().getUserId();
        	
			// The JSON is built by concatenation with nickname, headimgurl (an empty string when
			// there is no picture URL), uid and the access token.
			String resStr = "{" +
							"\"nickname\": \""+ nick +"\", " +
							"\"headimgurl\": \"" + (headImg== null ? "" : headImg.toString()) + "\", " +
							"\"uid\": \"" + uid +"\", " +
							"\"token\": \"" + result.getLineCredential().getAccessToken().getAccessToken() + "\"" +
					        "}";
			// The JSON is base64-encoded before it goes into the single-quoted script literal
			// below, so its own quotes do not end that literal.
			final String resS = Base64.base64Encode(resStr.getBytes());
			app.runOnGLThread(new Runnable() {  
				@Override
				public void run() {  
					String cmd = "qp.event.send('LineLoginResult', {'result':'0' , 'user':'"+resS+"'});";
					Cocos2dxJavascriptJavaBridge.evalString(cmd);  
				}
			});
            break; 

        case CANCEL:
            Log.e("ERROR", "LINE Login Canceled by user!!");
			app.runOnGLThread(new Runnable() {  
				@Override
				public void run() {  
					Log.i(mTag, "cmd " + "qp.event.send('LineLoginResult', {'result':'-1'});"); 
					Cocos2dxJavascriptJavaBridge.evalString("qp.event.send('LineLoginResult', {'result':'-1'});");  
				}
			});
            break;

        default:
            Log.e("ERROR", "LINE Login Canceled by user!!");
			app.runOnGLThread(new Runnable() {  
				@Override
				public void run() {  
					Log.i(mTag, "cmd " + "qp.event.send('LineLoginResult', {'result':'-2'});"); 
					Cocos2dxJavascriptJavaBridge.evalString("qp.event.send('LineLoginResult', {'result':'-2'});");  
				}
			});
            break;
    }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    	// LINE results are handled here and return early, so they reach neither super nor
    	// PluginWrapper; all other request codes go to both.
    	if (requestCode == REQUEST_CODE) {
            Log.e("ERROR", "Unsupported Request");
			app.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					app.LineLoginRes(data);
				}
			});
			return;
         } 
    	super.onActivityResult(requestCode, resultCode, data);
    	PluginWrapper.onActivityResult(requestCode, resultCode, data);
    }
    
    //复制到手机剪切板 
    @SuppressLint("NewApi")
	public static void copyLabel(final String text){
    	 // Puts the text on the clipboard as a plain-text clip labelled "Label", on the UI thread.
    	 Runnable runnable = new Runnable() {
    		    public void run() {
    		     ClipboardManager clipboard = (ClipboardManager)app.getSystemService(Context.CLIPBOARD_SERVICE);
    		     ClipData clip = ClipData.newPlainText("Label", text);
    		     clipboard.setPrimaryClip(clip); 
    		    }
    		   };
    	app.runOnUiThread(runnable);
    }
    
    //获取复制到手机剪切板信息 
    @SuppressLint("NewApi")
	public static void getCopyLabel(){
    	 // Reads the first item of the primary clip and sends its text to the script as a
    	 // getCopyLabel event; an empty clipboard sends nothing.
    	 app.runOnUiThread(new Runnable() {
 			@Override
 			public void run() {
 				ClipboardManager clipboard     = (ClipboardManager)app.getSystemService(Context.CLIPBOARD_SERVICE);
 				ClipData clip = clipboard.getPrimaryClip();
 				if(clip==null){
 					return;
 				}
 				CharSequence clipText = clip.getItemAt(0).getText();
 				// a clip with no text, such as a URI or an intent, is answered as no clip
 				if(clipText==null){
 					return;
 				}
 				String text = clipText.toString();
 				// keep the clipboard text inside the JS string literal
 				text = text.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r");
 				final String cmd = "qp.event.send('getCopyLabel','"+ text +"');";
 				System.out.println("cmd:"+cmd);
 				app.runOnGLThread(new Runnable() {
 	   				@Override
 	   				public void run() {
 	   					Cocos2dxJavascriptJavaBridge.evalString(cmd);  
 	   				}
 	   			});
 		    }
    	 }); 	
    }
    
    //分享URL到微信朋友或者朋友圈
    public static void wxShareURL(final String title, final String desc, final String url, final int flag){
        // Shares to WeChat with scene set to flag; nothing is sent when WeChat is not installed,
        // only a toast is shown.
        app.runOnUiThread(new Runnable() {
			@Override
			public void run() {
		    	if(!app.wxApi.isWXAppInstalled())
		    	{
		    		Toast.makeText(app, "您还未安装微信客户端", Toast.LENGTH_SHORT).show();  	
		    		return;
		    	}
				// A url of length 3 or more is sent as a web page with the launcher icon as
				// thumbnail; a shorter one, such as "" or "#", sends title plus desc as plain
				// text.
				if(url.length() > 2){
			        WXWebpageObject webpage = new WXWebpageObject();
			        webpage.webpageUrl = url;
			        WXMediaMessage msg = new WXMediaMessage(webpage);
			        msg.title = title;
			        msg.description = desc;
				    Bitmap thumb = BitmapFactory.decodeResource(app.getResources(), R.mipmap.ic_launcher);
				    msg.setThumbImage(thumb);
				    Req req = new Req();
				    // The transaction is the raw millisecond time here, while the text branch
				    // prefixes it with "text" through buildTransaction.
				    req.transaction = String.valueOf(System.currentTimeMillis());
				    req.message = msg;
				    req.scene = flag;
			        app.wxApi.sendReq(req);
				} else{
					  WXTextObject textObject = new WXTextObject();
					  textObject.text = title +  desc;
					  WXMediaMessage msg = new WXMediaMessage();
					  msg.mediaObject = textObject;
					  msg.description = title +  desc;
					  Req req = new Req();
					  req.transaction = app.buildTransaction("text");
					  req.message = msg;
					  req.scene = flag;
				      app.wxApi.sendReq(req);
				}
			}
		});
    }
    
    /**
     * getApplicationInfo throws when the LINE package is not found, and any exception is taken as
     * not installed.
     */
    public static boolean getLineAppInstalled(){
	    try{
	    	app.getPackageManager().getApplicationInfo("jp.naver.line.android", PackageManager.GET_UNINSTALLED_PACKAGES);
	    	return true;
	    }catch(Exception e){
	    	return false;
	    }
    }
    
    public static void LineShareURL(final String title, final String desc, final String url, final int flag){
        app.runOnUiThread(new Runnable() {
			@Override
			public void run() {
		    	boolean installed = getLineAppInstalled();
			    if(!installed){
			    	Toast.makeText(app, "No Installed Line！！", Toast.LENGTH_SHORT).show(); 
			    	return;
			    }
			    
			    
			    Intent intent = new Intent();
			    intent.setAction(Intent.ACTION_SEND);
			    intent.setType("text/plain");
			    // Lists every activity that takes a text/plain ACTION_SEND; the loop below pins
			    // the intent to the first one whose package or class name contains the LINE
			    // package name.
			    List<ResolveInfo> launchables =app.getPackageManager().queryIntentActivities(intent, 0);

			    if(!launchables.isEmpty()){
			                for (ResolveInfo info : launchables) {
			                    if (info.activityInfo.packageName.toLowerCase().contains("jp.naver.line.android")
			                            || info.activityInfo.name.toLowerCase().contains("jp.naver.line.android")) {
			                        intent.putExtra(Intent.EXTRA_SUBJECT, title);
			                        intent.putExtra(Intent.EXTRA_TEXT, desc + url);
			                        intent.setPackage(info.activityInfo.packageName);
			                        break;
			                    }
			                }
			                // The chooser opens whenever any activity was found; subject and text
			                // are only added when a LINE match was found.
			                Intent shareIntent = Intent.createChooser(intent, title);
			                app.startActivity(shareIntent);
			    }
			}
		});
    }
    
    /**
     * Signs the player id in to the analytics agent on the UI thread.
     */
    public static void UMengPlayerLogin(final String playeruid){
    	app.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				UMGameAgent.onProfileSignIn(playeruid);   	
			}
		});
    }
    
    public static void UMengPlayerEvent(final String eventName, final String eventLabel){
    	app.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// A null or empty label records the event without a label.
				if (null != eventLabel && eventLabel.length() > 0) {
					MobclickAgent.onEvent(app, eventName, eventLabel);
				} else {
					MobclickAgent.onEvent(app, eventName);
				}  	
			}
		});
    }
    
    /**
     * Prefixes the current milliseconds with type, so "img" gives "img" followed by the digits,
     * and null gives the digits alone.
     */
    private String buildTransaction(final String type) {
		return (type == null) ? String.valueOf(System.currentTimeMillis())
				: type + System.currentTimeMillis();
	}
    
	/**
	 * Compresses to PNG, where the quality of 100 has no effect since PNG is lossless, and reads
	 * the bytes before the bitmap may be recycled.
	 */
	private byte[] bmpToByteArray(final Bitmap bmp, final boolean needRecycle) {
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		bmp.compress(Bitmap.CompressFormat.PNG, 100, output);
		if (needRecycle) {
			bmp.recycle();
		}

		byte[] result = output.toByteArray();
		// A failed close is only printed; the bytes already read are still returned.
		try {
			output.close();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return result;
	}
	 /**
	  * Returns false for a missing file and also when checking it throws.
	  */
	 public boolean fileIsExists(String strFile)
	    {
	        try
	        {
	            File f=new File(strFile);
	            if(!f.exists())
	            {
	                return false;
	            }

	        }
	        catch (Exception e)
	        {
	            return false;
	        }

	        return true;
	    }
	 
    /**
     * Decodes twice: the first pass reads only the size, and the second decodes at the sample size
     * picked from it, with RGB_565 using 2 bytes per pixel instead of 4.
     */
    public static Bitmap lessResolution(String filePath, int reqWidth,
			int reqHeight) {
		final BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(filePath, options);
		options.inSampleSize = calculateInSampleSize(options, reqWidth,
				reqHeight);
		options.inJustDecodeBounds = false;
		options.inPreferredConfig = Bitmap.Config.RGB_565;
		return BitmapFactory.decodeFile(filePath, options);
	}
    
	/**
	 * Doubles the sample size while half of each side, divided by it, still covers the request.
	 * For a 1920x1080 file and a 160x90 request it goes 2, 4, 8 and stops at 8 since 540/8=67 is
	 * below 90, which gives 240x135.
	 */
	private static int calculateInSampleSize(BitmapFactory.Options options,
			int reqWidth, int reqHeight) {
		final int height = options.outHeight;
		final int width = options.outWidth;
		int inSampleSize = 1;
		// An image already within the request on both sides keeps 1, so it is never scaled up.
		if (height > reqHeight || width > reqWidth) {
			final int halfHeight = height / 2;
			final int halfWidth = width / 2;
			while (halfHeight / inSampleSize >= reqHeight && halfWidth / inSampleSize >= reqWidth) {
				inSampleSize *= 2;
			}
		}
		return inSampleSize;
	}
     
    /**
     * Sends the image at shareScreenFile to the target chosen by CapShareType; it relies on the
     * capture having been written to that path first.
     */
    public static void gotScreen(){
    	if(app.CapShareType == 0){
            DisplayMetrics dm = app.getResources().getDisplayMetrics();  
 

            int scrW = dm.widthPixels;
            int scrH = dm.heightPixels;
            final double dbScale = 9.0 / 16.0;
            // The target box is full screen width by 9/16 of it, so a screen 1080 wide gives
            // 1080x607.
            final int bmpW = scrW, bmpH = (int)(scrW*dbScale);

            Bitmap bmp = lessResolution(shareScreenFile, bmpW, bmpH);
            Bitmap thumbBmp = lessResolution(shareScreenFile, 160, 90);  
            WXImageObject imgObj = new WXImageObject(bmp);
			WXMediaMessage msg = new WXMediaMessage();
			msg.mediaObject = imgObj;
			// The thumbnail is recycled inside bmpToByteArray once its PNG bytes are taken.
			msg.thumbData = app.bmpToByteArray(thumbBmp, true);
			bmp.recycle();
			Req req = new Req();
			req.transaction = app.buildTransaction("img");
			req.message = msg; 	
			Log.i(mTag, "flag:"+shareFlag)	;
			// flag 1 posts to Moments (timeline) and 0 to a chat (session); any other value leaves
			// scene as the Req was built.
			if (shareFlag == 1)
				req.scene = SendMessageToWX.Req.WXSceneTimeline;
			else if (shareFlag == 0)
				req.scene = SendMessageToWX.Req.WXSceneSession;
			Log.i(mTag, "aa:"+app.wxApi.sendReq(req)+"########"+bmp.getHeight())	;
			// Clearing shareFlag lets the next wxShareScreen start a capture.
			shareFlag = -1;

    	}else if(app.CapShareType == 1){
    		DisplayMetrics dm = app.getResources().getDisplayMetrics();  
    		int scrW = dm.widthPixels;
    		int scrH = dm.heightPixels;
    		final double dbScale = 9.0 / 16.0;
    		final int bmpW = scrW, bmpH = (int)(scrW*dbScale);

    		Bitmap bmp = lessResolution(shareScreenFile, bmpW, bmpH);
    		// LINE gets the image through a MediaStore content URI, so the bitmap is inserted into
    		// the media store first.
    		String url = MediaStore.Images.Media.insertImage(app.getContentResolver(), bmp, null, null);
    		Uri stream = Uri.parse(url);
    		Intent intent = new Intent();
    		intent.setAction(Intent.ACTION_SEND);
    		intent.setType("image/jpeg");
    		List<ResolveInfo> launchables = app.getPackageManager().queryIntentActivities(intent, 0);
    		// Pins the send intent to the first LINE activity, as LineShareURL does, and then
    		// opens a chooser with an empty title.
    		if(!launchables.isEmpty()){
    			for (ResolveInfo info : launchables) {
    				if (info.activityInfo.packageName.toLowerCase()
    						.contains("jp.naver.line.android")
    						|| info.activityInfo.name.toLowerCase()
    						.contains("jp.naver.line.android")) {
    					intent.putExtra(Intent.EXTRA_STREAM, stream);
    					intent.setPackage(info.activityInfo.packageName);
    					break;
    				}
    			}
    			Intent shareIntent = Intent.createChooser(intent, "");
    			app.startActivity(shareIntent);
	    	}
    	}

    }
    
    /**
     * Implemented in native code; it is given the path that gotScreen later reads.
     */
    public native static void captureScreen(final String file);
    
    //分享屏幕到微信朋友或者朋友圈
    public static void wxShareScreen(final int flag){
        // CapShareType is set before the pending check, and shareFlag is set only when no share is
        // pending, so a second call during a capture changes neither the flag nor the file.
        app.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Log.i(mTag, "wxShareScreen222222222222");
		    	if(!app.wxApi.isWXAppInstalled()){
		    		Toast.makeText(app, "您还未安装微信客户端", Toast.LENGTH_SHORT).show();  	
		    		return;
		    	}
		    	app.CapShareType = 0;
				Log.i(mTag, "wxShareScreen" + shareFlag);
		    	if (shareFlag != -1) {
					return;
				}
		    	shareFlag = flag;
		    	shareScreenFile = app.getFilesDir().getAbsolutePath() + "/shareScreen.png";
		    	captureScreen(shareScreenFile);	      		 
			}
		});
    }
    
    /**
     * Unlike the WeChat path this does not check or set shareFlag, so each call starts a new
     * capture.
     */
    public static void LineShareScreen(final int flag){
        app.runOnUiThread(new Runnable() {
			@Override
			public void run() {
			    boolean installed = getLineAppInstalled();
			    if(!installed){
			    	Toast.makeText(app, "No Installed Line！！", Toast.LENGTH_SHORT).show(); 
			    	return;
			    }
			    
			    app.CapShareType = 1;
				shareScreenFile = app.getFilesDir().getAbsolutePath() + "/shareScreen.png";
		    	captureScreen(shareScreenFile);	 
			}
		});
    }
    
    /**
     * Handles back on key-up; only a press with repeat count 0 opens the quit dialog and is
     * consumed, and every other key goes to super.
     */
    @Override
    public boolean onKeyUp(final int keyCode, KeyEvent event) {
    Log.e("info","pokosanguo onKeyDown:"+keyCode+"####" + event.getRepeatCount());	
    if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) { 	
    	dialog();  
    	return true; 		
    }  
    else {   
    	return super.onKeyUp(keyCode, event);  
    }   
    		   
    }

	private AlertDialog closeGameDialog = null;
    protected void dialog() { 
        // The dialog is built once and reused on later back presses.
        if (closeGameDialog == null) {
        	AlertDialog.Builder builder = new AlertDialog.Builder(this); 
        	builder.setMessage(R.string.tc_tx_content);  
        	builder.setTitle(R.string.tc_txts);  
           	builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {  
        		public void onClick(DialogInterface dialog, int which) {  
        			dialog.dismiss();  
        			// Session.onKillProcess runs before System.exit(0) ends the process.
        			Session.onKillProcess();
        			System.exit(0);
        		}



        	});  
        	builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {  
        		public void onClick(DialogInterface dialog, int which) {
        			dialog.dismiss();  
        		}  
        	});  
        	closeGameDialog = builder.create(); 
        }
       	closeGameDialog.show();  
       		 
    }

    /**
     * A fixed value that the script can read as the native side's version.
     */
    public static int getNativeVersion()
    {
        return (0x00010001);
    }   
    
    /**
     * Only passes the signal change on to PhoneStateListener.
     */
    private class MyPhoneStateListener extends PhoneStateListener {
    	@Override
    	public void onSignalStrengthsChanged(SignalStrength signalStrength) {    		
    		super.onSignalStrengthsChanged(signalStrength);   		
    	}
    }

}
