/*
 * Static helpers for a cocos2d Android game. They load a color table, build wrapped text labels
 * with a shadow or outline, store player data in SharedPreferences with typed and "key:subvalue"
 * accessors, merge rectangles, and talk to a remote HTTP service. A request starts in
 * sendISCPingWithExtra, which fills m_dictISCParams from genericParameters. sendISCStandardRequest
 * builds the query URL and localSendISCRequest fetches it on a new thread. processISCResponse then
 * parses the XML and walks its elements, and processISCMessage routes each leaf text to a handler
 * that may show an AlertDialog or set a stored flag. init must run before the color and preference
 * calls, and a ping must run before the other send methods, since these read static fields that
 * only those calls fill.
 */
package com.bellelix.fingerzilla;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Debug;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.cocos2d.nodes.CCLabel;
import org.cocos2d.opengl.CCTexture2D;
import org.cocos2d.types.CGPoint;
import org.cocos2d.types.CGRect;
import org.cocos2d.types.CGSize;
import org.cocos2d.types.ccColor3B;
import org.cocos2d.types.ccColor4B;
import org.cocos2d.utils.PlistParser;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Every member is static, so the color table, preference handles and request parameters are one
 * shared set for the whole process.
 */
public class UtilityManager
{
    // -----------------------------------------------------------------------
    
    static Dictionary m_dictColors;
    
    // load the color table from colors.plist and open the saved user data
    public static void init()
    {
    	// The parsed plist is wrapped so that getColor can look up one nested dictionary per color
    	// name.
    	m_dictColors = new Dictionary(PlistParser.parse("colors.plist"));
    	// Opens the preferences through MainActivity.getMainActivity(), so the main activity must
    	// already exist when init runs.
    	initUserDefaults();
    }     

    
    // return RGB color triplet (as ccColor3B) for dictionary value stored in colors.plist
    public static ccColor3B getColor(String strColor)
    {
    	// m_dictColors is null until init has run, so calling this earlier throws.
    	Dictionary dictEntry = m_dictColors.getDictionary(strColor);	
        
        // An unknown color name returns null, and a missing channel key defaults to 0. For
        // example, an entry holding only red=255 gives (255,0,0).
        ccColor3B color = null;
        
        if ( dictEntry != null ) {
            int nRed = dictEntry.getInt("red", 0);
            int nGreen = dictEntry.getInt("green", 0);
            int nBlue = dictEntry.getInt("blue", 0);
        	color = new ccColor3B(nRed,nGreen,nBlue);        
        }
        return color;
    }
    
    /**
     * Same lookup as getColor, but with alpha fixed at 255 so the color is fully opaque.
     */
    public static ccColor4B getColorAs4B(String strColor)
    {
    	Dictionary dictEntry = m_dictColors.getDictionary(strColor);	
        
        ccColor4B color = null;
        
        if ( dictEntry != null ) {
            int nRed = dictEntry.getInt("red", 0);
            int nGreen = dictEntry.getInt("green", 0);
            int nBlue = dictEntry.getInt("blue", 0);
        	color = new ccColor4B(nRed,nGreen,nBlue,255);        
        }
        return color;
    }
    
    
    
    // create a CCLabel populated with multi-line/multi-word wrapped text
    static CCLabel createTextRegion(String strText, CGSize sizeRegion, float flFontSize)
    {
        // The default is a single offset drop shadow rather than a four-way outline.
        return createTextRegion(strText, sizeRegion, flFontSize, false);
    }
    static CCLabel createTextRegion(String strText, CGSize sizeRegion, float flFontSize, boolean fOutline)
    {
    	String strFont = "sans";
        // The label height comes from measuring with the same font and size, while the width stays
        // the region's width.
        CGSize sizeText = getTextSize(strText, sizeRegion, strFont, flFontSize);
        CCLabel labelText = CCLabel.makeLabel(strText, sizeText, CCLabel.TextAlignment.LEFT, strFont, flFontSize);
        // Anchoring at top-center makes the label hang down from its position, so extra wrapped
        // lines grow downward.
        labelText.setAnchorPoint(CGPoint.ccp(0.5f, 1.0f));

        if ( !fOutline )
        {
        	// The shadow is an identical black copy added at z -1 so it draws behind the text.
        	// With anchor (0,0), its position is relative to the parent's bottom-left corner, so
        	// (1,-1) shifts it one unit right and one down.
        	CCLabel labelTextShadow = CCLabel.makeLabel(strText, sizeText, CCLabel.TextAlignment.LEFT, strFont, flFontSize);
        	labelTextShadow.setColor(ccColor3B.ccc3(0,0,0));
        	labelTextShadow.setAnchorPoint(CGPoint.ccp(0.0f,0.0f));
        	labelTextShadow.setPosition(CGPoint.ccp(1.0f,-1.0f));
        	labelText.addChild(labelTextShadow, -1);
        }
        else
        {
        	// Outline mode adds four black copies at the diagonal offsets (-1,-1), (-1,1), (1,-1)
        	// and (1,1), each behind the main text, which gives a one-unit border all round.
        	for (int x=-1; x <= 1; x+=2)
        		for (int y=-1; y <= 1; y+=2)
        		{
                	CCLabel labelTextShadow = CCLabel.makeLabel(strText, sizeText, CCLabel.TextAlignment.LEFT, strFont, flFontSize);
                	labelTextShadow.setColor(ccColor3B.ccc3(0,0,0));
                	labelTextShadow.setAnchorPoint(CGPoint.ccp(0.0f,0.0f));
                	labelTextShadow.setPosition(CGPoint.ccp(x,y));
                	labelText.addChild(labelTextShadow, -1);
        		}
        }
        
        return labelText;
    }

    
    //  size of the region needed to show the wrapped text
    public static CGSize getTextSize(String strText, CGSize sizeRegion, String strFont, float flFontSize)
    {
    	// Measurement uses the bold style of the named family, while the label itself is only
    	// given the family name.
    	Typeface typeface = Typeface.create(strFont, android.graphics.Typeface.BOLD);
    	Paint textPaint = new Paint();
        textPaint.setTypeface(typeface);
        textPaint.setTextSize(flFontSize);
        textPaint.setAntiAlias(true);
        
        //  a line element of inter-line spacing making the line height larger than font height
        int nSpacing = (int) Math.ceil ((-1 * textPaint.ascent() + textPaint.descent()) * 0.1f);
        // The per-line advance is the truncated font height plus the spacing. With the numbers
        // above this is 38 + 4 = 42.
        int nAdvance = (int) (-1 * textPaint.ascent() + textPaint.descent()) + nSpacing;
        // WrapText breaks the text into lines that fit the region width with this paint; the
        // number of lines drives the height.
        ArrayList<String> alString = CCTexture2D.WrapText(textPaint, strText, sizeRegion.width);
        // The height is one ascent plus one advance per line. Three lines with the numbers above
        // give 30 + 42 * 3 = 156.
        float flTotalHeight = -1 * textPaint.ascent() + nAdvance * alString.size();

        CGSize sizeText = CGSize.make(sizeRegion.width, flTotalHeight);
        
        return sizeText;
    }

