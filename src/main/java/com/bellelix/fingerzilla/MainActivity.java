/*
 * Hosts the cocos2d game inside one full-screen portrait activity and also serves as a static hub
 * for saved progress, currency, unlocks and third-party services. onCreate attaches the GL view,
 * records the window size in SCREEN_MINOR and SCREEN_MAJOR, and runs the main menu scene, whose
 * pre-bounce hook calls delayedInit for the heavy setup: preferences, player levels, sounds,
 * definitions, texture tasks and service connections. Progress lives in UtilityManager content
 * keys built by the getKeyFor* helpers, so mission counts, scores, lifetime dollars, tokens and
 * def unlocks are all read and written through those keys. The static state (sMainActivity,
 * s_arrPlayerLevels, s_GameScene, mission and set) is shared with the scenes, and most level
 * lookups depend on delayedInit having loaded s_arrPlayerLevels first. View changes are posted to
 * the UI thread with runOnUiThread, and scene calls go to the GL thread through queueEvent.
 */
package com.bellelix.fingerzilla;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.bellelix.fingerzilla.purchase.BillingService;
import com.bellelix.fingerzilla.purchase.MyPurchaseObserver;
import com.bellelix.fingerzilla.purchase.ResponseHandler;
import com.mobclix.android.sdk.MobclixAdView;
import com.mobclix.android.sdk.MobclixMMABannerXLAdView;
import com.openfeint.internal.Util11;
import com.pontiflex.mobile.webview.sdk.AdManagerFactory;
import com.pontiflex.mobile.webview.sdk.IAdManager;
import com.tapjoy.TapjoyConnect;
import com.tapjoy.TapjoyDisplayAdNotifier;
import com.tapjoy.TapjoyEarnedPointsNotifier;
import com.tapjoy.TapjoyFeaturedAppNotifier;
import com.tapjoy.TapjoyFeaturedAppObject;
import com.tapjoy.TapjoyLog;
import com.tapjoy.TapjoyNotifier;
import com.tapjoy.TapjoyVideoNotifier;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Vector;

import org.cocos2d.actions.CCScheduler;
import org.cocos2d.actions.UpdateCallback;
import org.cocos2d.actions.base.CCFiniteTimeAction;
import org.cocos2d.actions.ease.CCEaseIn;
import org.cocos2d.actions.ease.CCEaseOut;
import org.cocos2d.actions.instant.CCCallFunc;
import org.cocos2d.actions.interval.CCDelayTime;
import org.cocos2d.actions.interval.CCFadeIn;
import org.cocos2d.actions.interval.CCFadeOut;
import org.cocos2d.actions.interval.CCScaleTo;
import org.cocos2d.actions.interval.CCSequence;
import org.cocos2d.actions.interval.CCSpawn;
import org.cocos2d.layers.CCScene;
import org.cocos2d.nodes.CCDirector;
import org.cocos2d.nodes.CCNode;
import org.cocos2d.nodes.CCSpriteFrame;
import org.cocos2d.nodes.CCSpriteFrameCache;
import org.cocos2d.opengl.CCGLSurfaceView;
import org.cocos2d.opengl.CCTexture2D;
import org.cocos2d.opengl.GLResourceHelper;
import org.cocos2d.types.CGPoint;
import org.cocos2d.types.CGSize;
import org.cocos2d.types.ccColor3B;
import org.cocos2d.utils.PlistParser;

/**
 * Implements the Tapjoy notifier interfaces so that Tapjoy answers (point totals, display ads,
 * featured apps, video events) come back to the callback methods declared in this class.
 */
public class MainActivity extends Activity implements TapjoyNotifier, TapjoyEarnedPointsNotifier, TapjoyVideoNotifier, TapjoyDisplayAdNotifier, TapjoyFeaturedAppNotifier{
	
	// Facebook Connect.
	static final String PREF_USE_FACEBOOK = "FingerzillaUseFacebook";
	static final String PREF_USE_CONTACTS = "FingerzillaUseContacts";
	/**
	 * Filled by processFacebookFriends on a background thread; stays null until a friends request
	 * succeeds.
	 */
	static ArrayList<String> s_arrFacebookNames;
	/**
	 * The single Facebook session used by initFacebook and requestFacebookFriends;
	 * onActivityResult forwards login results to it.
	 */
	static Facebook facebook = new Facebook("YOUR_FACEBOOK_APP_ID");
	
	static final String PREFS_KEY_LIFETIME = "lifetime";
	static final String PREFS_KEY_LEVEL = "level";
	static final String PREFS_KEY_UNLOCKED = "unlocked";
	
	static final String PREFS_KEY_KILLS = "destroy";
	static final String PREFS_KEY_CURRENT = "current";
	
	static final String ISC_APP_NAME = "FzAndroid";
	
	static final String SOUND_EXT = "mp3";
	static final int SCORE_PER_FREE_TOKEN = 100000;
	
	/**
	 * Example: 10 / 3 gives 3 in integer division, so SPECIAL_PER_STAGE is 3 and one level is left
	 * over.
	 */
	static final int MAX_BIGITS = 5;
	
	/**
	 * Set in onCreate the first time it runs; the static helpers and service callbacks reach the
	 * activity through this reference.
	 */
	static MainActivity sMainActivity;
	/**
	 * One Dictionary per player level, in file order, loaded from player_levels.plist in
	 * delayedInit; each entry's "score" is the lifetime-dollar threshold for that level.
	 */
	static ArrayList<Dictionary> s_arrPlayerLevels;
	
	/**
	 * Tag of the loading sprite in a PlacementScene's notify layer, used so showActivityIndicator
	 * adds only one and stopActivityIndicator can find it.
	 */
	static final int TAG_LOADING = 703710;
	static final String ENTRY_MISSIONS = "missions";
	static final String ENTRY_CASH = "cash";
	static final String ENTRY_TIME_PAR = "time par value";
	static final String ENTRY_SPRITES = "sprites";
	static final String ENTRY_POSITION = "position";
	static final String ENTRY_SPRITE_TECH = "tech";
	static final String ENTRY_SPRITE_SELECTOR = "selector";
	static final String ENTRY_COUNTDOWN = "countdown";
	static final String ENTRY_REWARD = "reward currency";
	static final String ENTRY_ACTION = "action";
	static final String ENTRY_SUBACTION = "subaction";
	static final String ENTRY_ALL_ENEMY = "all enemies action";
	static final String ENTRY_BASE_DRAG = "allow asteroid dragging";
	static final String ENTRY_WIN_SCORE = "win score requirement";
	static final String ENTRY_WIN_DISTANCE = "win distance requirement";
	static final String ENTRY_PAR_VALUE = "score par value";
	static final String ENTRY_LIFETIME = "lifetime";
	static final String ENTRY_HIDE_FROM_STATS = "hide from stats";
	static final String ENTRY_BASE_SCALE = "base visual scale";
	static final String ENTRY_BASE_RADIUS = "base radius";
	static final String ENTRY_BASE_TYPE = "base type";
	static final String ENTRY_ZOOM_LEVEL = "zoom level";
	static final String ENTRY_STREAKERS = "streakers";
	static final String ENTRY_SPRITE_ROTATE = "rotate";
	static final String ENTRY_SPRITE_SET = "set";
	static final String ENTRY_SPRITE_IMAGE = "image";
	static final String ENTRY_SPRITE_IMAGE_BG = "image background";
	static final String ENTRY_SPRITE_SCALE = "scale";
	static final String ENTRY_SPRITE_ROTATION = "rotation";
	static final String ENTRY_DISTANCE_DIVISOR = "distance divisor";
	static final String ENTRY_SPRITE_COLOR = "color";
	static final String ENTRY_SLOTS = "slots available";
	static final String ENTRY_ROTATE_BACK  = "rotate background";
	static final String ENTRY_TEXT_COLOR  = "text color";
	static final String ENTRY_UNLOCK_COST = "unlock cost";
	static final String ENTRY_CPS = "cash per second";
	static final String ENTRY_RADAR_TIME = "marker look ahead time";
	static final String ENTRY_PHONE_POSITION = "phone position";
	static final String ENTRY_ENABLE_RADAR = "enable radar";
	static final String ENTRY_SPRITE_NO_BG = "no background";
	static final String ENTRY_COLOR_FROM = "color from";
	static final String ENTRY_COLOR_TO = "color to";
	static final String ENTRY_SPRITE_ENDGAME = "endgame only";
	static final String ENTRY_ENABLE_DEF = "enable build defense";
	static final String ENTRY_ENABLE_RES = "enable build resources";
	static final String ENTRY_ENABLE_OFF = "enable build offense";
	static final String ENTRY_COLOR_TINT = "color tint";
	static final String ENTRY_USE_CLOUDS = "use clouds";
	
	static final int SPECIAL_STAGE_MAX = 3;
	static final int SPECIAL_LEVEL_MAX = 10;
	/**
	 * Integer division: 10 / 3 gives 3, so SPECIAL_PER_STAGE is 3 and one level is left over.
	 */
	static final int SPECIAL_PER_STAGE = SPECIAL_LEVEL_MAX / SPECIAL_STAGE_MAX;
	
	static final int SCORE_BASE = 1000;
	static final float SCORE_POWER = 1.09f;
	static final int SCORE_ADJUST = 8;
	
	static final int SCORE_BASE_V3 = 1000;
	static final int SCORE_ADJUST_V3 = 1000;
	
	// For laying out our UI to be scale flexible.
	static float SCREEN_MINOR = 480.0f;
	/**
	 * Overwritten in onCreate with the real window height; startAds shrinks it by the banner
	 * height and stopAds puts it back, so layout code that reads it sees the area left for the
	 * game.
	 */
	static float SCREEN_MAJOR = 800.0f;
	
	static final String PREF_ADS_DISABLED = "FingerzillaAdsDisabled";
	static final String PREF_DID_CLICK_AD = "FingerzillaDidClickAd";
	static final String PREF_HAS_CLAIMED_QUEST = "FingerzillaHasClaimedQuest";
	static final String PREF_NEW_TECH_COUNT = "new|Tech";
	static final String PREF_COMPLETED_QUEST_NAME = "completed|QuestName";
	static final String PREF_COMPLETED_QUEST_COUNT = "completed|QuestCount";
	static final String PREF_NEW_QUEST_NAME = "new|QuestName";
	static final String PREF_NEW_QUEST_COUNT = "new|QuestCount";	
	static final String PREF_HAS_SEEN_MISSION = "FingerzillaHasSeenMission";
	static final String PREF_HAS_SEEN_CAMPAIGN = "FingerzillaHasSeenCampaign";
	static final String PREF_HAS_SEEN_GAMEPLAY = "FingerzillaHasSeenGameplay";
	static final String PREF_HAS_SEEN_STATS = "FingerzillaHasSeenStats";
	static final String PREF_HAS_SEEN_STATS_JUNK = "FingerzillaHasSeenStatsJunk";
	static final String PREF_HAS_SEEN_STATS_QUESTS = "FingerzillaHasSeenStatsQuests";
	static final String PREF_HAS_SEEN_STATS_RANK = "FingerzillaHasSeenStatsRank";
	static final String PREF_HAS_SEEN_STATS_FRIENDS = "FingerzillaHasSeenStatsFriends";
	static final String PREF_HAS_SEEN_TECH = "FingerzillaHasSeenTech";
	
	static final String PREF_DEBUG_DISPLAY_FPS = "debug|DisplayFPS";
	static final String PREF_DEBUG_DISPLAY_COLLISIONS = "debug|DisplayCollisions";
	
	static final String PREF_FINGERZILLA_LEVELS = "FingerzillaLevel";
	static final String PREF_HAS_EVER_RUN_BEFORE = "FingerzillaFirstRun";	
	static final String PREF_NICKNAME = "FingerzillaNickname";
	static final String PREF_NAMES_TYPE = "FingerzillaNamesType";
	static final String PREF_TOTAL_TIME = "FingerzillaElapsedTime";
	static final String PREF_TOKENS_POOL = "FingerzillaTokensPool";
	
