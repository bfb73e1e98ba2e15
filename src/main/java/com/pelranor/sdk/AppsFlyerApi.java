/*
 * Wraps the AppsFlyer SDK for the game. Ini stores the activity, chooses the dev key, registers a
 * listener that passes conversion data to native code through SafeCallNative, sets a customer user
 * id from the MAC address if none is stored, and starts the SDK. trackEvent sends a named event
 * with positional strings to one of the track methods, and each of these builds a value map for
 * logEvent using m_MainContext, so Ini must run first. A JSON object of string flags is loaded
 * from and saved to AppsFlyer.cf under the SD resource path, and checkAppsFlyerTrackEvent reads it
 * from memory.
 */
package com.pelranor.sdk;

import android.app.Activity;
import android.util.Log;

import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;
import com.appsflyer.AppsFlyerProperties;
import com.ixlanor.domino.R;
import com.pelranor.common.AndroidApi;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class AppsFlyerApi{

    /**
     * Not final because Ini appends the SDK version to it, so later log lines carry the version.
     * Each further call to Ini appends it again.
     */
    private static String LOG_TAG = "AppsFlyerApi ";
    /**
     * Default key, kept only when the af_kname string resource is empty.
     */
    private static String AF_DEV_KEY = "YOUR_AF_DEV_KEY";
	private static final String HEX_TABLES = "0123456789ABCDEF";
	/**
	 * In-memory copy of the flag file. It stays null until getAppsFlyerTrackEvent parses the file
	 * or SaveAppsFlyerTrackEvent creates it.
	 */
	private static JSONObject m_jsonAFTrackEvent = null;
	
	public static final String CLICK_GAME = "click_game";
	public static final String REGISTER_ACCOUNT = "register_account";
	public static final String LOGIN_GAME = "login_game";
	public static final String PLAY_GAME = "play_game";
	public static final String EFFECTIVE_ACCOUNT = "effective_account";
	public static final String COMM_EVENT = "comm_event";
	public static final String DAILY_FIRST_LOGIN = "daily_first_login";
	public static final String GAME_RECHARGE = "game_recharge";
	public static final String USER_ID = "user_id";
	public static final String MAC = "mac";
	public static final String RECHARGE_ID = "recharge_id";
	public static final String AMOUNT = "amount";
	public static final String CURRENCY = "currency";
    
	/**
	 * Set by Ini and read by getUID and every track method. Before Ini it is null, so those calls
	 * throw inside their try blocks; the track methods only log, and getUID returns "".
	 */
	public static Activity m_MainContext;
    
    public static void Ini(Activity MainContext){
        try {
            m_MainContext = MainContext;
            
            // A missing resource throws here, so the whole of Ini is skipped and only logged.
            String KEY = MainContext.getString(R.string.af_kname);
            if(!KEY.isEmpty()) {
            	AF_DEV_KEY = KEY;
            }
           
            // The SDK calls these callbacks. Only the conversion-success callback forwards
            // anything, and the others just log.
            AppsFlyerConversionListener conversionListener = new AppsFlyerConversionListener() {
				
				@Override
				public void onConversionDataSuccess(Map<String, Object> conversionData) {
					for (String attrName : conversionData.keySet())
						Log.d(LOG_TAG, "onConversionDataSuccess: " + attrName + " = " + conversionData.get(attrName));
					
					// Map.toString gives "{key=value, ...}", not JSON. Even an empty map yields
					// "{}", which has length 2, so it is still forwarded with code 2.
					String data = conversionData.toString();
					if(data != null && data.length() > 0)
                    	SafeCallNative.nativeCallBackCommonData(2, data);
				}
				
				@Override
				public void onConversionDataFail(String errorMessage) {
					Log.d(LOG_TAG, "error onConversionDataFail: " + errorMessage);
				}
				
				@Override
				public void onAppOpenAttribution(Map<String, String> conversionData) {
					for (String attrName : conversionData.keySet())
						Log.d(LOG_TAG, "onAppOpenAttribution: " + attrName + " = " + conversionData.get(attrName));
				}
				
				@Override
				public void onAttributionFailure(String errorMessage) {
					Log.d(LOG_TAG, "error onAttributionFailure: " + errorMessage);
				}
			};
           
			AppsFlyerLib.getInstance().init(AF_DEV_KEY, conversionListener, MainContext.getApplicationContext());
			
			Log.d(LOG_TAG, "version: " + AppsFlyerLib.getInstance().getSdkVersion());
			
			// This comes after the version log line, so that line still shows the tag without the
			// version.
			LOG_TAG += AppsFlyerLib.getInstance().getSdkVersion();
			
			// The MAC address is set as customer user id only when none is stored yet, and this
			// happens before start so the id is in place when the SDK starts.
			String CustomerUserId = AppsFlyerProperties.getInstance().getString(AppsFlyerProperties.APP_USER_ID);
        	if(CustomerUserId == null || "".equals(CustomerUserId))
        		AppsFlyerLib.getInstance().setCustomerUserId(AndroidApi.GetMacAddr());
        	
            AppsFlyerLib.getInstance().start(MainContext.getApplication());
                       
        } catch (Exception e) {
            Log.d(LOG_TAG, "Ini Exception: " + e.getMessage());
        }
    }
    
	/**
	 * These three only expose SafeCallNative's loaded flag and queue size, the state behind the
	 * native callback used by the conversion listener.
	 */
	public static void notifySoLoaded() {
		SafeCallNative.setSoLoaded(true);
	}
	
	public static boolean isSoLoaded() {
		return SafeCallNative.isSoLoaded();
	}
	
	public static int getPendingNativeCallCount() {
		return SafeCallNative.getPendingQueueSize();
	}
    
    public static String getUID(){
    	String UID = "";
        try {
        	UID = AppsFlyerLib.getInstance().getAppsFlyerUID(m_MainContext.getApplicationContext());
        } catch (Exception e) {
            return "";
        }
        return UID;
    }

    public static String getSdkVersion(){
        try {
            return AppsFlyerLib.getInstance().getSdkVersion();
        } catch (Exception e) {
            return "";
        }
    }
    
    // The meaning of each argument depends on the event; they are passed through by position.
    public static void trackEvent(String event_name, String param1, String param2, String param3, String param4){
    	// Arguments map by position to each target. For example, trackEvent("comm_event",
    	// "level_up", "42", "aa:bb", null) logs an event named level_up with user_id 42. For
    	// game_recharge, param3 is the price and param4 the MAC. Unused trailing arguments are
    	// ignored.
    	try {
            if(CLICK_GAME.equals(event_name))
            	trackClickGame(param1);
            else if(REGISTER_ACCOUNT.equals(event_name)){
            	trackRegisterAccount(param1, param2);
            }
            else if(LOGIN_GAME.equals(event_name)){
            	trackLoginGame(param1, param2);
            }
            else if(PLAY_GAME.equals(event_name)){
            	trackPlayGame(param1, param2);
            }
            else if(EFFECTIVE_ACCOUNT.equals(event_name)){
            	trackEffectiveAccount(param1, param2);
            }
            else if(GAME_RECHARGE.equals(event_name)){
            	trackGameRecharge(param1, param2, param3, param4);
            }
            else if(COMM_EVENT.equals(event_name)){
            	trackCommEvent(param1, param2, param3);
            }
            else if(DAILY_FIRST_LOGIN.equals(event_name)){
            	trackDailyFirstLogin(param1, param2);
            }
            else{
                Log.d(LOG_TAG, "Unknown event: " + event_name);
            }
        }catch (Exception e) {
            Log.d(LOG_TAG, "trackEvent Exception: " + e.getMessage());
        }
    }
    
    /**
     * This is the only event that carries just the MAC, with no user id.
     */
    public static void trackClickGame(String mac){
    	try {
            Log.d(LOG_TAG, "trackClickGame mac: " + mac);

            Map<String, Object> eventValue = new HashMap<String, Object>();
            eventValue.put(MAC, mac);
            AppsFlyerLib.getInstance().logEvent(m_MainContext.getApplicationContext(), CLICK_GAME, eventValue);
        } catch (Exception e) {
            Log.d(LOG_TAG, "trackClickGame Exception: " + e.getMessage());
        }
    }
    
    public static void trackRegisterAccount(String user_id, String mac) {
    	try {
            Log.d(LOG_TAG, "trackRegisterAccount userId: " + user_id);

            Map<String, Object> eventValue = new HashMap<String, Object>();
            eventValue.put(USER_ID, user_id);
            eventValue.put(MAC, mac);
            AppsFlyerLib.getInstance().logEvent(m_MainContext.getApplicationContext(), REGISTER_ACCOUNT, eventValue);
        } catch (Exception e) {
            Log.d(LOG_TAG, "trackRegisterAccount Exception: " + e.getMessage());
        }
    }
    
    public static void trackLoginGame(String user_id, String mac){
    	try {
            Log.d(LOG_TAG, "trackLoginGame userId: " + user_id);

            Map<String, Object> eventValue = new HashMap<String, Object>();
            eventValue.put(USER_ID, user_id);
            eventValue.put(MAC, mac);
            AppsFlyerLib.getInstance().logEvent(m_MainContext.getApplicationContext(), LOGIN_GAME, eventValue);
        }catch (Exception e) {
            Log.d(LOG_TAG, "trackLoginGame Exception: " + e.getMessage());
        }
    }
    
    public static void trackDailyFirstLogin(String user_id, String mac){
    	try {
            Log.d(LOG_TAG, "trackDailyFirstLogin userId: " + user_id);

            Map<String, Object> eventValue = new HashMap<String, Object>();
            eventValue.put(USER_ID, user_id);
            eventValue.put(MAC, mac);
            AppsFlyerLib.getInstance().logEvent(m_MainContext.getApplicationContext(), DAILY_FIRST_LOGIN, eventValue);
        }catch (Exception e) {
            Log.d(LOG_TAG, "trackDailyFirstLogin Exception: " + e.getMessage());
        }
    }
    
    public static void trackPlayGame(String user_id, String mac){
    	try {
            Log.d(LOG_TAG, "trackPlayGame userId: " + user_id);

            Map<String, Object> eventValue = new HashMap<String, Object>();
            eventValue.put(USER_ID, user_id);
            eventValue.put(MAC, mac);
            AppsFlyerLib.getInstance().logEvent(m_MainContext.getApplicationContext(), PLAY_GAME, eventValue);
        }catch (Exception e) {
            Log.d(LOG_TAG, "trackPlayGame Exception: " + e.getMessage());
        }
    }
    
    public static void trackEffectiveAccount(String user_id, String mac){
    	try {
            Log.d(LOG_TAG, "trackEffectiveAccount userId: " + user_id);

            Map<String, Object> eventValue = new HashMap<String, Object>();
            eventValue.put(USER_ID, user_id);
            eventValue.put(MAC, mac);
            AppsFlyerLib.getInstance().logEvent(m_MainContext.getApplicationContext(), EFFECTIVE_ACCOUNT, eventValue);
        }catch (Exception e) {
            Log.d(LOG_TAG, "trackEffectiveAccount Exception: " + e.getMessage());
        }
    }
    
    /**
     * With Price "9.99", amount becomes the hex of its bytes, "392E3939", and af_revenue becomes
     * 9.99f in USD. A non-numeric Price throws NumberFormatException at Float.valueOf, and a null
     * Price throws at getBytes, so no event is logged in either case.
     */
    public static void trackGameRecharge(String user_id, String recharge_id, String Price, String mac){
    	try {
            Log.d(LOG_TAG, "trackGameRecharge userId: " + user_id + " rechargeId: " + recharge_id + " Price: " + Price);
            
            Map<String, Object> eventValue = new HashMap<String, Object>();
            eventValue.put(USER_ID, user_id);
            eventValue.put(RECHARGE_ID, recharge_id);
            eventValue.put(AMOUNT, GetHexString(Price.getBytes()));
            eventValue.put("af_revenue", Float.valueOf(Price));
            eventValue.put(CURRENCY, "USD");
            eventValue.put(MAC, mac);
            AppsFlyerLib.getInstance().logEvent(m_MainContext.getApplicationContext(), GAME_RECHARGE, eventValue);
        }catch (Exception e) {
            Log.d(LOG_TAG, "trackGameRecharge Exception: " + e.getMessage());
        }
    }
    
    /**
     * Unlike the other track methods, the event name comes from the caller and is not one of the
     * constants.
     */
    public static void trackCommEvent(String event_name, String user_id, String mac){
    	try {
            Log.d(LOG_TAG, "trackCommEvent userId: " + user_id);
            
            Map<String, Object> eventValue = new HashMap<String, Object>();
            eventValue.put(USER_ID, user_id);
            eventValue.put(MAC, mac);
            AppsFlyerLib.getInstance().logEvent(m_MainContext.getApplicationContext(), event_name, eventValue);
        }catch (Exception e) {
            Log.d(LOG_TAG, "trackCommEvent Exception: " + e.getMessage());
        }
    }
    
    /**
     * Returns true only when the flags are loaded, the key exists, and its value as a string
     * equals value. optString turns stored numbers into text, and a null value always gives false.
     */
    public static boolean checkAppsFlyerTrackEvent(String key, String value){
    	boolean bResult = false;
    	try {
    		if(m_jsonAFTrackEvent != null && m_jsonAFTrackEvent.has(key)){
    			if(m_jsonAFTrackEvent.optString(key).equals(value)){
    				bResult = true;
    			}
    		}
        }catch (Exception e) {
            Log.d(LOG_TAG, "checkAppsFlyerTrackEvent Exception: " + e.getMessage());
        }
    	return bResult;
    } 

    /**
     * A missing file leaves m_jsonAFTrackEvent unchanged. Content that is not valid JSON throws in
     * the JSONObject constructor, and the previous object is kept.
     */
    public static void getAppsFlyerTrackEvent(){
    	try {
    		File file = new File(AndroidApi.GetSDResPath() + "AppsFlyer.cf");
    		if(file.exists()){
        		FileInputStream fIn = new FileInputStream(file);
        		// The buffer is sized by available(), which for a local file is its remaining
        		// length, and the whole file is read in one call.
        		byte[] byteBuffer = new byte[fIn.available()];
                fIn.read(byteBuffer);
                fIn.close();
                String content = new String(byteBuffer, "UTF-8");
                Log.d(LOG_TAG, "getAppsFlyerTrackEvent Success " + content);
                
                m_jsonAFTrackEvent = new JSONObject(content);
        	}
        }catch (Exception e) {
            Log.d(LOG_TAG, "getAppsFlyerTrackEvent Exception: " + e.getMessage());
        }
    }
    
    /**
     * The key is added to the in-memory object, and the whole object is then rewritten. If
     * getAppsFlyerTrackEvent was not called first, the object starts empty and the saved file
     * holds only this key.
     */
    public static void SaveAppsFlyerTrackEvent(String key, String value){
    	try {
    		File file = new File(AndroidApi.GetSDResPath() + "AppsFlyer.cf");
    		// 先写新文件，写好后再替换旧文件，写失败时旧文件保留
    		File fileNew = new File(AndroidApi.GetSDResPath() + "AppsFlyer.cf.new");
    		if(fileNew.exists())
    			fileNew.delete();
			
    		fileNew.createNewFile();
    		
    		if(m_jsonAFTrackEvent == null)
    			m_jsonAFTrackEvent = new JSONObject();
    		
    		// Putting a key that already exists replaces its old value.
    		m_jsonAFTrackEvent.put(key, value);
    		
    		// The try-with-resources block closes the stream before the rename, so all bytes are
    		// flushed to the .new file first.
    		try (FileOutputStream fStream = new FileOutputStream(fileNew, false)) {
    			fStream.write(m_jsonAFTrackEvent.toString().getBytes("UTF-8"));
    		}
    		fileNew.renameTo(file);
			
			Log.d(LOG_TAG, "SaveAppsFlyerTrackEvent Success " + m_jsonAFTrackEvent.toString());
        }catch (Exception e) {
            Log.d(LOG_TAG, "SaveAppsFlyerTrackEvent Exception: " + e.getMessage());
        }
    }
    
    /**
     * Each byte becomes two uppercase digits, high nibble first; an empty array gives "". Masking
     * with 240 before shifting keeps negative bytes in range. For example, (byte)0xF0 is -16, &
     * 240 gives 240, and >> 4 gives 15, 'F'. 0x2E splits into 2 and 14, giving "2E".
     */
    public static String GetHexString(byte[] raw) {
        final int N = raw.length;
        final StringBuilder hex = new StringBuilder(2 * N);
        for (int i = 0; i < N; ++i) {
            final byte b = raw[i];
            final int l = (b & 240) >> 4;
            final int r = b & 15;
            hex.append(HEX_TABLES.charAt(l));
            hex.append(HEX_TABLES.charAt(r));
        }
        Log.d(LOG_TAG, "GetHexString hex: " + hex.toString());
        return hex.toString();
    }
}