    public static String getFormattedNumber(int nValue)
    {
    	// "%,d" uses the default locale's grouping; in a US locale, 1234567 becomes "1,234,567".
    	return String.format("%,d", nValue);
    }
    public static String getFormattedNumber(float flValue)
    {
    	// "%,f" always prints six decimals, so 1234.5 becomes "1,234.500000" in a US locale.
    	return String.format("%,f", flValue);
    }        

    /**
     * Returns the same family name that createTextRegion uses.
     */
    public static String getDefaultFontCachedFast()
    {
    	return "sans";
    }
    
    // -----------------------------------------------------------------------
    //  Save/Load User Data (wrapping Android-specific stuff)

    static SharedPreferences sUserDefaults;
    /**
     * One editor is shared by every setter. Each setter calls commit, which writes synchronously
     * and whose boolean result is ignored here.
     */
    static SharedPreferences.Editor sUserDefaultsEditor;
    
    private static void initUserDefaults()
    {
    	// The "userdefaults" file is opened in private mode, so only this app reads it.
    	sUserDefaults = MainActivity.getMainActivity().getSharedPreferences("userdefaults",Context.MODE_PRIVATE);
    	sUserDefaultsEditor = sUserDefaults.edit();
    }

    static boolean getContentStatusForKey(String strKey)
    {
    	// A missing key reads as false.
    	return sUserDefaults.getBoolean(strKey, false);	
    }

    static void setContentStatusForKey(String strKey, boolean fActive)
    {
    	sUserDefaultsEditor.putBoolean(strKey, fActive);
        sUserDefaultsEditor.commit();
    }

    /**
     * contains matches a key of any stored type, not only booleans.
     */
    static boolean doesContentStatusExistForKey(String strKey)
    {
    	return sUserDefaults.contains(strKey);
    }
           
    
    //  a value may have been stored as a float; read it back as an int
    static int getContentIntForKey(String strKey)
    {
    	// getInt throws ClassCastException when the key holds a float, and the fallback truncates
    	// toward zero, so 2.9 reads as 2. A missing key gives 0.
    	int i;
        try {
            i = sUserDefaults.getInt(strKey, 0);
        }
        catch (ClassCastException e) {
            //got a float
            i = (int) sUserDefaults.getFloat(strKey, 0f);
        }
    	return i;
    }

    static void setContentIntForKey(String strKey, int nValue)
    {
    	sUserDefaultsEditor.putInt(strKey, nValue);
        sUserDefaultsEditor.commit();
    }
    
    static boolean doesContentIntExistForKey(String strKey)
    {
    	// The check ignores the stored type, so int, float and boolean existence all share the
    	// same test.
    	return doesContentStatusExistForKey(strKey);
    }
        
    static float getContentFloatForKey(String strKey)
    {
    	// This has no fallback like getContentIntForKey, so a key stored as an int makes
    	// SharedPreferences throw ClassCastException here.
    	return sUserDefaults.getFloat(strKey, 0f);
    }
    
    //  returns (oldvalue + flValue)
    static float adjustContentFloatForKey(String strKey, float flValue)
    {
    	// A missing key starts from 0. For example, adjusting by 2.5 stores and returns 2.5. The
    	// key is always written back as a float, and getContentIntForKey can still read it through
    	// its fallback.
    	float flOld = getContentFloatForKey(strKey);
    	float flNew = flOld + flValue;
    	setContentFloatForKey(strKey, flNew);
    	return flNew;
    }

    static void setContentFloatForKey(String strKey, float flValue)
    {
    	// A null key is silently ignored here, while the other setters pass it straight to the
    	// editor.
    	if ( strKey != null )
    	{
        	sUserDefaultsEditor.putFloat(strKey, flValue);
            sUserDefaultsEditor.commit();
    	}
    }
    
    static boolean doesContentFloatExistForKey(String strKey)
    {
    	return doesContentStatusExistForKey(strKey);
    }
                
    static String getContentStringForKey(String strKey)
    {
    	// Returns null when the key is absent.
    	return sUserDefaults.getString(strKey, null);
    }

    static void setContentStringForKey(String strKey, String strValue)
    {
    	sUserDefaultsEditor.putString(strKey, strValue);
        sUserDefaultsEditor.commit();
    }

    //  for convenience when changing types at a later date or saving a float value...
    static boolean doesContentExistForKey(String strKey)
    {
    	// This is the same untyped contains check, so it is true for a key of any type.
    	return doesContentIntExistForKey(strKey);
    }
        