	static final String PREF_SOUND_MASTER = "FingerzillaVolumeMaster";
	static final String PREF_SOUND_MUSIC = "FingerzillaVolumeMusic";
	static final String PREF_SOUND_SFX = "FingerzillaVolumeSFX";
	
	static final String PREF_CONTENT_BOATS = "FingerzillaContentBoats";
	static final String PREF_CONTENT_TIME_PACK = "Fingerzilla_TimeStop";
	static final String PREF_CONTENT_LEVELS_PACK = "Fingerzilla_LP";
	static final String PREF_CONTENT_NAMES_PACK = "Fingerzilla_NP";
	static final String PREF_BASIC_PACK_PROMPT = "FingerzillaBasicPackPrompt";
	static final String PREF_RATING_PROMPT = "FingerzillaRatingPrompt";
	
	static final String PREF_DEF_UNLOCKS = "FingerzillaDefUnlocks";
	
	static final String PREF_FAILED_REPEAT_COUNT = "FingerzillaFailedMissionCount";

	static final String PREF_TOTAL_TAP_POINTS = "FZTapPoints";
	
	static final String PREF_LIFETIME_VEHICLES_SQUISH = "FZLifetimeVehiclesSquish";	
	static final String PREF_LIFETIME_SAILING_SQUISH = "FZLifetimeSailingSquish";	
	static final String PREF_LIFETIME_FLYING_SQUISH = "FZLifetimeFlyingSquish";	
	static final String PREF_LIFETIME_PEOPLE_SQUISH = "FZLifetimePeopleSquish";	
	static final String PREF_LIFETIME_NAMED_SQUISH = "FZLifetimeNamedSquish";
	static final String PREF_LIFETIME_BUILDINGS_DESTROY = "FZLifetimeBuildingsDestroy";	
	static final String PREF_LIFETIME_COMBOS = "FZLifetimeCombos";
	static final String PREF_LIFETIME_DOLLARS = "FZLifetimeDollars";  
	
	static final String PREF_BOOST_TIME_EXTEND = "Fingerzilla_Boost_TimeExtend";
	static final String PREF_BOOST_DOUBLE_VEHICLE_COUNT = "Fingerzilla_Boost_Vehicle_Count";
	static final String PREF_BOOST_DOUBLE_VEHICLE_SCORE = "Fingerzilla_Boost_Vehicle_Score";
	static final String PREF_BOOST_DOUBLE_PERSON_COUNT = "Fingerzilla_Boost_Person_Count";
	static final String PREF_BOOST_DOUBLE_PERSON_SCORE = "Fingerzilla_Boost_Person_Score";
	static final String PREF_BOOST_DOUBLE_EXPLOSIONS = "Fingerzilla_Boost_Explosions";
	static final String PREF_BOOST_MUTATION_PACK = "Fingerzilla_MP";
	
	static final String PREF_OPTIONS_HAS_RUN_2P1 = "FZOptionsHasRun2P1";
	static final String PREF_OPTIONS_HAS_RUN_2P4 = "FZOptionsHasRun2P4";
	static final String PREF_OPTIONS_HAS_RUN_2P5 = "FZOptionsHasRun2P5";
	static final String PREF_OPTIONS_HAS_RUN_1P2 = "FZOptionsHasRun1P2";
	
	static final String OFBOARD_CASH_LIFETIME = "832246";		
	static final String OFACH_CASH_250K = "192293";
	static final String OFACH_CASH_1M = "192303";
	static final String OFACH_CASH_5M = "192313";
	static final String OFACH_CASH_25M = "192323";
	
	static final String OFBOARD_DESTROYED_SINGLE = "175323";
	static final String OFBOARD_SQUISHED_SINGLE = "175333";
	static final String OFBOARD_SMASHED_SINGLE = "175343";
	static final String OFBOARD_SWATTED_SINGLE = "175353";	
	static final String OFACH_SQUISH_100 = "185783";	
	static final String OFACH_SQUISH_250 = "185793";
	static final String OFACH_SQUISH_500 = "185803";
	static final String OFACH_SQUISH_1000 = "185813";
	static final String OFACH_SQUISH_2500 = "185823";
	static final String OFACH_SQUISH_5000 = "185833";
	static final String OFACH_SQUISH_10000 = "185843";
	static final String OFACH_SMASH_100 = "185853";	
	static final String OFACH_SMASH_250 = "185863";
	static final String OFACH_SMASH_500 = "185873";
	static final String OFACH_SMASH_1000 = "185883";
	static final String OFACH_SMASH_2500 = "185893";
	static final String OFACH_SMASH_5000 = "185903";
	static final String OFACH_SMASH_10000 = "185913";
	static final String OFACH_SWAT_100 = "185923";
	static final String OFACH_SWAT_250 = "185933";
	static final String OFACH_SWAT_500 = "185943";
	static final String OFACH_SWAT_1000 = "185953";
	static final String OFACH_SWAT_2500 = "185963";
	static final String OFACH_SWAT_5000 = "185973";
	static final String OFACH_SWAT_10000 = "185983";
	
	static final String OFBOARD_DESTROYED_LIFETIME = "175383";
	static final String OFBOARD_SQUISHED_LIFETIME = "175393";
	static final String OFBOARD_SMASHED_LIFETIME = "175403";
	static final String OFBOARD_SWATTED_LIFETIME = "175413";
	
	static final String OFACH_GANDHI = "1060792";
	static final String OFACH_PACIFIST = "1060782";
	static final String OFACH_MASON = "1060802";
	static final String OFACH_NAMED_100 = "191963";	
	static final String OFACH_NAMED_500 = "191973";
	static final String OFACH_NAMED_2500 = "191983";
	static final String OFACH_NAMED_10000 = "191993";
	static final String OFACH_COMBOS_100 = "192193";
	static final String OFACH_COMBOS_500 = "192213";
	static final String OFACH_COMBOS_2500 = "192233";
	static final String OFACH_COMBOS_10000 = "192253";
	static final String OFACH_COMBOS_10 = "1060822";
	static final String OFACH_PANIC_MASTER = "1060812";
	static final String OFACH_TIME_LORD = "1060842";
	static final String OFACH_TIME_TINKERER = "1060832";
	
	public static final String TJC_COMPLETE_SECOND_MISSION = "9d9e99d0-df5f-490a-962d-7ff4d8e4dfc2";
	public static final String TJC_COMPLETE_FIRST_MISSION_OF_FINGERZILLA = "959a7167-d76e-4d67-81d5-1da2f31ab304";
		
	static final int FRAMES_PER_SECOND = 60;	
	
	static final float PANIC_PERSON = 0.012f;
	static final float PANIC_VEHICLE = 0.036f;
	static final float PANIC_FLYING = 0.048f;
	static final float PANIC_DESTROY = 0.030f;
	static final float PANIC_FIRES_0 = 0.050f;
	static final float PANIC_FIRES_1 = 0.060f;
	static final float PANIC_FIRES_2 = 0.070f;
	static final float PANIC_DAMAGE = 0.008f;
	
	static final int PERSON_SQUISH_DISTANCE = 40;
	static final int PERSON_NAMED_MOD = 10;
	
	static final int EATING_PER_BONUS = 30;
	static final int DESTROY_PER_BONUS = 10;
	static final int CASH_PER_BONUS = 50000;
	static final int ENDGAME_PER_SECOND_BONUS = 1000;
	
	// Tokens rewarded for installing another of our apps.
	static final int PREF_REWARD_FOR_INSTALL = 200;
	
	// How frequently to remind people to rate.
	static final int RATING_DELAY_X_MISSIONS = 4;
	/**
	 * Works out to 5; delayedInit stores it as the first rating-prompt value when no value exists
	 * yet.
	 */
	static final int RATING_AFTER_X_MISSIONS = RATING_DELAY_X_MISSIONS + 1;
	
	/**
	 * Index of the current mission within the current set, shared with the scenes through the
	 * static getters and setters below.
	 */
	static int s_nMission;
	static int s_nSet;	
	
	static final float TIME_BONUS_DESTROY = 2.0f;
	static final float TIME_BONUS_CASH = 10.0f;
	static final float TIME_BONUS_EATING = 5.0f;

	static final String DEFAULT_FONT = "sans";
	static final int DEFAULT_FONT_SIZE = 25;	
	
	static final String STAR_RATING_BRONZE = "star_rating_bronze_phone.png";
	static final String STAR_RATING_SILVER = "star_rating_silver_phone.png";
	static final String STAR_RATING_GOLD = "star_rating_gold_phone.png";
		
	// our GLSurfaceView
	private CCGLSurfaceView mGLSurfaceView;

	// Ads Surface.
	MobclixAdView adView = null;
	FrameLayout m_frameLayout = null;

	protected RelativeLayout m_layout;
    /**
     * The game scene most recently made by createGameScene; releaseGameScene drops the reference.
     */
    static GameScene s_GameScene;
    /**
     * Shared cocos2d frame cache; loadSprites adds atlas frames to it so that sprites can be built
     * from frame names later.
     */
    CCSpriteFrameCache mFrameCache = CCSpriteFrameCache.sharedSpriteFrameCache();
    
	/**
	 * Created and acquired in delayedInit, released in onPause and acquired again in onResume;
	 * both sides check for null and for whether it is held.
	 */
	PowerManager.WakeLock wakeLock;
	protected ImageView m_loadingView;

	/**
	 * Mission file names that nextCallback cycles through; nothing in this class fills them, so
	 * they have to be set before that callback runs.
	 */
	Vector<String> mMissionFilenames;
	int mCurrentMission = 0;
	MapScene mMapScene;

	// Sprite Layer Definitions.
	static final int ZPLANE_BACK = 0;
	static final int ZPLANE_STARS = 1;
	static final int ZPLANE_TREES = 2;
	static final int ZPLANE_LINES = 3;
	static final int ZPLANE_FRONT = 4;
	static final int ZPLANE_MAX = 10000000;	
	static final int LAYER_MAX = ZPLANE_MAX;
	static final int LAYER_STARS = 1;
	static final int LAYER_ASTEROID = 15;
	static final int LAYER_RADAR = 18;	
	static final int LAYER_UI = 20;
	static final int LAYER_NOTIFY = 30;
	
	/**
	 * Both tasks are built in delayedInit with the same loader that calls loadSprites on each file
	 * name; this class only builds them and never runs them.
	 */
	MultiPartTask taskLoadGameTextures;
	MultiPartTask taskLoadChapterTextures;
	
	/**
	 * Guards onCreate so that a second call on the same instance skips all setup.
	 */
	boolean m_fHasCreated = false;
	
	public static MainActivity getMainActivity() {
		return sMainActivity;
	}
	
	/**
	 * Replaces any earlier game scene reference; getGameScene returns the newest one until
	 * releaseGameScene clears it.
	 */
	static GameScene createGameScene() {
		s_GameScene = new GameScene();
		return s_GameScene;
	}

	static GameScene getGameScene() {
		return s_GameScene;
	}
	
	static void releaseGameScene() {
		s_GameScene = null;		
	}

	static void setMission(int nMission) {
		s_nMission = nMission;
	}
	
	static int getMission() {
		return s_nMission;
	}
	
	static void setSet(int nSet) {
		s_nSet = nSet;
	}
	
	static int getSet() {
		return s_nSet;
	}
	
	public RelativeLayout getLayout() {
		return m_layout;
	}
		
	private MyPurchaseObserver mMyPurchaseObserver;
    private Handler mHandler;
    private BillingService mBillingService;
    
    private static final int DIALOG_BILLING_NOT_SUPPORTED_ID = 1;
    
