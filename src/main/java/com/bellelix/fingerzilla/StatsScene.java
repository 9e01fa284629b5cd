/*
 * Builds the lifetime statistics screen: a gradient background, a panel built from three sprites,
 * a player header, level and damage rows, one row per stEntries pair, and buttons for leaderboards
 * and achievements. createStatsScene must call constructStats before this scene replaces the
 * current one, because constructStats records the running scene's class. back then returns to the
 * main menu directly, or to the mission scene after an activity indicator. The game feed is on
 * only while this scene is shown.
 */
package com.bellelix.fingerzilla;

import org.cocos2d.layers.CCLayer;
import org.cocos2d.layers.CCScene;
import org.cocos2d.nodes.CCDirector;
import org.cocos2d.transitions.CCFadeTransition;
import org.cocos2d.types.ccColor3B;
import org.cocos2d.types.ccColor4B;

public class StatsScene extends PlacementScene{

	CCLayerGradient layBack;
	CCLayer layText;
	Class<?> m_classPreviousPage;

	static class TStatDisplayPair
	{
		TStatDisplayPair(String strTitleIn, String strPrefIn)
		{
			strTitle	= strTitleIn;
			strPref	= strPrefIn;
		}

		String strTitle;
		String strPref;
	};

	/**
	 * Each pair gives a row label and the pref key passed to MainActivity.getLifetimeAchievement;
	 * rows appear in array order, and snNumEntries follows the array length.
	 */
	static TStatDisplayPair stEntries[] =
	{


		new TStatDisplayPair("Buildings Destroyed:","FZLifetimeBuildingsDestroy"),
		new TStatDisplayPair("People Squished:","FZLifetimePeopleSquish"),
		new TStatDisplayPair("Vehicles Crushed:","FZLifetimeVehiclesSquish"),
		new TStatDisplayPair("Helicopters Swatted:","FZLifetimeFlyingSquish"),
		new TStatDisplayPair("Sailboats Sunk:","FZLifetimeSailingSquish"),
		new TStatDisplayPair("Named Victims Eaten:","FZLifetimeNamedSquish"),
		new TStatDisplayPair("Combos Earned:","FZLifetimeCombos"),
	};


	static int snNumEntries	= stEntries.length;




	static Object createStatsScene()
	{

		StatsScene sceneNew = new StatsScene();




		sceneNew.constructStats();

		return sceneNew;
	}

	/**
	 * Ignored while notifications are active. A previous page other than MainMenuScene leads to
	 * the mission scene for MainActivity.getSet().
	 */
	public void back(Object idSender)
	{
		if (notificationsAreActive())
			return;

		OFManager.setGameFeed(false);

		MainActivity pApp = MainActivity.getMainActivity();

		pApp.stopAds();

		if (m_classPreviousPage == MainMenuScene.class)
		{
			MainMenuScene mainMenu = new MainMenuScene();

			CCScene scene = CCFadeTransition.transition(0.5f, mainMenu, ccColor3B.ccc3(0, 0, 0));

			CCDirector.sharedDirector().replaceScene(scene);
			return;
		}
//	This needs to wait for an activity indicator.
		MainActivity.getMainActivity().showActivityIndicator(this,"gotoMissionScene");
		return;
	}

	public void gotoMissionScene()
	{
		CCScene missionScene	= MissionScene.createMissionScene(MainActivity.getSet());

		CCScene scene = CCFadeTransition.transition(0.5f, missionScene, ccColor3B.ccc3(0, 0, 0));

		CCDirector.sharedDirector().replaceScene(scene);
	}

	/**
	 * Text and stats go on layBack at z 0; layText sits above at z 2 with touch enabled, and later
	 * holds the divider and both buttons.
	 */
	public StatsScene ()
	{
		ccColor4B colDark = UtilityManager.getColorAs4B("FZskyDark");
		ccColor4B colLight = UtilityManager.getColorAs4B("FZskyLight");
		layBack = CCLayerGradient.layerWithColor(colDark, colLight);
		addChild(layBack,0);

		layText = CCLayer.node();
		this.addChild(layText,2);

		layText.setIsTouchEnabled(true);

	}

	@Override
	public void onEnterTransitionDidFinish() {
		OFManager.setGameFeed(true);
	}

	@Override
	public void onExit() {
		OFManager.setGameFeed(false);
		super.onExit();
	}