    static void removePrefForKey(String strKey)
    {
    	// The removal is committed at once, like every setter.
    	sUserDefaultsEditor.remove(strKey);
    	sUserDefaultsEditor.commit();
    }
    
    //  save key-value pair with key prefix as dictionary-like entry (key:subvalue)
    //  e.g., data for key bazooka, with keysubvalue 'count'
    static String getSubvalueKey(String strKey, String strSubvalue)
    {  
    	// For example, ("bazooka", "count") gives the key "bazooka:count".
    	return strKey + ":" + strSubvalue;
    }
    
    static int getContentSubvalueForKey(String strKey, String strSubvalue)
    {
    	String strFull = getSubvalueKey(strKey, strSubvalue);
    	// Reads through getContentIntForKey, so a subvalue stored as a float is truncated and a
    	// missing one reads as 0.
    	return getContentIntForKey(strFull);
    }
    
    static void setContentSubvalueForKey(String strKey, String strSubvalue, int nValue)
    {
    	String strFull = getSubvalueKey(strKey, strSubvalue);
    	setContentIntForKey(strFull, nValue);
    }   
    
    //  increment value of keysubvalue for key, return resulting subvalue
    static int adjustContentSubvalueForKey(String strKey, String strSubvalue, int nDelta)
    {
    	int nOld = getContentSubvalueForKey(strKey,strSubvalue);
    	int nNew = nOld + nDelta;
    	// The result is clamped at zero. For example, a stored 1 with delta -3 gives -2, so 0 is
    	// stored and returned.
    	nNew = Math.max(0,nNew);
    	setContentSubvalueForKey(strKey, strSubvalue, nNew);
    	return nNew;
    }    

    
    // -----------------------------------------------------------------------
    //  Feature Managament
    

    static int getLimitedKeyCount(String strKey)
    {
    	// The limited-use count for a feature lives under the "count" subvalue of its key.
    	return getContentSubvalueForKey(strKey,"count");
    }

    static int decrementLimitedKey(String strKey)
    {
    	// This decrements by one, clamped at zero. When fewer than one use remains, the boolean
    	// stored under the bare key is set false. A count of 1 becomes 0 and turns the feature
    	// off; a count of 0 stays 0 and writes false again.
    	int nRemaining = adjustContentSubvalueForKey(strKey,"count",-1);
    	if ( nRemaining < 1 ) setContentStatusForKey(strKey,false);
    	return nRemaining;
    }
    
    
//  ---------------------------------------------------------------------
    
    //  smallest CGRect such that rectA, rectB are contained
    public static CGRect rectAddRect(CGRect rectA, CGRect rectB)
    {
        // Each axis takes the smaller origin. The size is the larger of two extents: from that
        // origin to the far edge of the other rect, and the nearer rect's own size. For example, A
        // at x=0 w=10 and B at x=5 w=3 give x=0 and width max(5+3, 10) = 10.
        CGRect rectNew = new CGRect();
        
        if ( rectA.origin.x < rectB.origin.x ) {
            rectNew.origin.x = rectA.origin.x;
            rectNew.size.width = Math.max(rectB.origin.x - rectA.origin.x + rectB.size.width, rectA.size.width);
        }
        else {
            rectNew.origin.x = rectB.origin.x;
            rectNew.size.width = Math.max(rectA.origin.x - rectB.origin.x + rectA.size.width, rectB.size.width);
        }
        // The same union rule on the vertical axis. Equal origins take the else branch, which
        // gives the same result.
        if ( rectA.origin.y < rectB.origin.y ) {
            rectNew.origin.y = rectA.origin.y;
            rectNew.size.height = Math.max(rectB.origin.y - rectA.origin.y + rectB.size.height, rectA.size.height);
        }
        else {
            rectNew.origin.y = rectB.origin.y;
            rectNew.size.height = Math.max(rectA.origin.y - rectB.origin.y + rectA.size.height, rectB.size.height);
        }
        
        return rectNew;
    }

    // -----------------------------------------------------------------------
    // Networking
    
    public static boolean isNetworkAvailable() {
        // getActiveNetworkInfo returns null when no network is active, so this reports false
        // without connecting to any host.
        ConnectivityManager cm = (ConnectivityManager) MainActivity.getMainActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        // if no network is available networkInfo will be null, otherwise check if we are connected
        if (networkInfo != null) {
            return networkInfo.isConnected();
        } 
        return false;
    }    

    /**
     * Hashes the string's bytes in the platform default charset. The 16-byte digest becomes 32
     * lowercase hex characters.
     */
    public static String md5sum (String plainStr) {
        MessageDigest md5digester = null;
        try
        {
        	md5digester = MessageDigest.getInstance("MD5");
        }
        catch (NoSuchAlgorithmException e)
        {
        }
        byte[] sum = md5digester.digest(plainStr.getBytes());  

        String strSum = UtilityManager.bytesToHexString(sum);
        return strSum;
    } 

    public static String bytesToHexString(byte[] bytes) {
        String hexArray = "0123456789abcdef";
        String hexStr = "";
        // Each signed byte is mapped to 0-255, then its high and low nibbles each pick one hex
        // digit. For example, byte -1 becomes 255 and gives "ff", and byte 10 gives "0a".
        for ( int nIndex = 0; nIndex < bytes.length; nIndex++ ) {
            int v = bytes[nIndex];
            if ( v < 0 ) v = 256 + v;
            hexStr += hexArray.charAt( v >> 4 );
            hexStr += hexArray.charAt( v & 0xf );
        }
        return hexStr;
    }

    
    /**
     * The app name goes both into the hashed keys and into every request's AppName parameter.
     */
    static final String ISC_APP_NAME = "FzAndroid";
  