	/**
	 * Runs on the UI thread because new Handler() binds to the Looper of the thread that creates
	 * it, and the purchase observer posts its work through that handler. The billing service gets
	 * its context before the support check, and a negative check shows the billing-not-supported
	 * dialog.
	 */
	private void setupInApp() {
		runOnUiThread(new Runnable() {
			public void run() {
				mHandler = new Handler();
				mMyPurchaseObserver = new MyPurchaseObserver(mHandler);
				mBillingService = new BillingService();
				mBillingService.setContext(MainActivity.sMainActivity);
				ResponseHandler.register(mMyPurchaseObserver);
				if (!mBillingService.checkBillingSupported()) {
					showDialog(DIALOG_BILLING_NOT_SUPPORTED_ID);
				}
			}
		});
	}

    public void purchase(String strSku, String strPayload) {
    	if (strSku != null) {
        	// Requires setupInApp to have run. A null SKU is ignored. The SKU is prefixed with the
        	// package name, so "X" becomes "com.bellelix.fingerzilla.X".
        	String strFullSku = "com.bellelix.fingerzilla." + strSku;
			// A false return means the request could not be sent, so the player sees a bubble
			// message; a true return only means the request went out, not that the purchase
			// finished.
			if (!mBillingService.requestPurchase(strFullSku, strPayload)) {
				Log.d("InApp", "FAILED! You failed your request Purchase, jackass!");					
				TimedEventManager.addBubbleMessage("We can't reach the Marketplace! Check for a Market update!", true);
			}
			else {				
	    		Log.d("InApp", "Whoopee!  Purchase Request for mSku " + strFullSku + " succeeded.");
			}
    	}
    }
    	
	/**
	 * Gathers the display name, key, secret, id and the root layout into one Dictionary and hands
	 * it to OFManager on the UI thread, so the OpenFeint views can attach to m_layout.
	 */
	private void setupOpenFeint() {
		Dictionary dictOF = new Dictionary();
		dictOF.put("openfeint displayname", "Fingerzilla");
		dictOF.put("openfeint key", "YOUR_OPENFEINT_KEY");
		dictOF.put("openfeint secret", "YOUR_OPENFEINT_SECRET");	
		dictOF.put("openfeint id", "YOUR_OPENFEINT_APP_ID");	
		dictOF.put("openfeint window", m_layout);		
		runOnUiThread(new Runnable() {
			public void run() {
				OFManager.sharedOFManagerWithOptions(dictOF);
			}
		});
	}
	
	/**
	 * Shows the Tapjoy featured app on every third launch, counting from the second. The counter
	 * is saved as a content int. Example: saved counts 0, 1, 2, 3, 4 give skip, show, skip, skip,
	 * show, because only counts where count % 3 == 1 show it. The count goes up on every call,
	 * shown or not.
	 */
	void showFeaturedApp() {
		runOnUiThread(new Runnable() {
		    public void run() {
		    	int nLaunches = UtilityManager.getContentIntForKey("LAUNCHES_FOR_TAPJOY_FEATURED_APP");
		    	if (nLaunches % 3 == 1) {
		    		Log.d("TapjoyConnect", "Launching Tapjoy featured app.");
		    		TapjoyConnect.getTapjoyConnectInstance().getFeaturedApp(MainActivity.getMainActivity());
		    	}
		    	else {
		    		Log.d("TapjoyConnect", "Skipping Tapjoy featured app.");
		    	}

		    	UtilityManager.setContentIntForKey("LAUNCHES_FOR_TAPJOY_FEATURED_APP", nLaunches + 1);
		    }
		});
			
	}
	/**
	 * Connects to Tapjoy first, since every later call goes through getTapjoyConnectInstance. It
	 * then registers this activity for earned points, asks for the current point total (the answer
	 * comes back in getUpdatePoints), starts video ads and finally runs the featured-app check.
	 */
	private void setupTapjoy() {
		TapjoyLog.enableLogging(true);
		TapjoyConnect.requestTapjoyConnect(this.getApplicationContext(), "YOUR_TAPJOY_APP_ID", "YOUR_TAPJOY_SECRET_KEY");
		TapjoyConnect.getTapjoyConnectInstance().setEarnedPointsNotifier(this);
		TapjoyConnect.getTapjoyConnectInstance().getTapPoints(this);
		TapjoyConnect.getTapjoyConnectInstance().initVideoAd(this);
		showFeaturedApp();
	}

	/**
	 * Tapjoy reports the player's full point balance here, not just the new points, so the gain is
	 * found by comparing it with the last total saved under PREF_TOTAL_TAP_POINTS. Example: saved
	 * 100, reported 150, so 50 tokens are added and 150 is saved. A drop from 100 to 80 saves
	 * nothing, so a later report of 120 adds only 20.
	 */
	public void getUpdatePoints(String currencyName, int pointTotal)
	{
		Log.d("TapjoyConnect", "currencyName: " + currencyName);
		Log.d("TapjoyConnect", "pointTotal: " + pointTotal);
			
	    // Update total points earned... Note that this does not return just the new points.
	    int nPointsOld = UtilityManager.getContentIntForKey(PREF_TOTAL_TAP_POINTS);
	    int nPointsNew = pointTotal;
	    int nDelta = nPointsNew - nPointsOld;
	    Log.d("TapjoyConnect", "Had " + nPointsOld + " Tap Points, now have " + nPointsNew + ", delta of " + nDelta);
	    if (nDelta > 0) {
	    	UtilityManager.setContentIntForKey(PREF_TOTAL_TAP_POINTS, nPointsNew);
	    	MainActivity.addCurrencyAndNotify(nDelta);
	    }

	}
	
	/**
	 * Asks Tapjoy for a display ad only when no banner is showing and the connection exists; the
	 * ad comes back through getDisplayAdResponse.
	 */
	public void startTapjoyBanner() {
		if (TapjoyAdView == null) {
	    	if (TapjoyConnect.getTapjoyConnectInstance() != null) {
	    		TapjoyConnect.getTapjoyConnectInstance().getDisplayAd(MainActivity.sMainActivity);
	    	}
	    }
	}
	
	/**
	 * Removes the banner on the UI thread and clears the field there, so a new startTapjoyBanner
	 * call only asks again after the removal has run.
	 */
	public void stopTapjoyBanner() {
		if(TapjoyAdView != null) {
            runOnUiThread(new Runnable() {
                public void run() {
                    m_layout.removeView(TapjoyAdView);
        	    	TapjoyAdView = null;
                }
            });
		}
	}