	boolean constructStats()
	{



		// Still the previous scene at this point, since this scene is not yet running.
		CCScene sceneOld	= CCDirector.sharedDirector().getRunningScene();
		m_classPreviousPage = sceneOld.getClass();

		// Layout is written for 640x960 and scaled per axis.
		float flScaleX	= MainActivity.SCREEN_MINOR / 640.0f;
		float flScaleY	= MainActivity.SCREEN_MAJOR / 960.0f;


		// Row spacing is 36 * flScaleY, so 36 on a 960-high screen.
		final float scflLineAdjust	= (18.0f * flScaleY * 2.00f);




		C2DSprite sprRubble = new C2DSprite("rubble_background.png", true);
		sprRubble.setScale(flScaleX);
		sprRubble.setAnchorPoint(0.5f, 0.0f);
		sprRubble.setPosition(MainActivity.SCREEN_MINOR * 0.5f, 0);
		layBack.addChild(sprRubble);





		ccColor3B colorBlue = UtilityManager.getColor("panelBlue");




		C2DSprite sprPanel = new C2DSprite("text_bubble_top.png", true);
		sprPanel.setAnchorPoint(0.5f, 0.0f);
		// The panel's top piece is anchored at its bottom edge and the middle piece at its top
		// edge. The middle piece is stretched 248 * flScaleY vertically, and the bottom piece
		// hangs from 18.25% of the height.
		sprPanel.setPosition(MainActivity.SCREEN_MINOR * 0.5f, MainActivity.SCREEN_MAJOR * 0.6825f);
		sprPanel.setColor(colorBlue);
		layBack.addChild(sprPanel);


		sprPanel.setScale(flScaleX);


		sprPanel = new C2DSprite("text_bubble_middle.png", true);
		sprPanel.setAnchorPoint(0.5f, 1.0f);
		sprPanel.setPosition(MainActivity.SCREEN_MINOR * 0.5f, MainActivity.SCREEN_MAJOR * 0.695f);
		sprPanel.setAllowAliasing(true);
		sprPanel.setScaleY(248 * flScaleY);
		sprPanel.setColor(colorBlue);
		layBack.addChild(sprPanel);

		sprPanel.setScaleX(flScaleX);


		sprPanel = new C2DSprite("text_bubble_bottom.png", true);
		sprPanel.setAnchorPoint(0.5f, 1.0f);
		sprPanel.setPosition(MainActivity.SCREEN_MINOR * 0.5f, MainActivity.SCREEN_MAJOR * 0.1825f);
		sprPanel.setColor(colorBlue);
		layBack.addChild(sprPanel);
		sprPanel.setScale(flScaleX);



		String strName	= OFManager.getUserName();

		// A name shown while online becomes "Player's"; with no name or offline the header reads
		// "Lifetime".
		if (strName != null && OFManager.isOnline())
		{
			strName += "'s";
		}
		else
		{
			strName	= "Lifetime";
		}





		// y starts at 80.75% of the height and moves down by scflLineAdjust or multiples of it
		// after each element.
		float y	= MainActivity.SCREEN_MAJOR * 0.8075f;

		C2DText textLifetime = new C2DText(strName, "cooper", (18.0f * flScaleY * 2.00f));
		textLifetime.setAnchorPoint(0.5f, 0.0f);
		textLifetime.setPosition(MainActivity.SCREEN_MINOR * 0.5f, y);
		layBack.addChild(textLifetime);

        y -= scflLineAdjust;



		C2DText textAchievements = new C2DText("Achievements", "cooper", (18.0f * flScaleY * 2.00f));
		textAchievements.setAnchorPoint(0.5f, 0.0f);
		textAchievements.setPosition(MainActivity.SCREEN_MINOR * 0.5f, y);

		layBack.addChild(textAchievements);

		y -= (scflLineAdjust * 2.5f);


		float flWidth = MainActivity.SCREEN_MINOR * 0.85f;

		final String strFormat	= "%,d";

		int nDamage	= MainActivity.getScoreForLifetime();
		int nLevel	= MainActivity.getLevelForScore(nDamage);
		int i;

		// Levels are stored from 0 but shown from 1.
		String strLevel = String.format("Level %d:", nLevel + 1);
		String strTitle = MainActivity.getTitleForLevel(nLevel);

		addTextLine(strLevel,strTitle, y, flWidth);

		y -= scflLineAdjust;

		// 1234567 prints as "$1,234,567".
		String strDamage = String.format("$%,d", nDamage);
		addTextLine("Damage Caused:",strDamage, y, flWidth);





		for (i	= 0; i < snNumEntries; i++)
		{
            y -= scflLineAdjust;



			int nValue	= MainActivity.getLifetimeAchievement(stEntries[i].strPref);

			String strValue = String.format(strFormat, nValue);
			addTextLine(stEntries[i].strTitle,strValue, y, flWidth);

		}



		y -= scflLineAdjust;


		C2DSprite sprDivider = new C2DSprite("text_bubble_divider.png", true);
		sprDivider.setPosition(MainActivity.SCREEN_MINOR * 0.5f, y);
		layText.addChild(sprDivider);

		sprDivider.setScale(flScaleX);

		y -= (scflLineAdjust * 2.0f);



		C2DButton buttonScores = new C2DButton("title_high_scores.png");
		buttonScores.setPosition(MainActivity.SCREEN_MINOR * 0.5f, y);
		layText.addChild(buttonScores);

		buttonScores.setDefaultScale(flScaleX);
		buttonScores.addTouchTarget("launchLeaderboards", this);

		y -= (scflLineAdjust * 2.5f);
		C2DButton buttonAchievements = new C2DButton("title_achievements.png");
		buttonAchievements.setPosition(MainActivity.SCREEN_MINOR * 0.5f, y);
		layText.addChild(buttonAchievements);

		buttonAchievements.setDefaultScale(flScaleX);
		buttonAchievements.addTouchTarget("launchAchievements", this);





		return true;
	}

	public void launchLeaderboards(Object obIgnore)
	{
		OFManager.launchLeaderboards();
	}
	public void launchAchievements(Object obIgnore)
	{
		OFManager.launchAchievements();
	}


	/**
	 * Rows are drawn white onto layBack; this returns whatever the six-argument overload returns.
	 */
	float addTextLine(String strFirst, String strLast, float flY, float flWidth)
	{
		ccColor3B colText =  UtilityManager.getColor("whitePure");
		return addTextLine(strFirst, strLast, flY, layBack, colText, flWidth);
	}

}