    // md5 of device tag, shared secret and app name
    public static String generateConnectKey ()
    {  
        // The device tag is already an MD5 hex string, and the joined "tag:secret:appname" string
        // is hashed again.
        String strTag = deviceUniqueIdentifier(); 
        String strKey = strTag + ":" + ISC_SECRET + ":" + ISC_APP_NAME; 

        strKey = md5sum(strKey);
        return strKey;
    }

    // md5 of the device id (if readable) and the android id
    public static String deviceUniqueIdentifier () {
      // If the telephony lookup throws, deviceId stays empty and only the Android ID feeds the
      // hash. String concatenation turns a null device id into the text "null".
      String deviceId = "";
      try {
          TelephonyManager mTelephonyMgr;
          mTelephonyMgr = (TelephonyManager) MainActivity.getMainActivity().getSystemService(Context.TELEPHONY_SERVICE); 
          deviceId += mTelephonyMgr.getDeviceId();
          // IMEI which requires READ_PHONE_STATE
      } catch (Exception e) {}
      deviceId += Settings.Secure.getString(MainActivity.getMainActivity().getContentResolver(), 
                                            Settings.Secure.ANDROID_ID);
      // Hashing gives a fixed 32-character tag whatever the raw ids look like.
      deviceId = md5sum(deviceId);
      return deviceId;
    }
    
    public static String generateValueKey (int nValue) {
    	// Chains the connect key, secret, app name and the given number into one MD5.
    	// ISCredeemedRewards compares this against the hash the server sends with a count.
    	String strKey = generateConnectKey();
        String strValue = strKey + ":" + ISC_SECRET + ":" + ISC_APP_NAME 
                + ":" + nValue;
        strValue = md5sum(strValue);
        return strValue;
    }

    /**
     * Cached after the first successful lookup. A failed lookup returns "" and leaves the cache
     * empty, so the next call tries again.
     */
    static String version; // cached app version code
    public static String getVersion() {
        String ver;
        if ( version != null ) {
            ver = version;
        }
        else {
            ver = "";
            try {
        		Context context = MainActivity.getMainActivity();
        		PackageManager pm = context.getPackageManager();
        		PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
        		// versionCode is an integer, so it is stored as its decimal string.
        		version = "" + pi.versionCode;
        		ver = version;
        	}
        	catch (Exception e) {
    	        //couldn't get version
    		}
        }
        return ver;
    }
    
    
    static final int MAX_RESPONSE_LENGTH;
    static final String ISC_NAME_DEVICE_TAG;
    static final String ISC_NAME_APP_NAME;
    static final String ISC_NAME_DEVICE_TYPE;
    static final String ISC_NAME_DEVICE_OS_VERSION;
    static final String ISC_NAME_APP_VERSION;
    static final String ISC_NAME_KEY;
    static final String ISC_NAME_PURCHASED;
    static final String ISC_NAME_DEVICE_HARDWARE;
    static final String ISC_NAME_SCORE;
    static final String ISC_NAME_NICKNAME;
    static final String ISC_NAME_COUPON;
    static final String ISC_SECRET;
    static final String ISC_NAME_LIBRARY_VERSION;
    static final String ISC_MAIN_URL;
    static final String ISC_PING_SNIP;
    static final String ISC_FRIENDREQ_SNIP;
    static final String ISC_APPSREQ_SNIP;
    static final String ISC_MESSAGEREQ_SNIP;
    static final String ISC_REWARDSREQ_SNIP;
    static final String ISC_COUPONREQ_SNIP;
    static final String ISC_COUPONUSE_SNIP;
    static final String ISC_COUPONREDEEM_SNIP;
    static final String ISC_COUPONCLEAR_SNIP;
    static final String ISC_COUPON_SUCCESS;
    static final String ISC_COUPON_FAILED;
            
    /**
     * Only sendISCPingWithExtra assigns this map. sendISCStandardRequest and
     * sendISCGetRewardsRequest read it, so they reuse the values from the last ping.
     */
    private static HashMap<String, String> m_dictISCParams;

    static {
    	MAX_RESPONSE_LENGTH = 10000;
		ISC_NAME_DEVICE_TAG = "DeviceTag";
		ISC_NAME_APP_NAME = "AppName";
		ISC_NAME_DEVICE_TYPE = "DeviceType";
		ISC_NAME_DEVICE_OS_VERSION = "DeviceOS";
		ISC_NAME_APP_VERSION = "AppVersion";
		ISC_NAME_KEY = "ConnectKey";
		ISC_NAME_PURCHASED = "Purchased";
		ISC_NAME_DEVICE_HARDWARE = "DeviceHardware";
		ISC_NAME_SCORE = "Score";
		ISC_NAME_NICKNAME = "Nickname";
		ISC_NAME_COUPON = "Coupon";
		ISC_SECRET = "YOUR_ISC_SECRET";
		ISC_NAME_LIBRARY_VERSION = "ConnectVersion";
		// The system property "isc.url" can override the base URL. The request paths below have no
		// leading slash, so the base must end with one.
		ISC_MAIN_URL = System.getProperty("isc.url", "http://service.example/");
		ISC_PING_SNIP = "chatter/pingme.php";
		ISC_FRIENDREQ_SNIP = "chatter/request_friends.php";  
		ISC_APPSREQ_SNIP = "chatter/request_apps.php";
		ISC_MESSAGEREQ_SNIP = "chatter/request_messages.php"; 
		ISC_REWARDSREQ_SNIP = "chatter/request_rewards.php";
		ISC_COUPONREQ_SNIP = "chatter/request_coupon.php";
		ISC_COUPONUSE_SNIP = "chatter/use_coupon.php";
		ISC_COUPONREDEEM_SNIP = "chatter/redeem_coupons.php";
		ISC_COUPONCLEAR_SNIP = "chatter/clear_coupons.php";
		ISC_COUPON_SUCCESS = "ISCcouponSuccess";
		ISC_COUPON_FAILED = "ISCCouponFailed";
    }
    