	View TapjoyAdView;
	/**
	 * A banner view that already has a parent is taken down through stopTapjoyBanner instead of
	 * being added again. Otherwise it is added at the bottom of m_layout, as wide as the screen
	 * and 50/320 of that width in height. Example: SCREEN_MINOR 480 gives a 480 x 75 banner.
	 */
	public void getDisplayAdResponse(View adView) {
		TapjoyAdView = adView;
		if(TapjoyAdView.getParent() != null) {
			stopTapjoyBanner();
		}
		else {
			runOnUiThread(new Runnable() {
			    public void run() {    
		            // Construct a layout
		            int nWidth = (int)SCREEN_MINOR;
		            int nHeight = (int)((50.0f * SCREEN_MINOR) / 320.0f);		            
		            RelativeLayout.LayoutParams childParams = new RelativeLayout.LayoutParams(nWidth, nHeight);		            
		            childParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.CENTER_HORIZONTAL);
		            m_layout.addView(TapjoyAdView, childParams);
			    }
		    });
		}
	}

	public void getDisplayAdResponseFailed(String error)
	{
	}

	public void getUpdatePointsFailed(String error)
	{
		// Log error message.
		Log.d("TapjoyConnect", "getTapPoints error: " + error);
	}

	public void earnedTapPoints(int amount)
	{
	  Log.d("TapjoyConnect","Just earned " + amount + " Tap Points!");
	}

	/**
	 * Setup order matters: the title feature must be requested before addContentView, and the GL
	 * view must be attached to the director before winSize is read to set SCREEN_MAJOR and
	 * SCREEN_MINOR. The heavier work is put off to delayedInit, which the menu scene runs as its
	 * pre-bounce hook, and the sound load is finished in its post-bounce hook.
	 */
	protected void onCreate(android.os.Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		Log.d("FZ", "MainActivity.onCreate() hasCreated:" + m_fHasCreated + " getRequestedOrientation:" + getRequestedOrientation());
		
		if (m_fHasCreated) {
			Log.d("FZ", "MainActivity.onCreate -- already created, so skipping.");
		}
		else {
			m_fHasCreated = true;
			sMainActivity = this;
						 
			// Remove Title bar.
			requestWindowFeature(Window.FEATURE_NO_TITLE);			
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN); // Remove Status bar

			mGLSurfaceView = new CCGLSurfaceView(this);			
			m_layout = new RelativeLayout(this);
			m_layout.addView(mGLSurfaceView);
	        
	        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.FILL_PARENT,  // width
                    RelativeLayout.LayoutParams.FILL_PARENT); //height
	        addContentView(m_layout,params);
	        
			// attach the OpenGL view to a window
			CCTexture2D.setDefaultAlphaPixelFormat(Bitmap.Config.ARGB_8888);
			CCDirector.sharedDirector().attachInView(mGLSurfaceView);

			// set portrait mode for the director
			CCDirector.sharedDirector().setLandscape(false);
			// show FPS
			CCDirector.sharedDirector().setDisplayFPS(false);	

			// At 60 frames per second the director steps about every 0.0167 seconds.
			CCDirector.sharedDirector().setAnimationInterval(1.0f / FRAMES_PER_SECOND);	

			// Establish target size for our UI.
			CGSize sizeWin = CCDirector.sharedDirector().winSize();
			// The window is portrait, so height is the long side (MAJOR) and width the short side
			// (MINOR); every layout that scales from these two values depends on this.
			SCREEN_MAJOR = sizeWin.height;
			SCREEN_MINOR = sizeWin.width;
			// The two fonts are looked up here, after the hash values load, so they are ready
			// before any scene asks for them.
			NSStringHash.loadHashValues(this);
			
			Log.d("FZ", "onCreate post NSStringHash.loadHashValues");
	        C2DFont.getFontByName("cooper");
	        C2DFont.getFontByName("futura");
     			
			MainMenuScene scene = new MainMenuScene();
			scene.setPreBounce(new Runnable() {
				public void run() {
					MainActivity.this.delayedInit();
				}				
			});
			
			// Finalize setting up our sounds.
			scene.setPostBounce(new Runnable() {
				public void run() {
					SoundManager.taskLoadSounds.processUntilDone();
				}
			});
			
			// Start with the main menu.
			CCDirector.sharedDirector().runWithScene(scene);
			Log.d("FZ", "onCreate end");
		}
	}
	
	/**
	 * Runs once from the main menu's pre-bounce hook. UtilityManager.init comes first because
	 * nearly every later step reads or writes content keys. The player levels are loaded before
	 * GameLogic and Spawner start and before anything calls getLevelCurrent. The service
	 * connections are started before the activity indicator is stopped, and the GL reload
	 * callbacks are registered last.
	 */
	private void delayedInit() {
		Log.d("FZ", "delayedInit start");

		UtilityManager.init();
		Log.d("FZ", "delayedInit post UtilityManager.init");

		// Start up our progress indicator.
		showActivityIndicator(null, null);
		Log.d("FZ", "delayedInit post showActivityIndicator");

		setupPlayer();
		Log.d("FZ", "delayedInit post setupPlayer");

		// The rating prompt value is written only the first time, so later launches keep the count
		// that has already changed.
		if (!UtilityManager.doesContentStatusExistForKey(PREF_RATING_PROMPT)) {
			UtilityManager.setContentIntForKey(PREF_RATING_PROMPT, RATING_AFTER_X_MISSIONS);
		}
		
		// Setup audio.
		SoundManager.init();	
		SoundManager.musicPlay("RockzillaLoop." + SOUND_EXT);
		Log.d("FZ", "delayedInit post SoundManager.init");

	    // Load up our definitions.
		DefsManager.loadDefinitions();
		Log.d("FZ", "delayedInit post DefsManager.loadDefinitions");

		// Prevent screen from going to sleep.
		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		// A screen-bright lock that also wakes the screen keeps the display on during play;
		// onPause and onResume release it and take it again.
		wakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, getPackageName());
		wakeLock.acquire();
		Log.d("FZ", "delayedInit post wake lock");

	    // Initialize the effects to use later on.
	    CCDirector.sharedDirector().getOpenGLView().queueEvent(new Runnable() {
            public void run() {
            	C2DSpriteEffect.initEffects(); 
            }
	    });
		Log.d("FZ", "delayedInit post C2DSpriteEffect.initEffects");

		// Load Levels.
		String path = "player_levels.plist";		
		s_arrPlayerLevels = new ArrayList<Dictionary>();
		// Each plist entry is assumed to be a HashMap and is wrapped in a Dictionary; the cast
		// fails if the file holds anything else at the top level.
		for(Object obMember : PlistParser.parseArray(path)) {
			HashMap<String, Object> hashMember = (HashMap<String, Object>) obMember;
			Dictionary dictMember = new Dictionary(hashMember);
			
			s_arrPlayerLevels.add(dictMember);
		}
		Log.d("FZ", "delayedInit post player levels");

		TimedEventManager.init();
		// Do any initialization for logic.
		GameLogic.init();
		Log.d("FZ", "delayedInit post GameLogic.init");

		// Do any setup in the spawner.
		Spawner.init();
		Log.d("FZ", "delayedInit post Spawner init");

	    // Build the texture load tasks.
	    MultiPartTask.TaskProcessor spriteLoader = new MultiPartTask.TaskProcessor() {
	    	public void process(Object filename) {
	    		loadSprites(filename.toString());
	    	}
	    };
	    
	    // Initial load construct.
	    String[] chapterTextures = {
	    	"ground_basic_2", "ground_basic_1", "ground_basic_0",
	    	"ground_basic_2-hd", "ground_basic_1-hd", "ground_basic_0-hd",
	    };
	    taskLoadChapterTextures = new MultiPartTask(Arrays.asList(chapterTextures), spriteLoader);
	    
	    String[] gameTextures = {
    		"building_pack_A_2-hd",
    		"building_basic_1-hd",
    		"building_pack_A_0-hd",
    		"building_basic_2-hd",
    		"victim-hd",
    		"building_unique_0-hd",
    		"building_unique_1-hd",
    		"building_pack_A_1-hd",
    		"building_basic_0-hd",
			"ui_1-hd",
        };
        
	    taskLoadGameTextures = new MultiPartTask(Arrays.asList(gameTextures), spriteLoader);

	    Log.d("FZ", "delayedInit post task create");

	    // Pontiflex checks the connectivity service and may start another activity, so it is
	    // posted to the UI thread.
	    runOnUiThread(new Runnable() {			
	    	public void run() {
	    		startPontiflex();
	    		Log.d("FZ", "delayedInit post Pontiflex");
	    	}
	    });
	    
	    UtilityManager.sendISCPing();
	    UtilityManager.sendISCGetMessagesRequest();
	    UtilityManager.sendISCGetAppsRequest();
	    Log.d("FZ", "delayedInit post ISC");
	    
	    setupTapjoy();
	    Log.d("FZ", "delayedInit post setupTapjoy");
	    
	    setupOpenFeint();
	    Log.d("FZ", "delayedInit post setupOpenFeint");

	    setupInApp();
	    Log.d("FZ", "delayedInit post setupInApp");

		stopActivityIndicator();
		Log.d("FZ", "delayedInit post stopActivityIndicator");

		SoundManager.initSoundEffects();
		Log.d("FZ", "delayedInit post initSounds");

		// Register our OpenGL resource callbacks.
		GLResourceHelper.sharedHelper().setPreReloadCallback(new Runnable() {			
			public void run() {
				showLoadingView();
			}
		});

		GLResourceHelper.sharedHelper().setPostReloadCallback(new Runnable() {			
			public void run() {
				hideLoadingView();
			}
		});

		Log.d("FZ", "delayedInit end");
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Facebook's authorize opens another activity, and its result only reaches the session
		// through this call.
		facebook.authorizeCallback(requestCode, resultCode, data);
	}
	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		Log.d("FZ", "MainActivity.onSaveInstanceState");
	}
	
	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		Log.d("FZ", "MainActivity.onRestoreInstanceState");

		// Always call the superclass so it can restore the view hierarchy
		super.onRestoreInstanceState(savedInstanceState);
	}		

	@Override
	public void onRestart() {
		super.onRestart();
		Log.d("FZ", "MainActivity.onRestart()");
		
		// Restart our music.
		SoundManager.repeatMusicPlay();
		
		if (TapjoyConnect.getTapjoyConnectInstance() != null) {
			TapjoyConnect.getTapjoyConnectInstance().getTapPoints(this);
			showFeaturedApp();
		}
	}
	
	@Override	
	public void onStart() {
		super.onStart();		
		Log.d("FZ", "MainActivity.onStart()");
	}
	
	/**
	 * Moves to the next mission file and wraps around. Example: with 3 files and the index at 2,
	 * it becomes 0. An empty list makes the modulo divide by zero.
	 */
	public void nextCallback(Object sender) {
	   	Log.d("FZ", "nextCallback");
		    
		mCurrentMission++;			
		mCurrentMission %= mMissionFilenames.size();
		String filename = mMissionFilenames.get(mCurrentMission);
		mMapScene.replaceMapLayer(filename, false);
	}

	/**
	 * Adds every frame listed in the atlas plist to the shared cache under the textures folder.
	 */
	private void loadSprites(String strFile) {
        mFrameCache.addSpriteFrames("textures/" + strFile + ".plist");
	}
	
	@Override
	public void onPause() {
		super.onPause();
		Log.d("FZ", "MainActivity.onPause()");
		CCDirector.sharedDirector().onPause();    
		
	    if (!sgfDoingPontiflex) {
	    	SoundManager.pauseMusic();
	    }

		if (wakeLock != null && wakeLock.isHeld())
		{
			wakeLock.release();
		}

	}

	@Override
	public void onStop() {
		super.onStop();		
		Log.d("FZ", "MainActivity.onStop()");
		if (!sgfDoingPontiflex) {
			SoundManager.pauseMusic();
		}
	}
	
	/**
	 * Runs on the UI thread and does nothing if no loading view is showing, so extra calls are
	 * harmless; the view is removed from its parent and the field cleared.
	 */
	private void hideLoadingView() {
		runOnUiThread(new Runnable() {
			public void run() {
		        if(m_loadingView != null) {
		        	Log.d("FZ", "Hiding loading view");
					ViewGroup parent = (ViewGroup) m_loadingView.getParent();
					if (parent != null) {
						parent.removeView(m_loadingView);
					}
					
					m_loadingView = null; 				    
		        }
	       }
	    });
	}

	/**
	 * Creates the loading image only when none is showing, so showing it twice adds one view. It
	 * is a 396 x 102 image centred in m_layout; a failure while loading the drawable is logged and
	 * the empty view is kept in the field.
	 */
	private void showLoadingView() {
		runOnUiThread(new Runnable() {
			public void run() {
		        if(m_loadingView == null) {
		        	Log.d("FZ", "Showing loading view");
		        	
					m_loadingView = new ImageView(MainActivity.this);
					try
					{
						m_loadingView.setImageResource(R.drawable.loading);							
						RelativeLayout.LayoutParams loadingViewParams = new RelativeLayout.LayoutParams(396,102);
						loadingViewParams.addRule(RelativeLayout.CENTER_IN_PARENT);		
						m_layout.addView(m_loadingView, loadingViewParams);
					}
					catch (Exception e)
					{												
						Log.e("FZ", "Error loading loading background");
					}
		        }
	       }
		});
	}
	
	/**
	 * Set just before a Pontiflex activity starts so that onPause and onStop leave the music
	 * playing; onResume clears it.
	 */
	static boolean sgfDoingPontiflex = false;
	@Override
	public void onResume() {
		super.onResume();    
		Log.d("FZ", "MainActivity.onResume()");
		
		// Show the loading view.
		showLoadingView();
		sgfDoingPontiflex = false;
        			
		// Unload the "loading" popup layer after a couple of updates.
		CCScheduler.sharedScheduler().scheduleUpdate(new UpdateCallback(){
			int countDown = 2;
			public void update(float flDelta) {
				Log.d("FZ", "loading view update callback " + countDown);
		    	countDown--;
		    	if (countDown == 0) {
		    		MainActivity.this.runOnUiThread(new Runnable() {
		    			public void run() {
		    				hideLoadingView();
		    			}
		    		});
		    		CCScheduler.sharedScheduler().unscheduleUpdate(this);
		    	}
			    }
			}  
	        , 0, false);			
        
		// If we have a game scene, then pause, then reset.  Handles pause screen creation.
		CCScene scene = CCDirector.sharedDirector().getRunningScene();
		// A game in progress comes back paused: the director resumes just long enough for the
		// pause panel to be added and one frame to be drawn by hand, and is then paused.
		if (scene instanceof GameScene) {
			GameScene gameScene = (GameScene)scene;
			CCDirector.sharedDirector().onResume();    
					
			gameScene.createPausePanel();
			
			// Time to manually render to the GL Surface because our GL thread is dormant and we will remain paused.
			CCDirector.sharedDirector().drawCCScene(CCDirector.gl);			
			CCDirector.sharedDirector().pause();			
			// The paused scheduler never runs the countdown above, so the scene drawn here
			// replaces the loading view now.
			hideLoadingView();
		}
		else {
			CCDirector.sharedDirector().onResume();    
		}
		
		// Resume our music.
		SoundManager.resumeMusic();
		
		// Acquire a wake lock.
		if (wakeLock != null && !wakeLock.isHeld())
		{
			// Taken again only if delayedInit created the lock and it is not already held, which
			// avoids a second acquire on a lock that is still held.
			wakeLock.acquire();
		}
	}
	
	@Override
	public void onDestroy() {
	   if( adView != null ) {
		   adView.destroy();
	   }
	            	
		if (mBillingService != null) {
			mBillingService.unbind();
			mBillingService = null;
		}
	      
	   super.onDestroy();
	   Log.d("FZ", "MainActivity.onDestroy()");
	}

	public static float getDeviceScaleAdjustment()
	{
		return 1.0f;
	}
	
	/**
	 * Returns the player level a mission needs, or -1 when it is locked. With an array of unlock
	 * keys, every def must be unlocked, and then 0 is returned. With a single key, a locked def
	 * gives -1, and an unlocked one gives nMission for set 0, nMission + 5 for set 1, and 0 for
	 * other sets. With no key, set 0 gives nMission, set 1 gives nMission + 5, and other sets give
	 * -1. Example: set 1, mission 2 with no key needs level 7.
	 */
	public static int getPlayerLevelToUnlock(int nMission, int nSet) {

		Object idUnlock = getStartupEntryForSet(nSet, nMission, "unlock key");
		if (idUnlock instanceof ArrayList) {
			ArrayList<String> arrUnlock = (ArrayList<String>)idUnlock;
			Log.d("FZ", String.format("S%dM%d has %d requirements:", nSet, nMission, arrUnlock.size()));
			boolean fFailedUnlock = false;
			for (String strUnlock : arrUnlock) {								
				if (!isDefUnlocked(strUnlock)) {
					fFailedUnlock = true;
					Log.d("FZ", String.format("  -- Failed unlock [%s]", strUnlock));
				}
				else {
					Log.d("FZ", String.format("  -- PASSED unlock [%s]", strUnlock));
				}				
			}
			
			if (fFailedUnlock) {
				Log.d("FZ", "  -- Failed one or more unlocks, so locked.");
				return -1;
			}
			
			Log.d("FZ", "  -- PASSED all our checks, so we're unlocked.");
			return 0;
		}
		else if (idUnlock != null) {
			String strUnlock = (String)idUnlock;
			if (strUnlock != null && strUnlock.length() > 0) {
				return isDefUnlocked(strUnlock) ? ((nSet == 0) ? nMission : ((nSet == 1) ? (nMission + 5) : 0)) : -1;
			}
		}

		return (nSet == 0) ? nMission :  ((nSet == 1) ? (nMission + 5) : -1);
	}
	
	/**
	 * Picks a star image from the saved score against the mission's par value, adjusted by 1% for
	 * each second under or over the par time. Example: score 6000 against par 10000 is 0.6;
	 * finishing 20 seconds under par adds 0.2, giving 0.8, which is silver. Below 0.75 is bronze
	 * and 0.90 or more is gold. A score of 0 or a par below 1 gives null.
	 */
	public static String getPerformanceForSet(int nSet, int nMission) {
		int nScore = getScoreForSet(nSet, nMission);
		if (nScore >= 1) {
			String strPar = (String) DefsManager.getStartupEntryForSet(nSet, nMission, ENTRY_PAR_VALUE);
			int nPar = Integer.parseInt(strPar);
			if (nPar >= 1) {
				float flPercent = (float)nScore / (float)nPar;
				float flTimePar = GameLogic.getParTimeValue();
				float flTimeGame = GameLogic.m_flElapsedMissionTime;
				// Float.MIN_VALUE is the smallest positive float, so this checks that both times
				// are above zero before the time bonus is added.
				if (flTimePar > Float.MIN_VALUE && flTimeGame > Float.MIN_VALUE) {
					float flUnderParTime = flTimePar - flTimeGame;
					float flBonusPercent = 0.01f * flUnderParTime;
					flPercent = flPercent + flBonusPercent;
				}
				return (flPercent < 0.75f ? STAR_RATING_BRONZE : (flPercent < 0.90f ? STAR_RATING_SILVER : STAR_RATING_GOLD));
			}
		}

		return null;
	}
	
	/**
	 * A mission is open when the player's level reaches the required level, which cannot be -1. A
	 * mission with an unlock cost also needs a non-zero stored count, and the stored -1 counts as
	 * non-zero. Example: level 3 against a requirement of 2 and cost 0 is open; the same mission
	 * with cost 500 and count 0 is locked.
	 */
	static boolean isMissionUnlocked(int nMission, int nSet) {		
		int nCurrentLevel = MainActivity.getLevelCurrent();
		int nReq = getPlayerLevelToUnlock(nMission, nSet);
		
		boolean fUnlocked = nCurrentLevel >= nReq && nReq != -1;
		if (fUnlocked) {
			int nUnlockCost = MainActivity.getUnlockCostForSet(nSet, nMission);
			int nCount = MainActivity.getCountForSet(nSet, nMission);
			fUnlocked =  nUnlockCost <= 0 || nCount != 0;							
		}
		
		return fUnlocked; 
	}

	// Checks Mission 0 of the set, falling back to the last mission of the previous set.
	static boolean isSetUnlocked(int nSet) {
		// A stored count of -1 or more than 0 on mission 0 opens the set. Otherwise the set opens
		// only if the previous set's last mission has been completed at least once.
		int nCount = getCountForSet(nSet, 0);
		boolean fUnlocked = (nCount == -1) || (nCount > 0);		
		if (!fUnlocked) {
			int nPrevSet = nSet - 1;		
			ArrayList<Dictionary> arrPrevMissions = DefsManager.getDictionaryForSet(nPrevSet).getDictionaryArray(MainActivity.ENTRY_MISSIONS);
			int nPrevMissions = arrPrevMissions.size();
			int nLastCount = getCountForSet(nPrevSet, nPrevMissions - 1);
			fUnlocked = nLastCount > 0;
		}
		
		return fUnlocked;
	}	
	
	/**
	 * Scores of 100000 or more are divided by 1000 and shown with a K. Example: 123456 becomes
	 * "$123K" (integer division drops 456), and 99999 is shown as "$" plus the full formatted
	 * number.
	 */
	static String getScoreString(int nScore) {
		boolean fLarge = false;
		if (nScore >= 100000) {
			nScore /= 1000;
			fLarge = true;
		}
		String strScore = UtilityManager.getFormattedNumber(nScore);
		if (!fLarge) {
			strScore = "$" + strScore;
		}
		else {
			strScore = "$" + strScore + "K";
		}
		
		return strScore;
	}
	
	/**
	 * Set 2 opens when any of its first ten missions has its unlock key or keys satisfied as defs.
	 * Other sets check the set-level "unlock key" directly as content keys, without the def
	 * prefix. A set with no key is open.
	 */
	public static boolean isChapterUnlocked(int nSet) {
		if (nSet == 2) {
			for (int i = 0; i < 10; i++) {
				Object idUnlock = getStartupEntryForSet(nSet, i, "unlock key");
				if (idUnlock instanceof ArrayList) {
					Log.d("FZ", String.format("Set 2 Mission %d requires an unlock key array.", i));
					
					ArrayList<String> arrUnlock = (ArrayList<String>)idUnlock;
					boolean fFailedEntry = false;
					for (String strUnlock : arrUnlock) {								
						if (!isDefUnlocked(strUnlock)) {
							fFailedEntry = true;
							Log.d("FZ", "  Failed to find DefUnlocked for " + strUnlock + ".");
						}
					}
					
					if (!fFailedEntry) {
						return true;
					}
				}
				else if (idUnlock != null) {
					Log.d("FZ", String.format("Set 2 Mission %d requires an unlock key.", i));

					String strUnlock = (String)idUnlock;
					if (strUnlock != null && strUnlock.length() > 0 && isDefUnlocked(strUnlock)) {
						return true;
					}
					Log.d("FZ", String.format("  Failed to find DefUnlocked for %s.", strUnlock));
				}
			}
			
			return false;
		}
		
		ArrayList<Dictionary> aAllSets = DefsManager.getArrayOfAllSets();
		Object idUnlock = aAllSets.get(nSet).getObject("unlock key");
		if (idUnlock instanceof ArrayList) {
			ArrayList<String> arrUnlock = (ArrayList<String>)idUnlock;
			
			for (String strUnlock : arrUnlock) {						
				if (!UtilityManager.getContentStatusForKey(strUnlock)) {
					return false;
				}
			}
		}
		else if (idUnlock != null) {
			String strUnlock = (String)idUnlock;
			if (strUnlock != null && !UtilityManager.getContentStatusForKey(strUnlock)) {
				return false;
			}
		}    	
		
		return true;
	}
	
	/**
	 * Defs are stored as booleans under a subkey of PREF_DEF_UNLOCKS, so lockDef, unlockDef and
	 * isDefUnlocked must all build the key the same way.
	 */
	public static void lockDef(String strDef) {
		String strKey = UtilityManager.getSubvalueKey(PREF_DEF_UNLOCKS, strDef);
		UtilityManager.setContentStatusForKey(strKey, false);		
	}
	
	public static boolean isDefUnlocked(String strDef) {
		String strKey = UtilityManager.getSubvalueKey(PREF_DEF_UNLOCKS, strDef);			
		boolean fStatus = UtilityManager.getContentStatusForKey(strKey);		
		
		return fStatus;
	}
	
	// Always adjusts the token currency, whatever key is passed.
	static final String CURRENCY_FOR_UNLOCK = "tokens";
	/**
	 * The key passed in is not read; the token balance under CURRENCY_FOR_UNLOCK is always the one
	 * changed, and it never goes below zero. Example: 50 tokens plus -80 saves and returns 0.
	 */
	public static int adjustCurrency(String currencyForUnlock, int nAmount) {
		int nCurrencyNew = UtilityManager.getContentIntForKey(CURRENCY_FOR_UNLOCK) + nAmount;
		if (nCurrencyNew < 0) {
			nCurrencyNew = 0;
		}
		
		UtilityManager.setContentIntForKey(CURRENCY_FOR_UNLOCK, nCurrencyNew);
     	
    	return nCurrencyNew;
	}	

	/**
	 * Amounts of zero or less change nothing and return false. Otherwise the tokens are added, a
	 * bubble message is shown, and an open Add-Ons scene refreshes its token text.
	 */
	public static boolean addCurrencyAndNotify(int nAmount) {
		if (nAmount <= 0) {
			return false;
		}

		MainActivity.adjustCurrency(MainActivity.CURRENCY_FOR_UNLOCK, nAmount);        
		TimedEventManager.addBubbleMessage(String.format("You gained %,d Tokens!", nAmount), "bubbleDefault", true);			        		
		
		// If we are in the Add-Ons scene, then update our display with new values.
		CCScene sceneRunning = CCDirector.sharedDirector().getRunningScene();
		if (sceneRunning instanceof AddOnsScene) {
			AddOnsScene sceneAddOns = (AddOnsScene)sceneRunning;
			Log.d("FZ","Updating Token Text on Add-Ons Scene.");
			sceneAddOns.updateTokenText();			
		}
		
		return true;
	}
	
	/**
	 * A missing entry reads as 0 through getStartupIntegerForSet, and negative costs are raised to
	 * 0, so the result is never below 0.
	 */
	public static int getUnlockCostForSet(int nSet, int nMission) {
		int nUnlockCost = getStartupIntegerForSet(nSet, nMission, ENTRY_UNLOCK_COST);
		if (nUnlockCost < 1) {
			nUnlockCost = 0;
		}
		return nUnlockCost;
	}
	
	/**
	 * Unlike adjustCurrency, this reads whatever key is passed in.
	 */
	public static int getCurrency(String currencyForUnlock) {    	
		return UtilityManager.getContentIntForKey(currencyForUnlock);
	}
	
	public static void unlockDef(String strDef) {
		String strKey = UtilityManager.getSubvalueKey(PREF_DEF_UNLOCKS, strDef);
		UtilityManager.setContentStatusForKey(strKey, true);	
	}
	
	/**
	 * Acts only on a PlacementScene, and only if no loading sprite with TAG_LOADING is already
	 * there. It builds the loading sprite at screen centre on two tinted bubble halves, then plays
	 * the pop-in: the sprite grows from scale 0 to 1.2 over 0.2 s while it fades in over 0.1 s,
	 * then settles to 1.0 over 0.1 s. When a caller node is given, the selector named by strFunc
	 * is called on it once the animation ends.
	 */
	public void showActivityIndicator(CCNode nodeCaller, String strFunc) { 
		CCScene sceneRunning = CCDirector.sharedDirector().getRunningScene();
		if (sceneRunning instanceof  PlacementScene) {
			PlacementScene scene = (PlacementScene)(CCDirector.sharedDirector().getRunningScene());
			C2DSprite sprLoading = (C2DSprite)(scene.m_layNotify.getChildByTag(TAG_LOADING));
			if (sprLoading == null) {
				CCSpriteFrame frame = CCSpriteFrameCache.sharedSpriteFrameCache().getSpriteFrame("title_loading.png");
				sprLoading = new C2DSprite(frame);
				sprLoading.setTag(TAG_LOADING);
				sprLoading.setPosition(MainActivity.SCREEN_MINOR * 0.5f, MainActivity.SCREEN_MAJOR * 0.5f);
				scene.m_layNotify.addChild(sprLoading);
    			CGSize sizeLoading = sprLoading.getContentSize();
    			
    			ccColor3B colorBlue = UtilityManager.getColor("bluePale0");
    			
    			C2DSprite sprPanel = new C2DSprite("text_bubble_top.png", true);
    			// The top half is anchored at its bottom centre and the bottom half at its top
    			// centre, with both at the sprite's middle, so the two halves meet there to form
    			// one bubble behind the sprite.
    			sprPanel.setAnchorPoint(CGPoint.ccp(0.5f, 0.0f));
    			sprPanel.setPosition(sizeLoading.width / 2.0f, sizeLoading.height / 2.0f);
    			sprPanel.setColor(colorBlue);     			
    			sprPanel.setOpacity(0xC0);    			
    			sprLoading.addChild(sprPanel, -1);     			
    			sprPanel.setScale(0.66f);
    			
    			C2DSprite sprPanel1 = new C2DSprite("text_bubble_bottom.png", true);
    			sprPanel1.setAnchorPoint(CGPoint.ccp(0.5f, 1.0f));
    			sprPanel1.setPosition(sizeLoading.width / 2.0f, sizeLoading.height / 2.0f);
    			sprPanel1.setColor(colorBlue);     			
    			sprPanel1.setOpacity(0xC0);    			
    			sprLoading.addChild(sprPanel1, -1);     			
    			sprPanel1.setScale(0.66f);    			
    			
    			sprLoading.setScale(0.0f);
    			sprLoading.setOpacity(0);
    			
    			CCFiniteTimeAction actionGrow = CCEaseIn.action(CCScaleTo.action(0.2f, 1.2f));
    			CCFiniteTimeAction actionFadeIn = CCFadeIn.action(0.1f);
    			CCFiniteTimeAction actionFirst = CCSpawn.actions(	
    					actionGrow, actionFadeIn);    			
    			CCFiniteTimeAction actionShrink = CCEaseOut.action(CCScaleTo.action(0.1f, 1.0f));
    			if (nodeCaller != null) {
        			CCFiniteTimeAction actionFunc = CCCallFunc.action(nodeCaller, strFunc);
        			sprLoading.runAction(CCSequence.actions(actionFirst, actionShrink, actionFunc));
    			}
    			else {
        			sprLoading.runAction(CCSequence.actions(actionFirst, actionShrink));    				
    			}
			}
		}
	}

	/**
	 * Removes the TAG_LOADING sprite only from a running PlacementScene; in any other scene, or
	 * when there is no sprite, nothing happens.
	 */
	public void stopActivityIndicator() {
		CCScene sceneRunning = CCDirector.sharedDirector().getRunningScene();
		if (sceneRunning instanceof  PlacementScene) {
			PlacementScene scene = (PlacementScene)(CCDirector.sharedDirector().getRunningScene());
			C2DSprite sprLoading = (C2DSprite)(scene.m_layNotify.getChildByTag(TAG_LOADING));
			if (sprLoading != null) {
				scene.m_layNotify.removeChild(sprLoading, true);
			}
		}
	}		
	
	/**
	 * Returns the mission definition's "startup" dictionary, or null when the set and mission have
	 * no definition; the getStartup* helpers read their entries from it.
	 */
	public static Dictionary getStartupContainerForSet(int nSet, int nMission) {
		Dictionary dictSet = DefsManager.getDefinitionForSet(nSet, nMission);				
		return (dictSet == null) ? null : dictSet.getDictionary("startup");
	}
	
	public static ArrayList<String> getFacebookFriends() {
		return s_arrFacebookNames;
	}
	
	/**
	 * The level is clamped to the loaded range, so -3 reads level 0 and any level past the end
	 * reads the last one. A level without a title reads "Unknown!".
	 */
	static String getTitleForLevel(int nLevel) {
		nLevel = Math.max(nLevel, 0);
		nLevel = Math.min(nLevel, s_arrPlayerLevels.size() - 1);

		String strTitle = s_arrPlayerLevels.get(nLevel).getString("title", "Unknown!");
		
		return strTitle;
	}
	
	/**
	 * Same clamping as getTitleForLevel, but a missing "unlock items title" gives null.
	 */
	static String getUnlockItemsTitleForLevel(int nLevel) {
		nLevel = Math.max(nLevel, 0);
		nLevel = Math.min(nLevel, s_arrPlayerLevels.size() - 1);

		String strTitle = s_arrPlayerLevels.get(nLevel).getString("unlock items title",null);
		
		return strTitle;
	}

	  /**
	   * Checks each step of the context, resources, configuration and locale chain for null, and
	   * gives true only when the ISO 3-letter country is "USA".
	   */
	  public boolean isUSLocale(Context context){
	        if (context != null 
	        		&& context.getResources() != null
	        		&& context.getResources().getConfiguration() != null
	        		&& context.getResources().getConfiguration().locale != null) {
	            return context.getResources().getConfiguration().locale.getISO3Country().equals("USA");
	        }

	        return false;
	    }

	/**
	 * Skipped when the "Fingerzilla_LP" def is unlocked. Otherwise, when network info is
	 * available, the Pontiflex flow starts on every fifth counted launch, at counts 2, 7, 12 and
	 * so on, and only for a US locale. Registered users go straight to the offers and the rest to
	 * registration. The launch counter goes up only when network info is available.
	 */
	public void startPontiflex() {

		if (isDefUnlocked("Fingerzilla_LP")) {	
			Log.d("Ads", "Pontiflex off -- Core Levels Purchased.");	
		}
		else {		  
			ConnectivityManager conMan = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE); 
			NetworkInfo networkInfo = conMan.getActiveNetworkInfo();

			if (networkInfo != null) {	  
				Log.d("Network", networkInfo.getState().toString());
				
				if (networkInfo.isConnected()) {				
					Log.d("Network", networkInfo.toString());
				}
						
				int nLaunches = UtilityManager.getContentIntForKey("LAUNCHES_FOR_PONTIFEX");
				Log.d("Ads", "We're at " + nLaunches + " for Pontifex.");
				
		    	if (nLaunches % 5 == 2) {			    		
		    		if (isUSLocale(getApplicationContext())) {		    						
						Log.d("Ads", "  Launching Pontifex!");					
		
						// Obtain an instance of the AdManager.
						IAdManager adManager = AdManagerFactory.createInstance(getApplication()); 
		
						// Show the offers if already registered, otherwise the registration.
						if(adManager.hasValidRegistrationData()) {
							// The flag is set before the Pontiflex activity starts, because that
							// start pauses this activity and onPause reads the flag.
							sgfDoingPontiflex = true;
							adManager.startMultiOfferActivity();  
						}         
						else {
							sgfDoingPontiflex = true;
							adManager.startRegistrationActivity();                
						}
		    		}
		    		else {
		    			Log.d("Ads", "Skipping Pontifex due to non-US.");
		    		}
		    	}
		    	
		    	UtilityManager.setContentIntForKey("LAUNCHES_FOR_PONTIFEX", nLaunches + 1);
			}
		}
	}
	
	public static enum eAdPlacement {
		EAD_CENTER,
		EAD_BOTTOM,
		EAD_TOP,
		
		NUM_EAD_TYPES,
	}
	
	/**
	 * Does nothing when the "Fingerzilla_LP" def is unlocked. The first call builds a black strip
	 * as wide as the screen at the top, with a 320-wide Mobclix banner over it, moves the GL view
	 * to the bottom, and starts with the ad hidden and the strip transparent. Every call then asks
	 * for an ad. The banner height is 50/320 of the screen width, or 50 on a tablet.
	 */
	public void startAds(eAdPlacement eadBottom) {
		
		if (!isDefUnlocked("Fingerzilla_LP")) {
		    runOnUiThread(new Runnable() {
		        public void run() {
		    		int nHeight = (int)((50.0f * SCREEN_MINOR) / 320.0f);
		    		if (adView == null) {
		    			adView = new MobclixMMABannerXLAdView(MainActivity.this);
		    			
		    			// Calculate height of our advertisement.

		    			if( Util11.isPad(sMainActivity) == true){
		    			    nHeight = 50;
		    			}	    			
		    			
		    			m_frameLayout = new FrameLayout(sMainActivity);
		    			RelativeLayout.LayoutParams frameParams = new RelativeLayout.LayoutParams(
		    							(int)SCREEN_MINOR, nHeight);
		    			frameParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.CENTER_HORIZONTAL);
		    			m_frameLayout.setBackgroundColor(Color.BLACK);
		    			m_layout.addView(m_frameLayout, frameParams);		    			
		    			
		    			// Construct a layout
		    			RelativeLayout.LayoutParams childParams = new RelativeLayout.LayoutParams(320, nHeight);
		    			childParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		    			childParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		    			m_layout.addView(adView, childParams);				
		    			
		    			int nRealHeight = adView.getHeight();
		    			Log.e("Ads", "Calculated ad height: " + nHeight + " Queried Height: " + nRealHeight);
		    			
		    			CGSize sizeWin = CCDirector.sharedDirector().winSize();		    			
		    			RelativeLayout.LayoutParams childParams1 = new RelativeLayout.LayoutParams((int)sizeWin.width, (int)sizeWin.height);
		                childParams1.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		                // The GL view keeps its full window size but is aligned to the bottom, so
		                // the top part of it sits under the ad strip.
		                m_layout.updateViewLayout(mGLSurfaceView, childParams1);				
		                
		                // Turn visibility off for our first load.
		                Log.e("Ads", "Creating ad for the first time.");
		                adView.setVisibility(View.INVISIBLE);			                
		                m_frameLayout.setBackgroundColor(Color.TRANSPARENT);	            
		    		}
		            
		            adView.getAd();
		        }
		    });
			
    		int nHeight = (int)((50.0f * SCREEN_MINOR) / 320.0f);			
			if( Util11.isPad(sMainActivity) == true){
			    nHeight = 50;
			}	    			
		        
        		CGSize sizeWin = CCDirector.sharedDirector().winSize();
        		// This runs on the calling thread right away, while the view work above is posted
        		// to the UI thread. Example: a window 800 tall and 480 wide gives a 75-pixel
        		// banner, so SCREEN_MAJOR becomes 725.
        		MainActivity.SCREEN_MAJOR = sizeWin.height - nHeight;
        		Log.e("Ads", "Turning ads on.");			
		}
	}
	
	/**
	 * Both branches run on the UI thread and do nothing until startAds has created the ad view;
	 * the strip behind the ad is black while it shows and transparent while it is hidden.
	 */
	public void showAd(boolean fShow) {
		if (!fShow) {
		    runOnUiThread(new Runnable() {
		        public void run() {
		            if(adView != null) {
		            	m_frameLayout.setBackgroundColor(Color.TRANSPARENT);
		            	adView.setVisibility(View.INVISIBLE);
		            }			        
		       }
		    });	
		}
		else {
		    runOnUiThread(new Runnable() {
		        public void run() {
		            if(adView != null) {
		            	m_frameLayout.setBackgroundColor(Color.BLACK);
		            	adView.setVisibility(View.VISIBLE);
		            }			        
		       }
		    });			
		}
	}
	
	public static enum EKeyStyle {
		EKS_NONE,
		
		EKS_SCORE,
		EKS_COUNT,
		EKS_CURRENCY,
		EKS_TECH,
		
		NUM_EKS_TYPES,
	}
	
	/**
	 * Index matches EKeyStyle ordinals, so EKS_SCORE adds "|Score" and EKS_COUNT adds
	 * "|Completed"; NUM_EKS_TYPES has no entry, and the key helpers treat it as EKS_NONE.
	 */
	static String[] sstrKeyStyles = {
		"",
		"|Score",
		"|Completed",
		"|Currency",
		"|Tech",
	};
	static int snNumKeyStyles = sstrKeyStyles.length;
	
	/**
	 * Reads the completion count stored under the "Set<n>" key with the "Mission<m>|Completed"
	 * subvalue. Example: set 1, mission 3 uses "Set1" and "Mission3|Completed".
	 */
	static int getCountForSet(int nSet, int nMission) {
		String strSet = getKeyForSet(nSet, EKeyStyle.EKS_NONE);
		String strMission = getKeyForMission(nMission, EKeyStyle.EKS_COUNT);
		int nCount = UtilityManager.getContentSubvalueForKey(strSet, strMission);
		return nCount;
	}
	
	/**
	 * Counts are kept at -1 or higher, and -1 is the value that isMissionUnlocked and
	 * isSetUnlocked treat as unlocked without a completion.
	 */
	static int setCountForSet(int nSet, int nMission, int nCount) {
		nCount = Math.max(-1, nCount);
		String strSet = getKeyForSet(nSet, EKeyStyle.EKS_NONE);
		String strMission = getKeyForMission(nMission, EKeyStyle.EKS_COUNT);
		UtilityManager.setContentSubvalueForKey(strSet, strMission, nCount);
		return nCount;		
	}
	
	/**
	 * Any stored value below 1, including -1, becomes 1 after an increment. Example: -1 gives 1
	 * (not 0), 0 gives 1, and 3 gives 4.
	 */
	static int incrementCountForSet(int nSet, int nMission) {
		int nCount = getCountForSet(nSet, nMission);
		nCount = nCount + 1;
		nCount = nCount < 1 ? 1 : nCount;
		return setCountForSet(nSet, nMission, nCount);
	}
	
	/**
	 * Reads the content int under "lifetime|Completed".
	 */
	static int getCountForLifetime() {
		String strKey = MainActivity.getKeyForLifetimeWithStyle(MainActivity.EKeyStyle.EKS_COUNT);
    	int nCount = UtilityManager.getContentIntForKey(strKey);
    	return nCount;
	}

	static int setCountForLifetime(int nCount) {
		String strKey = MainActivity.getKeyForLifetimeWithStyle(MainActivity.EKeyStyle.EKS_COUNT);
		UtilityManager.setContentIntForKey(strKey, nCount);			
    	return nCount;
	}
	
	static int incrementCountForLifetime() {
		int nCount = getCountForLifetime();
		nCount += 1;
		return setCountForLifetime(nCount);
	}

	/**
	 * On the UI thread, hides the ad and its strip and gives SCREEN_MAJOR back the full window
	 * height; if no ad was ever created, SCREEN_MAJOR is left as it is.
	 */
	public void stopAds() {

		// If we created an ad, hide it.
		runOnUiThread(new Runnable() {
			public void run() {
				if (adView != null) {
					m_frameLayout.setBackgroundColor(Color.TRANSPARENT);
					adView.setVisibility(View.INVISIBLE);
					
					Log.e("Ads", "Turning ads off.");
					CGSize sizeWin = CCDirector.sharedDirector().winSize();
					SCREEN_MAJOR = sizeWin.height;
				}
			}
		});	
		
	}
		
	/**
	 * Same key pair as the counts but with the "|Score" style, for example "Set0" and
	 * "Mission2|Score".
	 */
	static int getScoreForSet(int nSet, int nMission) {
		String strSet = getKeyForSet(nSet, EKeyStyle.EKS_NONE);
		String strMission = getKeyForMission(nMission, EKeyStyle.EKS_SCORE);
    	int nScore = UtilityManager.getContentSubvalueForKey(strSet, strMission);
    	return nScore;
	}

	/**
	 * Scores are never saved below 0.
	 */
	static int setScoreForSet(int nSet, int nMission, int nScore) {
		nScore = Math.max(0, nScore);
		String strSet = getKeyForSet(nSet, EKeyStyle.EKS_NONE);
		String strMission = getKeyForMission(nMission, EKeyStyle.EKS_SCORE);
		UtilityManager.setContentSubvalueForKey(strSet, strMission, nScore);			
    	return nScore;
	}
	
	/**
	 * The lifetime score is the lifetime-dollars achievement, so level lookups and token rewards
	 * all read this one value.
	 */
	static int getScoreForLifetime() {
		return MainActivity.getLifetimeAchievement(PREF_LIFETIME_DOLLARS);
	}

	static int setScoreForLifetime(int nScore) {
		nScore = Math.max(0, nScore);
		MainActivity.setLifetimeAchievement(PREF_LIFETIME_DOLLARS, nScore);			
    	return nScore;
	}
	
	/**
	 * Adds one token to the pool each time the lifetime score passes a multiple of
	 * SCORE_PER_FREE_TOKEN, then saves the score and unlocks every level up to the current one.
	 * Example: 95000 plus 10000 moves from 0 to 1 whole multiple of 100000, so the pool gains 1.
	 */
	static int incrementScoreForLifetime(int nDelta) {
		int nScore = getScoreForLifetime();
		int nTokenDivOld = nScore / SCORE_PER_FREE_TOKEN;
		nScore += nDelta;
		nScore = Math.max(0, nScore);
		int nTokenDivDelta = (nScore / SCORE_PER_FREE_TOKEN) - nTokenDivOld;
		if (nTokenDivDelta > 0) {
			UtilityManager.adjustContentFloatForKey(PREF_TOKENS_POOL, nTokenDivDelta);
		}

		int nLifetime = setScoreForLifetime(nScore);
		int nLevel = getLevelCurrent();
		unlockThroughLevel(nLevel);
		
		return nLifetime;
	}
	
	
	/**
	 * Walks the levels in order and stops at the first score threshold the player has not reached.
	 * Example: thresholds 0, 1000 and 5000 with score 3000 give level 1; score 6000 gives the last
	 * index, 2. A score below the first threshold gives -1, and an empty list also gives -1.
	 */
	static int getLevelForScore(int nScore) {
		int nLevel = 0;

		// Scan through our levels to see if any match.
		for(Dictionary dictionary : s_arrPlayerLevels) {
			int nScoreReq = dictionary.getInt("score", 0);
			if (nScore < nScoreReq) {
				return nLevel-1;
			}
			else {
				++nLevel;
			}
		}
				
		return s_arrPlayerLevels.size() - 1;		
	}

	static int getLevelCount() {
		return s_arrPlayerLevels.size();
	}
	
	/**
	 * Depends on s_arrPlayerLevels, so it only gives a real level after delayedInit has loaded the
	 * levels.
	 */
	static int getLevelCurrent() {
		int nScore = MainActivity.getLifetimeAchievement(PREF_LIFETIME_DOLLARS);
		
		int nLevel = getLevelForScore(nScore);					
		return nLevel;		
	}
	
	static int getCountForCurrentMission() {
		return getCountForSet(getSet(), getMission());
	}
	
	
	/**
	 * The level is clamped to the loaded range, and a level without "score" reads 0.
	 */
	static int getScoreForLevel(int nLevel) {				
		nLevel = Math.max(nLevel, 0);
		nLevel = Math.min(nLevel, s_arrPlayerLevels.size() - 1);
		
    	int nScore = s_arrPlayerLevels.get(nLevel).getInt("score", 0);
    	return nScore;
	}
	
	/**
	 * Returns how far the lifetime score is from the level's threshold, never below 0. Example:
	 * threshold 5000 with 3200 earned gives 1800, and 6000 earned gives 0.
	 */
	static int getRemainingScoreForLevel(int nLevel) {
		int nScoreCurrent = MainActivity.getLifetimeAchievement(PREF_LIFETIME_DOLLARS);
		int nScoreNext = getScoreForLevel(nLevel);
		int nDelta = nScoreNext - nScoreCurrent;
		return nDelta < 0 ? 0 : nDelta;
	}
	
	static String getKeyForSet(int nSet, EKeyStyle eKey) {
		// An ordinal past the style table, which only NUM_EKS_TYPES has, falls back to no suffix,
		// so the table is never indexed out of range.
		eKey = eKey.ordinal() >= snNumKeyStyles ? EKeyStyle.EKS_NONE : eKey;
		return String.format("Set%d%s", nSet, sstrKeyStyles[eKey.ordinal()]); 
	}

	static String getKeyForMission(int nMission, EKeyStyle eKey) {
		eKey = eKey.ordinal() >= snNumKeyStyles ? EKeyStyle.EKS_NONE : eKey;		
		return String.format("Mission%d%s", nMission, sstrKeyStyles[eKey.ordinal()]); 
	}		
	
	static String getKeyForLevelWithStyle(EKeyStyle eKey) {
		eKey = eKey.ordinal() >= snNumKeyStyles ? EKeyStyle.EKS_NONE : eKey;
		return String.format("%s%s", PREFS_KEY_LEVEL, sstrKeyStyles[eKey.ordinal()]); 
	}

	static String getKeyForLifetimeWithStyle(EKeyStyle eKey) {
		eKey = eKey.ordinal() >= snNumKeyStyles ? EKeyStyle.EKS_NONE : eKey;
		return String.format("%s%s", PREFS_KEY_LIFETIME, sstrKeyStyles[eKey.ordinal()]); 
	}

	static String getKeyForCurrentWithStyle(EKeyStyle eKey) {
		eKey = eKey.ordinal() >= snNumKeyStyles ? EKeyStyle.EKS_NONE : eKey;
		return String.format("%s%s", PREFS_KEY_CURRENT, sstrKeyStyles[eKey.ordinal()]); 
	}

	/**
	 * Every achievement is stored under its name plus ":0", for example "FZLifetimeDollars:0".
	 */
	static String getAchievementKey(String strAchievement) {
		String strID = "0";
		String strFull = String.format("%s:%s", strAchievement, strID);
		return strFull;
	}
	
	static int getLifetimeAchievement(String strAchievement) {
		String strFull = getAchievementKey(strAchievement);
    	int nValue = UtilityManager.getContentIntForKey(strFull);
    	return nValue;
	}

	static void setLifetimeAchievement(String strAchievement, int nValue) {
		String strFull = getAchievementKey(strAchievement);
	    UtilityManager.setContentIntForKey(strFull, nValue);
	}	
	
	/**
	 * Adds the amount to the stored value and saves the sum with no clamping, so a negative amount
	 * can take the value below 0.
	 */
	static int adjustLifetimeAchievement(String strAchievement, int nAmount) {		
		int nOld = getLifetimeAchievement(strAchievement);
		int nNew = nOld + nAmount;
		
		setLifetimeAchievement(strAchievement, nNew);
		return nNew;
	}

	/**
	 * Runs on every launch: all default unlocks from default_player.plist are set to true again.
	 * Each volume is set to its default, 0.75 for sound effects and music and 1.0 for master, only
	 * when no value has been saved yet, so the player's own settings stay as they are.
	 */
	static void setupPlayer()
	{
		String filename = "default_player.plist";

		ArrayList<String> aUnlocks = new Dictionary(PlistParser.parse(filename)).getStringArray("unlocks");		
		for (String strUnlock : aUnlocks) {
			MainActivity.unlockDef(strUnlock);				
		}
		
		// Set audio for the right volumes.
		if (!UtilityManager.doesContentFloatExistForKey(MainActivity.PREF_SOUND_SFX)) {
			UtilityManager.setContentFloatForKey(MainActivity.PREF_SOUND_SFX, 0.75f);
			SoundManager.soundsSetVolume(0.75f);
		}

		if (!UtilityManager.doesContentFloatExistForKey(MainActivity.PREF_SOUND_MUSIC)) {
			UtilityManager.setContentFloatForKey(MainActivity.PREF_SOUND_MUSIC, 0.75f);
			SoundManager.musicSetVolume(0.75f);
		}
		
		if (!UtilityManager.doesContentFloatExistForKey(MainActivity.PREF_SOUND_MASTER)) {
			UtilityManager.setContentFloatForKey(MainActivity.PREF_SOUND_MASTER, 1.0f);
			SoundManager.setMasterVolume(1.0f);
		}
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig)	{
		super.onConfigurationChanged(newConfig);		
		
		Log.d("FZ", "MainActivity.onConfigurationChanged" + newConfig.toString());
	}
	
	/**
	 * Unlocks the "unlock items" of every level from 0 up to nLevel, limited to the levels that
	 * are loaded. A negative level unlocks nothing, and unlocking an item that is already unlocked
	 * just writes true again.
	 */
	static void unlockThroughLevel(int nLevel) {
		if (nLevel >= 0) {
			int nMaxLevels = s_arrPlayerLevels.size();
			for (int i = 0; i <= nLevel && i < nMaxLevels; ++i) {
				ArrayList<String> arrUnlocks = s_arrPlayerLevels.get(i).getStringArray("unlock items");
				if (arrUnlocks != null) {
					for (String strItem : arrUnlocks) {
						Log.d("FZ", String.format("Unlocking [%s] for level %d.", strItem, i));
						unlockDef(strItem);
					}					
				}
			}
		}
	}
	
	/**
	 * Returns null when the mission has no startup dictionary; callers check the returned type,
	 * such as ArrayList or String, themselves.
	 */
	static Object getStartupEntryForSet(int nSet, int nMission, String strEntry) {		
		Dictionary dictStartup = getStartupContainerForSet(nSet, nMission);
		return (dictStartup == null) ? null : dictStartup.getObject(strEntry);
	}
	
	/**
	 * Both a missing startup dictionary and a missing entry give 0.
	 */
	static int getStartupIntegerForSet(int nSet, int nMission, String strEntry) {		
		Dictionary dictStartup = getStartupContainerForSet(nSet, nMission);
		return (dictStartup == null) ? 0 : dictStartup.getInt(strEntry, 0);
	}

	static void processFacebookFriends(String strResults) {
		Log.e("FZ", "Processing friends.");
		Log.e("FZ", strResults);
	
		s_arrFacebookNames = new ArrayList<String>();
		// Takes the text between the first '[' and the first ']', then splits on commas. For
		// example, {"data":[{"name":"Friend One","id":"1"}]} yields the entry {"name":"Friend One",
		// and an empty list yields no entry with a name.
		String[] entries = strResults.substring(strResults.indexOf('[') + 1, strResults.indexOf(']')).split(",");
		String strName;
		for (String strEntry : entries) {
			// Only keep the name entries.
			if (strEntry.contains("\"name\"")) {
				// Skips the colon and the opening quote, and drops the last character. Example:
				// "name":"Friend One" gives Friend One.
				strName = strEntry.substring(strEntry.indexOf(':') + 2, strEntry.length() - 1);
				s_arrFacebookNames.add(strName);
			}
		}
	}
	
	/**
	 * The Graph request blocks, so it runs on its own thread; any I/O failure is ignored, and
	 * s_arrFacebookNames then keeps its earlier value.
	 */
	static void requestFacebookFriends() {
		final Thread thread = new Thread() {
			@Override public void run() {
				try {
					String strResults = facebook.request("me/friends");
					processFacebookFriends(strResults);
				}
				catch (FileNotFoundException e) {}
				catch (MalformedURLException e) {}
				catch (IOException e) {}
			}
		}; 
		
		thread.start();		
	}
	
	/**
	 * Authorization needs the UI thread because it can open a dialog or another activity. Its
	 * result comes back through onActivityResult, and only a completed login starts the friends
	 * request.
	 */
	public static void initFacebook() {
		MainActivity.getMainActivity().runOnUiThread(new Runnable() {
			public void run() {
				facebook.authorize(MainActivity.getMainActivity(), new Facebook.DialogListener() {
					public void onComplete(Bundle values) {
						requestFacebookFriends();
					}
	
					public void onCancel() {}
	
					public void onFacebookError(FacebookError e) {
						Log.e("FZ", "Authorize generated Facebook error " + e);
					}
	
					public void onError(DialogError e) {
						Log.e("FZ", "Authorize generated error " + e);							
					}
				});		        
			}
		});
	}
	
	/**
	 * Names of the other apps that were found, filled through appsAdd and read by appsReward.
	 */
	static ArrayList<String> m_arrApps = new ArrayList<String>();
	
	static void appsClear() {
		m_arrApps.clear();
	}
	
	/**
	 * Names shorter than 3 characters are ignored, and a name already in the list is only logged,
	 * so each name is kept once.
	 */
	static void appsAdd(String strApp) {
		if (strApp.length() >= 3) {
			for (String strOld : m_arrApps) {
				if (strOld.equals(strApp)) {
					Log.d("FZ", "Warning -- app " + strApp + " already added.");
					return;
				}
			}

			m_arrApps.add(strApp);
		}
	}
	
	static ArrayList<String> appsGetList() {
		return m_arrApps;
	}
	
	static int appsGetCount() {
		return m_arrApps.size();
	}
	
	
	/**
	 * Pays PREF_REWARD_FOR_INSTALL tokens for at most one app per call: the first listed app that
	 * has not been rewarded yet. Names containing "Free" and this app's own name are skipped. A
	 * "<ISC_APP_NAME>_HasSeen_<app>" flag marks each reward, so an app is never paid twice.
	 */
	static void appsReward() {
		boolean fHasAwarded;
		ArrayList<String> arrApps = appsGetList();
		for(String strApp : arrApps) {
			if (strApp.contains("Free") || strApp.equals(ISC_APP_NAME)) {
				continue;
			}
			
			fHasAwarded = false;
			String strInstalled = ISC_APP_NAME + "_HasSeen_" + strApp;
			fHasAwarded = UtilityManager.getContentStatusForKey(strInstalled);
			if (!fHasAwarded) {
				adjustCurrency(CURRENCY_FOR_UNLOCK, PREF_REWARD_FOR_INSTALL);
				TimedEventManager.addBubbleMessage("New Game Installed! You've earned " + UtilityManager.getFormattedNumber(PREF_REWARD_FOR_INSTALL) + " tokens!", "bubbleNewGame", false);
				UtilityManager.setContentStatusForKey(strInstalled, true);
				break;
			}
			else {
				Log.d("FZ", "App Rewards -- skipping " + strApp + " because we have already rewarded for it.");
			}
		}
	}
	
	@Override
	public void onBackPressed() {
		CCScene scene = CCDirector.sharedDirector().getRunningScene();
	    if (scene instanceof MainMenuScene) {
	       finish();
	       super.onBackPressed();
	    }
	    else {
	    	mGLSurfaceView.queueEvent(new Runnable() {
	    		public void run() {
	    			Log.d("FZ", "Back pressed");
	    			try {		    				
	    				CCDirector.sharedDirector().getRunningScene().performSelector("back", null);
	    			}
	    			catch (Exception e) {
	    			}
	    		}
	    	});		    	
	    }		
	}
	
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_MENU) { 
        	mGLSurfaceView.queueEvent(new Runnable() {
        		public void run() {
        			try {
        				CCDirector.sharedDirector().getRunningScene().performSelector("menu", null);
        			}
        			catch (Exception e) {
        			}
        		}
        	});
        }
        else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
        	// Decrement the master volume.
        	float flValue = SoundManager.getMasterVolume();
        	flValue -= 0.1f;
        	if (flValue < 0) {
        		flValue = 0;
        	}
        	
        	SoundManager.setMasterVolume(flValue);
			createVolumeScreen();        	

			return true;
        }
        else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
        	// Increment the master volume.
        	float flValue = SoundManager.getMasterVolume();
        	flValue += 0.1f;
        	if (flValue > 1.0f) {
        		flValue = 1.0f;
        	}
        	
        	SoundManager.setMasterVolume(flValue);
			createVolumeScreen();        	
			
        	return true;
        }
        return super.onKeyDown(keyCode, event);
    }	
    
	/**
	 * Runs on the GL thread and only in a PlacementScene. It clears every child of the notify
	 * layer, loading sprite included. It then builds two stacked bubble halves with a read-only
	 * slider showing the master volume, 80% of the way up the screen. After one second the display
	 * fades out over 0.5 s and removes itself through "suicideC2DSprite".
	 */
	public void createVolumeScreen() {
    	mGLSurfaceView.queueEvent(new Runnable() {
    		public void run() {
    			try {
    				CCScene currentScene = CCDirector.sharedDirector().getRunningScene();
    				if(currentScene instanceof PlacementScene) {
    					PlacementScene scenePlace = (PlacementScene)currentScene;
    					
    					// Clear the scene.
    					if ((scenePlace.m_layNotify.getChildren() != null) && !scenePlace.m_layNotify.getChildren().isEmpty()) {
	    					scenePlace.m_layNotify.getChildren().clear();
						}

    					// Scales from a 640-wide design; the parent node gets half of this value.
    					// Example: SCREEN_MINOR 480 gives 1.5, so the node is drawn at 0.75.
    					float flScaleAdjust = (2.0f * SCREEN_MINOR) / 640.0f;
    					String strColor = "bluePale0";
    					ccColor3B colorBlue = UtilityManager.getColor(strColor);    					
    					
						float flXPos = 0;
						float flYPos = 0;
    					C2DSprite nodeParent = new C2DSprite();
		    			scenePlace.m_layNotify.addChild(nodeParent);		
		        		C2DSprite sprPanel = new C2DSprite("text_bubble_bottom.png", true);
		        		sprPanel.setAnchorPoint(CGPoint.ccp(0, 0));
		        		sprPanel.setPosition(flXPos, flYPos);
		    			sprPanel.setColor(colorBlue);     			
		    			sprPanel.setOpacity(0xC0);    			
		    			nodeParent.addChild(sprPanel);
		    			CGSize sizePanel = sprPanel.getContentSize();
		    			// flXPos is 0 here, so the top half is placed half a pixel lower to
		    			// overlap the bottom half slightly.
		    			flYPos += (sizePanel.height - ((flXPos == 0) ? 0.5f : 0.0f));
		    			
		        		C2DSprite sprPanel1 = new C2DSprite("text_bubble_top.png", true);
		        		sprPanel1.setAnchorPoint(CGPoint.ccp(0, 0));
		        		sprPanel1.setPosition(flXPos, flYPos);
		    			sprPanel1.setColor(colorBlue);     			
		    			sprPanel1.setOpacity(0xC0);    			
		    			nodeParent.addChild(sprPanel1);
		    			nodeParent.setContentSize(sizePanel.width, sizePanel.height * 2);
		    			nodeParent.setPosition(MainActivity.SCREEN_MINOR * 0.5f, MainActivity.SCREEN_MAJOR * 0.8f);
		    			nodeParent.setColorChildren(true);
		    			nodeParent.setOpacity(0xC8);
		    			nodeParent.setScale(flScaleAdjust / 2.0f);	

    					
						C2DSlider sliderVol = (C2DSlider)DefsManager.createFromDefinition(DefsManager.getDefByName("options slider"));
						float flVolume = SoundManager.getMasterVolume();
						// Centred across the panel, at the line where the two halves meet.
						sliderVol.setPosition(sizePanel.width  / 2.0f, sizePanel.height);
		    			nodeParent.addChild(sliderVol);	
						sliderVol.setPercent(flVolume);
						sliderVol.setTouchable(false);
						sliderVol.setOpacity(0xC0);

						// Fade the volume display out, then remove it.
	        			CCDelayTime actionDelay = CCDelayTime.action(1.0f);
	        			CCFadeOut actionFade = CCFadeOut.action(0.5f);
						CCCallFunc actionFunc = CCCallFunc.action(nodeParent, "suicideC2DSprite");					   					
						nodeParent.runAction(CCSequence.actions(actionDelay, actionFade, actionFunc));							
					}	
    				
    			}
    			catch (Exception e) {
    			}
    		}
    	});
	}

	@Override
	public void videoReady() {}

	@Override
	public void videoError(int statusCode) {}

	@Override
	public void videoComplete() {}
	
	/**
	 * Tapjoy calls this when a featured app is ready after getFeaturedApp, and the full-screen ad
	 * is shown right away.
	 */
	public void getFeaturedAppResponse(TapjoyFeaturedAppObject featuredAppObject)
	{
		// Show the featured app modal ad.
	  TapjoyConnect.getTapjoyConnectInstance().showFeaturedAppFullScreenAd();
	}

	public void getFeaturedAppResponseFailed(String error)
	{
		// Log error message.
		Log.d("TapjoyConnect","Failed to get featured app.");
	}

	static final float FLT_EPSILON = (float)0.000001;
}
