/*
 * Wraps the OpenFeint client around one shared instance created lazily. When built from an options
 * Dictionary, it initializes OpenFeint with the main activity and attaches a hidden game feed view
 * to the given layout. The static helpers open dashboard screens, report achievement progress and
 * scores, read the current user, and show or hide the feed on the UI thread. setGameFeed reads the
 * shared instance's feed view, which only initWithOptions with options sets.
 */
package com.bellelix.fingerzilla;

import android.util.Log;
import android.widget.RelativeLayout;

import com.openfeint.api.OpenFeint;
import com.openfeint.api.OpenFeintDelegate;
import com.openfeint.api.OpenFeintSettings;
import com.openfeint.api.resource.Achievement;
import com.openfeint.api.resource.CurrentUser;
import com.openfeint.api.resource.Leaderboard;
import com.openfeint.api.resource.Score;
import com.openfeint.api.ui.Dashboard;
import com.openfeint.gamefeed.GameFeedSettings;
import com.openfeint.gamefeed.GameFeedView;

import java.util.HashMap;
import java.util.Map;

public class OFManager
{
    /**
     * Keys into the options Dictionary; initWithOptions reads the key, secret, id, display name
     * and window entries.
     */
    static final String OPTIONS_OF_KEY = "openfeint key";
    static final String OPTIONS_OF_SECRET = "openfeint secret";
    static final String OPTIONS_OF_ID = "openfeint id";
    static final String OPTIONS_OF_DISPLAYNAME = "openfeint displayname";
    static final String OPTIONS_OF_LAUNCH_OPTIONS = "openfeint launch options";
    static final String OPTIONS_OF_WINDOW = "openfeint window";
    static final String OPTIONS_OF_HANDLER = "openfeint handler";
    static final String OPTIONS_OF_USE_GC = "openfeint use gamecenter";
    
    /**
     * Singleton slot filled by whichever of sharedOFManager or sharedOFManagerWithOptions is
     * called first; later calls return it unchanged.
     */
    static OFManager sgOFManager = null;
    
    GameFeedView m_gameFeedView;

	static OFManager sharedOFManager()
	{
		if(sgOFManager == null)
			sgOFManager = new OFManager();
		return sgOFManager;
	}
	
    /**
     * Options take effect only on the first creation; if sharedOFManager ran earlier, the existing
     * instance has no feed view.
     */
    static OFManager sharedOFManagerWithOptions(Dictionary dictOptions)
    {
		if(sgOFManager == null)
			sgOFManager = new OFManager(dictOptions);
		return sgOFManager;
    }
    
    static boolean hasBeenCreated()
    {
    	return sgOFManager != null;
    }
    
    static boolean isOnline()
    {
    	// Returns false before any instance exists, even if OpenFeint itself reports a logged-in
    	// user.
    	if(sgOFManager == null)
    		return false;
    	return OpenFeint.isUserLoggedIn();
    }
    
    static boolean isConnectedToInternet()
    {
    	return OpenFeint.isNetworkConnected();
    }

    OFManager()
    {
    	init();
    }

    OFManager(Dictionary dictOptions)
    {
    	initWithOptions(dictOptions);
    }
    
    void init()
    {
    	initWithOptions(null);
    }
    
    void initWithOptions(Dictionary dictOptions)
    {
    	if(dictOptions != null)
    	{
        	// Missing entries default to the empty string before being passed to
        	// OpenFeintSettings.
        	String strProduct = dictOptions.getString(OPTIONS_OF_KEY, "");
        	String strSecret = dictOptions.getString(OPTIONS_OF_SECRET, "");
        	String strID = dictOptions.getString(OPTIONS_OF_ID, "");
        	String strName = dictOptions.getString(OPTIONS_OF_DISPLAYNAME, "");
    		OpenFeintSettings settingsOF = new OpenFeintSettings(strName, 
    				strProduct, 
    				strSecret, 
    				strID);
    		OpenFeint.initialize(MainActivity.getMainActivity(), 
    				settingsOF,
    				new OpenFeintDelegate() { 
    			
    				});
    		
    		// The feed is set to sit at the top and animate in, then added to the layout stored
    		// under OPTIONS_OF_WINDOW and hidden until setGameFeed(true).
    		Map<String,Object> gameFeedSettings = new HashMap<String,Object>();
    		
    		gameFeedSettings.put("com.openfeint.gamebar.Alignment", GameFeedSettings.AlignmentType.TOP);
    		boolean animated = true;
    		gameFeedSettings.put("com.openfeint.gamebar.AnimateIn", animated);
    		
    		m_gameFeedView = new GameFeedView(MainActivity.getMainActivity(), gameFeedSettings);
    		RelativeLayout layout = (RelativeLayout)dictOptions.getObject(OPTIONS_OF_WINDOW);
    		
    		m_gameFeedView.addToLayout(layout);
    		
    		m_gameFeedView.hide();
    	}
    	else
    		Log.d("FZ", "OFManager: Warning -- initting without OpenFeint information!");
    }