    public static HashMap<String, String> genericParameters() {
        // generateConnectKey below computes the device identifier a second time internally.
        String deviceTag = deviceUniqueIdentifier(); 
    	String type = Build.MANUFACTURER;
        String os = "" + Build.VERSION.SDK_INT;
        String appName = ISC_APP_NAME; 
        String appVersion = getVersion(); 
        String connectKey = generateConnectKey();
        // A float formats as "1.0" when joined to a string.
        float libraryVersion = 1.0f;
        
        String hardware = Build.MODEL;
        
        // The lifetime score comes from MainActivity at the moment the map is built.
        String score = "" + MainActivity.getScoreForLifetime();
        
        // The nickname is the first Google account name, or a fixed name when no such account
        // exists.
        String nick = getEmail();
        if ( nick == null ) nick = "FzAndroid Player";

        // Free text goes into request URLs, so it is URL-encoded here.
        HashMap<String, String> genericDict = new HashMap<String, String>();

        // The tag, connect key and OS level are hex or digits, and the app name is a constant, so
        // these values go in unencoded.
        genericDict.put(ISC_NAME_DEVICE_TAG, deviceTag);
        genericDict.put(ISC_NAME_DEVICE_TYPE, Uri.encode(type));
        genericDict.put(ISC_NAME_DEVICE_OS_VERSION, os);
        genericDict.put(ISC_NAME_APP_NAME, appName);
        genericDict.put(ISC_NAME_APP_VERSION, Uri.encode(appVersion));
        genericDict.put(ISC_NAME_LIBRARY_VERSION, "" + libraryVersion);
        genericDict.put(ISC_NAME_KEY, connectKey);
        genericDict.put(ISC_NAME_DEVICE_HARDWARE, Uri.encode(hardware));
        genericDict.put(ISC_NAME_SCORE, score);
        genericDict.put(ISC_NAME_NICKNAME, Uri.encode(nick));

        return genericDict;
    }
    
    public static void localSendISCRequest(final String strRequest)
    {
        // The reachability check runs on the caller's thread. When offline, the request is only
        // logged and never sent.
        boolean fCouldReachHost = isNetworkAvailable();
        if ( !fCouldReachHost )
        {
        	Log.d("FZ", "ISC - Network unavailable.");
        }        
        else
        {
	    	// Each request gets its own thread, so network I/O stays off the UI thread. The call
	    	// returns at once, and results arrive only through processISCResponse.
	    	new Thread() {
				@Override
				public void run()
				{
	                URL url; 
	                try
	                {
	                    url = new URL(strRequest);
	                }
	                catch (MalformedURLException e)
	                {
	                    Log.e("FZ", "Bad URL: " + strRequest, e);
	                	return;
	                }
	
	                HttpURLConnection conn = null;
	                try
	                {	            
	                    conn = (HttpURLConnection)url.openConnection();
	                    conn.setUseCaches(false);
	                    conn.setDoInput(true);
	                    // Only a connect timeout of 15 seconds is set on the connection.
	                    conn.setConnectTimeout(15*1000);
	
	                    conn.connect();
	                    int responseCode = conn.getResponseCode();
	                    
	                    // For 4xx and 5xx codes, HttpURLConnection throws here, so those responses
	                    // end in the IOException handler rather than the code check below.
	                    InputStream inputStream = new BufferedInputStream(conn.getInputStream());
	                    DataInputStream dataInputStream = new DataInputStream(inputStream);
	                    InputStreamReader inputStreamReader = new InputStreamReader(dataInputStream);
	
	                    BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
	                    StringBuilder stringBuilder = new StringBuilder();
	                    String responseLine;
	                    // readLine strips the line breaks, so the body is joined with no separator
	                    // between lines.
	                    while ( (responseLine = bufferedReader.readLine()) != null )
	                    {
	                        stringBuilder.append(responseLine);
	                    }
	                    String response = stringBuilder.toString();
	                    
	                    // Other non-200 codes log the body and skip parsing.
	                    if ( responseCode != 200 ) 
	                    {
	                        Log.e("FZ", "bad url responsecode: " + responseCode);
	                        Log.e("FZ", "url response: " + response);
	                        return;
	                    }
	                    // Parsing and message handling run on this background thread. alertView
	                    // posts its dialog to the UI thread, so handlers can show alerts from
	                    // here.
	                    processISCResponse(response);               
	                }
	                catch (IOException e)
	                {
	                    Log.d("FZ", "Error making URL request", e);
	                }
	                catch(Exception e)
	                {
	                    Log.d("FZ", "Some other error making URL request", e);
	                }
	                finally
	                {
	                    // The connection is released on every path once it has been opened,
	                    // including the early return for a bad code.
	                    if (conn != null)
	                        conn.disconnect();
	                }
				}
	   		}.start();
        }
    }

    private static void processISCResponse (final String response) {

        try
        {
                // parseXML returns null on a parse failure, so the next line throws and the catch
                // below logs the raw response. A document without a BelleLixResponse element also
                // ends there.
                Document doc = parseXML(response);
                // find the root element
                Node rootNode = doc.getElementsByTagName("BelleLixResponse").item(0);
                // get its children
                NodeList firstChildren = rootNode.getChildNodes();

                // Only element children are handled; whitespace text between them is skipped.
                for ( int i = 0; i < firstChildren.getLength(); i++ )
                {
                    Node firstChild = firstChildren.item(i);
                    if ( firstChild.getNodeType() == Node.ELEMENT_NODE )
                    {
                        // element children are walked recursively; text is only
                        // read from nodes whose single child is a text node
                        processISCElementNode(firstChild);
                    }
                }
        }
        catch (Exception e )
        {
            Log.e("FZ", "Error processing response: " + response, e);
        }
    }


    /**
     * Walks the tree depth-first. Each element whose only child is text yields one
     * processISCMessage call with the element's name.
     */
    private static void processISCElementNode (Node node) {

        Node secondChild;
        
        String nodeName = node.getNodeName();
        NodeList secondChildren = node.getChildNodes();
        for ( int n = 0; n < secondChildren.getLength(); n++ ) {
            secondChild = secondChildren.item(n);
            if ( secondChild != null ) { 
                // Text is read only when the element has exactly one child. For example,
                // <MessageEntry>abc</MessageEntry> gives ("MessageEntry", "abc"). An empty element
                // has no children and gives no message. In an element with mixed content, only the
                // element children are followed.
                if ( secondChild.getNodeType() == Node.TEXT_NODE && secondChildren.getLength() == 1 ) {
                    String text = secondChild.getNodeValue();
                    if ( text == null ) text = "";
                    processISCMessage(nodeName, text);
                }
                else if ( secondChild != null && secondChild.getNodeType() == Node.ELEMENT_NODE ) {
                    processISCElementNode(secondChild);
                }
            }
        }
    }

    /**
     * Routes by exact element name in document order. Names without a branch are logged as
     * unrecognized.
     */
    private static void processISCMessage( String messageName, String messageText ) {
        // add some stuff to the local state
        // or pop up the appropriate alert view

        if ( messageName.equals("RequestCouponSuccess") ) {
            ISCmailReward(messageText);
        }
        else if ( messageName.equals("RequestCouponFailed") ) {
            ISCdisplayError(messageName, messageText);
        }
        else if ( messageName.equals("UseCouponSuccess") ) {
            ISCusedReward(messageText);
        }
        else if ( messageName.equals("UseCouponFailed") ) {
            ISCdisplayError(messageName, messageText);
        }
        else if ( messageName.equals("ClearCouponSuccess") ) {
            ISCdisplayError(messageName, messageText);
        }
        else if ( messageName.equals("RedeemOwnCouponSuccess") ) {
            ISCredeemedRewards(messageText);
        }
        else if ( messageName.equals("RedeemOwnCouponFailed") ) {
            // no action
        }
        else if ( messageName.equals("RequestFriendsSuccess") ) {
            // not implemented
        }
        else if ( messageName.equals("RequestFriendsFailed") ) {
            // not implemented
        }
        else if ( messageName.equals("FriendEntry") ) {
            // split but otherwise unused
            String[] arrFriend = messageText.split(":");
            int length = arrFriend.length;
        }
        else if ( messageName.equals("RequestAppsSuccess") ) {
            // Clears the app list. Because handling follows document order, AppEntry elements that
            // come after this element add to the fresh list.
            MainActivity.appsClear();
        }
        else if ( messageName.equals("RequestAppsFailed") ) {
            // keep the old app list
        }
        else if ( messageName.equals("AppEntry") ) {
            // Texts shorter than two characters are ignored here, as they are for messages and
            // rewards below.
            if ( messageText.length() >= 2 ) {
               MainActivity.appsAdd(messageText);
               MainActivity.appsReward();
            }
        }
        else if ( messageName.equals("RequestMessagesFailed") ) {
        }
        else if ( messageName.equals("MessageEntry") ) {
            // update state + display alert view
            if ( messageText.length() >= 2 ) {
                ISCdisplayMessage(messageText);
            }
        }
        else if ( messageName.equals("RequestRewardsFailed") ) {
            // no action
        }
        else if ( messageName.equals("RewardEntry") ) {
            // apply the reward and display alert view
            if ( messageText.length() >= 2 ) {
                ISCapplyReward(messageText);
            }
        }
        else if ( messageName.equals("PlayerSuccess") ) {
            // ignored
        }
        else {
            Log.e("FZ", "Unrecognized ISC message name: " + messageName);
        }
    }
    
    /**
     * Returns null on any configuration, parse or I/O error, so callers must handle null.
     */
    public static Document parseXML(String xml)
    {
        DocumentBuilderFactory objDocumentBuilderFactory = null;
        DocumentBuilder objDocumentBuilder = null;
        Document doc = null;
        try
        {
            objDocumentBuilderFactory = DocumentBuilderFactory.newInstance();
            // do not resolve external entities, where the parser supports it
            try
            {
                // Some parsers reject these features. The inner catch lets parsing go ahead
                // without them in that case.
                objDocumentBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                objDocumentBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            }
            catch(ParserConfigurationException exFeature)
            {
            }
            // Entity references are kept as nodes rather than replaced by their text.
            objDocumentBuilderFactory.setExpandEntityReferences(false);
            objDocumentBuilder = objDocumentBuilderFactory.newDocumentBuilder();

            InputSource is = new InputSource(new StringReader(xml));
            doc = objDocumentBuilder.parse(is);
        }
        catch(ParserConfigurationException ex){
        }
        catch(SAXException ex1)
        {
        }
        catch(IOException ex2)
        {
        }
        return doc;
    }

    private static void sendISCStandardRequest(String strURL)
    {
        // An empty extra leaves a trailing "&" on the URL.
        sendISCStandardRequest(strURL,"");
    }
    private static void sendISCStandardRequest(String strURL, String strExtra)
    {
        // The URL shape is base + path + "?DeviceTag=<tag>&AppName=FzAndroid&ConnectKey=<key>&" +
        // extra. For example, extra "Coupon=ABC" ends the URL with "&Coupon=ABC". m_dictISCParams
        // must be filled by a ping first.
        localSendISCRequest (
            ISC_MAIN_URL + strURL +
            "?" + ISC_NAME_DEVICE_TAG + "=" + m_dictISCParams.get(ISC_NAME_DEVICE_TAG) +
            "&" + ISC_NAME_APP_NAME + "=" + m_dictISCParams.get(ISC_NAME_APP_NAME) +
            "&" + ISC_NAME_KEY + "=" + m_dictISCParams.get(ISC_NAME_KEY) +
            "&" + strExtra);
    }