    public static void launchDashboard()
    {
        Dashboard.open();
    }
    
    public static void launchLeaderboards()
    {
        Dashboard.openLeaderboards();
    }
    
    public static void launchLeaderboard(String leaderboardID)
    {
        Dashboard.openLeaderboard(leaderboardID);
    }
    
    public static void launchAchievements()
    {
        Dashboard.openAchievements();
    }
    
    public static void updateAchievement(String strAchievement, float flPercentageAchieved)
    {
    	Achievement achievementOF = new Achievement(strAchievement);
    	achievementOF.updateProgression(flPercentageAchieved, null);
    }
    public static void attemptAchievement(String strAchievement)
    {
        // Unlock progression achievement
    	Achievement achievementOF = new Achievement(strAchievement);
    	achievementOF.unlock(null);
    }
    public static void attemptAchievement(String strAchievement, int nValue, int nRequirement, boolean fAllowPartial)
    {
    	// Reports partial progress, or unlocks once the requirement is (nearly) met
    	if(fAllowPartial || nValue >= nRequirement)
    	{
    		// Example: 3 of 4 with fAllowPartial gives 75 and reports progress; 4 of 4 gives 100,
    		// above 99.9, and unlocks. Without fAllowPartial, nothing is sent until nValue reaches
    		// nRequirement. Because the division is in float, a zero requirement with a positive
    		// value gives infinity, which unlocks.
    		float flPercentageAchieved = 100.0f * nValue / nRequirement;
    		if(flPercentageAchieved > 99.9f)	
    			attemptAchievement(strAchievement);
    		else
    			updateAchievement(strAchievement, flPercentageAchieved);
    	}
    }
	public static void setHighScore(int hscore, String strContext, String leaderboardID)
	{
		// The two-argument overload passes null for strContext; the submission is given a null
		// callback, so no result is reported back here.
		Score scoreOF = new Score(hscore, strContext);
		Leaderboard leaderboardOF = new Leaderboard(leaderboardID);
		scoreOF.submitTo(leaderboardOF, null);
	}
	public static void setHighScore(int hscore, String leaderboardID)
	{
		setHighScore(hscore, null, leaderboardID);
	}
    
    public static String getUserName()
    {
    	CurrentUser userOF = OpenFeint.getCurrentUser();
    	// Returns null when no user is signed in, whereas getUserID returns the string 0 in that
    	// case.
    	if(userOF == null)
    		return null;
    	return userOF.name;
    }
    public static String getUserID()
    {
    	CurrentUser userOF = OpenFeint.getCurrentUser();
    	if(userOF == null)
    		return "0";
    	return userOF.userID();
    }
    
    public static void setupGameFeedWithAdditionalSettings(Dictionary additionalSettings)
    {
    	
    }
    
    public static void setGameFeed(boolean fEnabled)
    {
    	MainActivity actMain = MainActivity.getMainActivity();

    	// Showing requires a logged-in user; hiding is posted regardless. Both run on the UI
    	// thread because the view belongs to the activity's layout.
    	if(fEnabled)
    	{
    		if(isOnline())
    		{
    			actMain.runOnUiThread(new Runnable()
    				{ 
    					public void run()
    					{ 
    						sgOFManager.m_gameFeedView.show();
    					}
    				}); 
    		}
    	}
    	else
    	{
			actMain.runOnUiThread(new Runnable()
			{ 
				public void run()
				{ 
					sgOFManager.m_gameFeedView.hide();
				}
			}); 
    	}
    }
    /**
     * Each of these hooks only writes a debug log line for the named event.
     */
    void dashboardWillAppear()
    {
        Log.d("OpenFeint", "OF - Dashboard will appear.");
    }
    void dashboardDidAppear()
    {
        Log.d("OpenFeint", "OF - Dashboard did appear.");
    }
    void dashboardWillDisappear()
    {
        Log.d("OpenFeint", "OF - Dashboard will disappear.");
    }
    void dashboardDidDisappear()
    {
        Log.d("OpenFeint", "OF - Dashboard did disappear.");
    }
    void offlineUserLoggedIn(String str)
    {
        Log.d("OpenFeint", "OF-User logged in, but OFFLINE. UserId: " + str);
    }
    void userLoggedIn(String str)
    {
        Log.d("OpenFeint", "OF-User logged in. UserId: " + str);
    }
}