    public static void sendISCCreateCouponRequest () {
        sendISCStandardRequest(ISC_COUPONREQ_SNIP);
    }

    public static void sendISCClaimCouponRequest ( String strCoupon ) {
        // The coupon text is user-supplied, so it is URL-encoded before being added to the query.
        sendISCStandardRequest(ISC_COUPONUSE_SNIP, ISC_NAME_COUPON + "=" + Uri.encode(strCoupon));
    }

    public static void sendISCRedeemCouponsRequest () {
        sendISCStandardRequest(ISC_COUPONREDEEM_SNIP);
    }

    public static void sendISCClearCouponsRequest () {
        sendISCStandardRequest(ISC_COUPONCLEAR_SNIP);
    }

    public static void sendISCGetFriendRequest () {
        sendISCStandardRequest(ISC_FRIENDREQ_SNIP);
    }

    public static void sendISCGetAppsRequest () {
        sendISCStandardRequest(ISC_APPSREQ_SNIP);
    }

    public static void sendISCGetMessagesRequest () {
        sendISCStandardRequest(ISC_MESSAGEREQ_SNIP);
    }

    public static void sendISCGetRewardsRequest () {
        // Sends the same device fields as a ping, but taken from the map the last ping built, so
        // score and nickname may be stale.
        sendISCStandardRequest(ISC_REWARDSREQ_SNIP,
            "" + ISC_NAME_DEVICE_TYPE + "=" + m_dictISCParams.get(ISC_NAME_DEVICE_TYPE)
            + "&" + ISC_NAME_DEVICE_HARDWARE + "=" + m_dictISCParams.get(ISC_NAME_DEVICE_HARDWARE)
            + "&" + ISC_NAME_DEVICE_OS_VERSION + "=" + m_dictISCParams.get(ISC_NAME_DEVICE_OS_VERSION)
            + "&" + ISC_NAME_APP_VERSION + "=" + m_dictISCParams.get(ISC_NAME_APP_VERSION)
            + "&" + ISC_NAME_SCORE + "=" + m_dictISCParams.get(ISC_NAME_SCORE)
            + "&" + ISC_NAME_NICKNAME + "=" + m_dictISCParams.get(ISC_NAME_NICKNAME));
    }

    public static void sendISCPingWithExtra (String strExtra) {
        // Rebuilds the shared parameter map on every ping, which recomputes the hashes, version,
        // score and account name.
        m_dictISCParams = UtilityManager.genericParameters(); 
        sendISCStandardRequest (ISC_PING_SNIP, 
            "" + ISC_NAME_DEVICE_TYPE + "=" + m_dictISCParams.get(ISC_NAME_DEVICE_TYPE)
            + "&" + ISC_NAME_DEVICE_HARDWARE + "=" + m_dictISCParams.get(ISC_NAME_DEVICE_HARDWARE)
            + "&" + ISC_NAME_DEVICE_OS_VERSION + "=" + m_dictISCParams.get(ISC_NAME_DEVICE_OS_VERSION)
            + "&" + ISC_NAME_APP_VERSION + "=" + m_dictISCParams.get(ISC_NAME_APP_VERSION)
            + "&" + ISC_NAME_SCORE + "=" + m_dictISCParams.get(ISC_NAME_SCORE)
            + "&" + ISC_NAME_NICKNAME + "=" + m_dictISCParams.get(ISC_NAME_NICKNAME)
            + "&" + strExtra );
    }

    public static void sendISCPing () {
        sendISCPingWithExtra("");
    }
    
    // -----------------------------------------------------------------------
    // Intra-App Message Handlers
    
    public static void alertView(String title, final String message)
    {
        // The one-button form has no neutral button and no link.
        alertView(title, message, "OK", null, null);
    }
	public static void alertView(String title, final String message, final String okTitle, final String otherButtonTitle, final String urlLink)
	{
		// The builder is set up on the calling thread, which may be the network thread. Only
		// create and show are posted to the UI thread.
		final MainActivity ma = MainActivity.getMainActivity();

		final AlertDialog.Builder builder = new AlertDialog.Builder(ma);
		// Because the dialog is not cancelable, the back key cannot close it; a button press is
		// needed.
		builder.setMessage(message)
			.setCancelable(false)
			.setTitle(title)
			.setPositiveButton(okTitle, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.dismiss();
				}
			});

        // The neutral button appears only when it has a title. It opens urlLink through
        // ACTION_VIEW only when a link was given.
        if ( otherButtonTitle != null )
        {
			builder.setNeutralButton(otherButtonTitle, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.dismiss();
					if ( urlLink != null )
					{
						Intent urlIntent = new Intent(Intent.ACTION_VIEW,Uri.parse(urlLink));
						ma.startActivity(urlIntent);
					}
				}
			});
        }

        ma.runOnUiThread(new Runnable(){
			@Override
			public void run()
			{
				AlertDialog alert = builder.create();
				alert.setOwnerActivity(ma);
				alert.show();
			}
        });
	}


    public static void ISCmailReward( String strReward ) {
    }

    public static void ISCusedReward( String strReward ) {
    }

    /**
     * A count below 1, or text that does not split into exactly two parts, is not checked against
     * the hash. Non-numeric counts throw from parseInt up to the catch in processISCResponse.
     */
    public static void ISCredeemedRewards( String strCount ) {

        // strCount is "count:hash"; the hash is checked against the count

        String[] arrElements = strCount.split(":");
        if ( arrElements.length == 2 ) {
            int nValue = Integer.parseInt( arrElements[0] );
            if ( nValue >= 1 ) {
                String strHash = generateValueKey( nValue );
                if ( !strHash.equals( arrElements[1]) ) {
                }
            }
        }
    }

    public static void ISCdisplayError( String strType, String strDetails ) {
    }

    /**
     * Fields are separated by "::". Field 0 is the reference, fields 1 and 2 gate display, and
     * fields 4 to 8 are the title, details, action URL, action title and cancel title.
     */
    public static void ISCdisplayMessage( String strMessage ) {
        // messages from the request_messages feature, each shown once

        String[] arrMessage = strMessage.split("::");

        // split drops trailing empty strings, so a message whose last fields are empty has fewer
        // than nine parts and is rejected here.
        if ( arrMessage.length < 9 ) {
            Log.d("FZ", "ISC -- invalid message received.");
            return;
        }

        String strReference = arrMessage[0];
        String strSeen = "ISC_SeenMessage_" + strReference;
        // A reference already marked seen returns first. The message is also skipped when field 1
        // is "0" or field 2 is anything other than "0".
        if ( getContentStatusForKey(strSeen) ) return;
        if ( arrMessage[1].equals("0") ) return;
        if ( !(arrMessage[2].equals("0")) ) return;

        String strTitle = arrMessage[4];
        String strDetails = arrMessage[5];
        String strActionURL = arrMessage[6];
        String strActionTitle = arrMessage[7];
        // The action button is shown only when both its title and its URL are non-empty; otherwise
        // both are passed as null.
        if ( strActionTitle.length() < 1 || strActionURL.length() < 1 ) {
            strActionTitle = null;
            strActionURL = null;
        }
        String strCancelTitle = arrMessage[8];
        if ( strCancelTitle == null || strCancelTitle.length() < 1 ) strCancelTitle = "Okay";

        alertView( strTitle, strDetails, strCancelTitle, strActionTitle, strActionURL );
        // The seen flag is set right after the dialog is queued, so a later response with the same
        // reference shows nothing.
        setContentStatusForKey( strSeen, true );
    }

    public static void ISCapplyReward (String strReward) {
        // At least seven "::" fields are needed. The code reads field 0 as the reference, 2 as the
        // claimed flag, 3 as the title, 4 as the details and 6 as the token amount.
        String[] arrMessage = strReward.split("::");

        if ( arrMessage.length < 7 ) {
            Log.d("FZ", "ISC -- invalid REWARD received.");
            return;
        }

        String strReference = arrMessage[0];
        String strSeen = "ISC_SeenReward_" + strReference;
        if ( getContentStatusForKey(strSeen) ) {
            Log.d("FZ", "ISC -- We've already been rewarded for " + strReference );
            return;
        }

        if ( arrMessage[2].equals("1") ) {
            Log.d("FZ", "ISC -- Reward [" + strReference + "] is marked claimed." );
            return;
        }

        // For example, "25" in field 6 adds 25 tokens. A non-numeric value throws before the seen
        // flag is set, and the error lands in processISCResponse's catch.
        int nValue = Integer.parseInt( arrMessage[6] );
        MainActivity.adjustCurrency ("tokens", nValue);
        String strTitle = arrMessage[3];
        String strDetails = arrMessage[4];
        alertView( strTitle, strDetails );
        // Set after crediting, so each reference pays out at most once per stored preferences
        // file.
        setContentStatusForKey (strSeen, true);
    }

    /**
     * Returns the first Google account's name, or null when the device has none.
     */
    static String getEmail() {
        MainActivity actMain = MainActivity.getMainActivity();
        Context context = actMain.getApplicationContext();
        AccountManager accountManager = AccountManager.get(context); 
        Account account = getAccount(accountManager);
        if (account == null) {
          return null;
        } else {
          return account.name;
        }
    }
    
    private static Account getAccount(AccountManager accountManager) {
        // Only accounts of type "com.google" are considered, and the first one returned wins.
        Account[] accounts = accountManager.getAccountsByType("com.google");
        Account account; if (accounts.length > 0) {
          account = accounts[0];
        } else {
          account = null;
        }
        return account;
    } 

    // debugging
    public static void showMemory()
    {
    }
    
    public static void showAllMemory()
    {
    	// Requests a collection first, so the free-memory figures sampled after it reflect live
    	// data more closely.
    	System.gc();
    	ActivityManager aManager = (ActivityManager)MainActivity.getMainActivity().getSystemService(Context.ACTIVITY_SERVICE);
    	ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
    	aManager.getMemoryInfo(info);
    	Debug.MemoryInfo debMi = new Debug.MemoryInfo();
    	Debug.getMemoryInfo(debMi);
    	
    	// Runtime, availMem, threshold and native heap values are bytes divided by 1000. The
    	// memory class is already in megabytes, the Debug.MemoryInfo fields are already kilobytes,
    	// and the allocation count and size are logged raw.
    	Log.d("FZ",String.format("kB: Free: %,d Max: %,d, Total: %,d Avail: %,d Thresh: %,d Low: %b Class: %,d alCount: %,d alSize: %,d nheapAl: %,d nheapFr: %,d nheapS: %,d oPD: %,d oPS: %,d oSD: %,d natPD: %,d natPS: %,d natSD: %,d",
    			Runtime.getRuntime().freeMemory()/1000,
    			Runtime.getRuntime().maxMemory()/1000,
    			Runtime.getRuntime().totalMemory()/1000,
    			info.availMem/1000,
    			info.threshold/1000,
    			info.lowMemory,
    			aManager.getMemoryClass(),
    			Debug.getGlobalAllocCount(),
    			Debug.getGlobalAllocSize(),
    			Debug.getNativeHeapAllocatedSize()/1000,
    			Debug.getNativeHeapFreeSize()/1000,
    			Debug.getNativeHeapSize()/1000,
    			debMi.otherPrivateDirty,
    			debMi.otherPss,
    			debMi.otherSharedDirty,
    			debMi.nativePrivateDirty,
    			debMi.nativePss,
    			debMi.nativeSharedDirty
    			));
    }
    
}
