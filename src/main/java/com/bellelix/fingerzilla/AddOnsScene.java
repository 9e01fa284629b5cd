/*
 * Builds a paged store screen from addons.plist, one page per entry whose group passes a filter,
 * each with a buy button, plus a token balance line and a pop-up panel for getting or buying
 * tokens. createAddOnsScene records the scene to return to, sets filter and title, then calls
 * constructScene, which rebuilds every page and scrolls to a chosen entry. A purchase goes
 * touchBuy, then a confirmation alert, then actuallyBuy, which charges tokens, records ownership,
 * runs any per-entry callback and rebuilds through refreshPage. m_nCostCurrent and
 * m_buttonSelected carry the price and the chosen button from touchBuy to actuallyBuy, and the buy
 * layer's touch-enabled flag marks whether the token panel is open.
 */
package com.bellelix.fingerzilla;

import android.util.Log;

import com.tapjoy.TapjoyConnect;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.cocos2d.actions.base.CCFiniteTimeAction;
import org.cocos2d.actions.interval.CCScaleTo;
import org.cocos2d.actions.interval.CCSequence;
import org.cocos2d.layers.CCColorLayer;
import org.cocos2d.layers.CCLayer;
import org.cocos2d.layers.CCScene;
import org.cocos2d.nodes.CCDirector;
import org.cocos2d.nodes.CCLabel;
import org.cocos2d.nodes.CCNode;
import org.cocos2d.nodes.CCSpriteFrameCache;
import org.cocos2d.transitions.CCFadeTransition;
import org.cocos2d.types.CGPoint;
import org.cocos2d.types.CGRect;
import org.cocos2d.types.CGSize;
import org.cocos2d.types.ccColor3B;
import org.cocos2d.types.ccColor4B;
import org.cocos2d.utils.PlistParser;

public class AddOnsScene extends PagedScene
{

	/**
	 * Tag values for add-on buy buttons; constructScene tags each unowned entry's button
	 * TAG_ASKING, which makes touchBuy show a confirmation alert.
	 */
	static final int		TAG_ASKING		= 0;
	static final int		TAG_BUYING		= 1;

	/**
	 * The button waiting for the "Yes!" answer; touchBuy sets it, while actuallyBuy and
	 * closeBuyPanel clear it.
	 */
	C2DButton				m_buttonSelected	= null;

	/**
	 * Product key and payload for the purchase runnable posted in touchBuyTokens; the runnable
	 * reads these fields when it runs, not when it is posted.
	 */
	static String			sstrPurchaseItem	= null;
	static String			sstrPayloadItem	= null;

	/** Image name for the title sprite; title_addons.png is used when this is null. */
	String					m_strSubTitle		= null;

	/** All add-on definitions, loaded from addons.plist. */
	ArrayList<Dictionary> m_aAddons;

	/**
	 * Black placeholder scene used by back when the store was opened from level start; once its
	 * transition finishes it shows the activity indicator and then builds the mission scene for
	 * the current set.
	 */
	public class AddOnsToMissionScene extends PlacementScene
	{
		AddOnsToMissionScene()
		{
			CCColorLayer layColor = CCColorLayer.node(ccColor4B.ccc4(0, 0, 0, 255));
			this.addChild(layColor);
		}

		@Override
		public void onEnterTransitionDidFinish()
		{
			// Runs endScene through the selector mechanism instead of calling it directly inside
			// the transition callback.
			this.performSelector("endScene", null, 0.0f);
		}

		public void endScene()
		{
			// endScene2 is passed by name, so the mission scene is only built from the indicator's
			// callback.
			MainActivity.getMainActivity().showActivityIndicator(this, "endScene2");
		}

		public void endScene2()
		{
			int nSet = MainActivity.getSet();
			CCScene newScene = MissionScene.createMissionScene(nSet);
			// The indicator is stopped after the new scene is built and before the fade begins.
			MainActivity.getMainActivity().stopActivityIndicator();
			CCScene scene = CCFadeTransition.transition(0.25f, newScene, ccColor3B.ccc3(0, 0, 0));
			CCDirector.sharedDirector().replaceScene(scene);
		}
	};
	
	/**
	 * Sets up the layers only; the pages themselves come from constructScene, which
	 * createAddOnsScene calls right after this.
	 */
	public AddOnsScene()
	{
		/*
		 * Make sure the game textures are loaded.
		 */
		MainActivity.getMainActivity().taskLoadGameTextures.processUntilDone();

		ccColor4B colDark = UtilityManager.getColorAs4B("FZskyDark");
		ccColor4B colLight = UtilityManager.getColorAs4B("FZskyLight");
		// Z orders are 0 for the gradient, 1 for sky, 2 for text and 20 for the buy panel, so the
		// token panel draws above everything added here.
		layBack = CCLayerGradient.layerWithColor(colDark, colLight);
		this.addChild(layBack, 0);

		laySky = CCLayer.node();
		this.addChild(laySky, 1);

		layText = CCLayer.node();
		this.addChild(layText, 2);

		m_layerBuy = CCLayer.node();
		this.addChild(m_layerBuy, 20);

		m_nSetCount = 0;
		layMain.setIsTouchEnabled(true);
		layText.setIsTouchEnabled(true);

		// These frames must be registered before constructScene and openBuyPanel create sprites
		// that use them.
		CCSpriteFrameCache.sharedSpriteFrameCache().addSpriteFrames("textures/ui_addons-hd.plist");

		m_textTokens = null;
		m_strDesiredPage = null;
		m_aStoreProducts = null;
		m_fIsBuying = false;
		m_nCostCurrent = 0;
	}

	public void setDesiredPage(String strDesiredPage)
	{
		m_strDesiredPage = strDesiredPage;
	}
	
	/**
	 * Class of the scene that was running when this store was created; back picks its destination
	 * from it.
	 */
	Class<?> m_classPreviousPage;
	public void setClassPreviousPage(Class<?> classPage)
	{
		m_classPreviousPage = classPage;
	}

	/**
	 * The plist "cost" (default 0) is stored first, then an optional "funcCost" method is called
	 * by name and may overwrite it, as setCostForLevelPurchase does.
	 */
	void localSetCostForDef(Dictionary dictAddon)
	{
		m_nCostCurrent = dictAddon.getInt("cost", 0);
		String strFuncCost = dictAddon.getString("funcCost", null);
		if (strFuncCost != null)
		{
			this.performSelector(strFuncCost, this);
		}
	}

	/**
	 * Does nothing while notifications are showing; otherwise fades out to a scene chosen from
	 * m_classPreviousPage.
	 */
	@Override
	public void back(Object idSender)
	{
		/*
		 * Kill the scene.
		 * 
		 * Fade back to the page we came from.
		 */
		if (notificationsAreActive())
		{
			return;
		}

		CCScene newScene;
		// Options gets the banner restarted, level start goes through AddOnsToMissionScene, and
		// any other class falls back to the add-ons menu.
		if (m_classPreviousPage == OptionsScene.class)
		{
			// was from options.
			MainActivity.getMainActivity().startTapjoyBanner();
			newScene = (CCScene) OptionsScene.createOptionsScene();
		}
		else if (m_classPreviousPage == MissionScene.MissionToAddOnsScene.class)
		{
			// was from level-start
			newScene = new AddOnsToMissionScene();
		}
		else
		{
			// probably was from main game.
			newScene = (CCScene) AddOnsMenuScene.createAddOnsMenuScene();
		}

		CCScene scene = CCFadeTransition.transition(0.5f, newScene, ccColor3B.ccc3(0, 0, 0));

		CCDirector.sharedDirector().replaceScene(scene);
	}

	/**
	 * Clears the stored purchase flag and locks the def for each entry with a non-empty id, then
	 * leaves the store through back.
	 */
	void debugClearAllPurchases(Object idSender)
	{
		/*
		 * For every def, clear its status on the device.
		 */
		for (Dictionary dictionary : m_aAddons)
		{
			String strItemID = dictionary.getString("id", null);
			if (strItemID == null || strItemID.length() <= 0)
			{
				continue;
			}
			UtilityManager.setContentStatusForKey(strItemID, false);
			MainActivity.lockDef(strItemID);
		}
		this.back(null);
	}

	void debugAdd500(Object idSender)
	{
		MainActivity.adjustCurrency("tokens", 500);
	}

	/**
	 * Sets the cost for the level-incrementing button.
	 */
	public void setCostForLevelPurchase(Object none)
	{
		/*
		 * kind of a complicated formula to set how much each level costs. Just jiggering with the numbers beats your head against the wall.
		 * 
		 * Cost for next level is a function of how xp points there are between now and the next level.
		 * 
		 * Base cost of one level is 15 tokens. +1 token for every 10,000 points of difference
		 */
		final int nLevelCurrent = MainActivity.getLevelCurrent();
		// At or beyond the last level there is nothing left to buy, so a placeholder price of 9999
		// is used.
		if (nLevelCurrent >= MainActivity.getLevelCount() - 1)
		{
			m_nCostCurrent = 9999; // ridiculous
		}
		else
		{
			int nExpUs = MainActivity.getScoreForLifetime();
			// Example: lifetime score 40,000 with the next level at 95,000 gives a delta of
			// 55,000, integer division gives 5, and the cost is 15 + 5 = 20. If the score already
			// passes the threshold, max keeps the delta at 0 and the cost is 15.
			int nDelta = Math.max(0, MainActivity.getScoreForLevel(nLevelCurrent + 1) - nExpUs);
			final int nBaseCost = 15;
			final int nDeltaCost = nDelta / 10000;
			m_nCostCurrent = nBaseCost + nDeltaCost;
		}
	}
	/**
	 * Raises the player level by one.
	 */
	public void raisePlayerLevel(Object idButton)
	{
		// Called by name through "funcOnPurchase" in actuallyBuy, with the buy button as its
		// argument.
		C2DButton button = (C2DButton) idButton;
		if (button == null)
		{
			return;
		}

		int nLevelCurrent = MainActivity.getLevelCurrent();
		int nLevelMax = MainActivity.getLevelCount();
		// Already at the top level, so the score is left unchanged.
		if (nLevelCurrent >= nLevelMax - 1)
		{
			return;
		}

		/*
		 * nLevelCurrent is the level we're at. If we want to level up, we're pretty much just incrementing the lifetime score. We should reset that to "the lowest score necessary for that level"
		 * 
		 * If the player wants to buy a level, then they must have enough currency, so we're effectively piling up points there by their tokens. Boo hoo.
		 */
		int nExpUs = MainActivity.getScoreForLifetime();
		int nExpNext = MainActivity.getScoreForLevel(nLevelCurrent + 1);
		int nDelta = Math.max(0, nExpNext - nExpUs);
		// Adds exactly the missing points, so the lifetime score lands on the next level's
		// threshold; 40,000 against 95,000 adds 55,000.
		MainActivity.incrementScoreForLifetime(nDelta);
		nLevelCurrent++;
		// actuallyBuy has just marked this entry as owned. Clearing that flag makes it buyable
		// again at the new level's price, while on the final level it stays owned and shows
		// "Purchased!".
		if (nLevelCurrent < nLevelMax - 1)
		{ // if you are at the *or more* of max level, there's no cost for that one.
			UtilityManager.setContentStatusForKey(button.tagString, false);
		}
	}

	public void returnToOptions(Object idButton)
	{
		OptionsScene newScene = (OptionsScene) OptionsScene.createOptionsScene();
		CCScene scene = CCFadeTransition.transition(0.5f, newScene, ccColor3B.ccc3(0, 0, 0));
		CCDirector.sharedDirector().replaceScene(scene);
	}

	/**
	 * Rebuilds with the literal filter "levesls" instead of m_strFilter, then goes back to the
	 * page that was showing.
	 */
	public void regenerateAddOns(Object idButton)
	{
		/*
		 * Regenerate all the add-ons.
		 */
		int nPage = this.getCurrentPage();

		layBack.removeAllChildren(true);
		layText.removeAllChildren(true);

		String filter = "levesls";
		// constructScene jumps to m_strDesiredPage itself, and the gotoPage call that follows
		// overrides that jump.
		constructScene(filter); // a sensible default.

		this.gotoPage(nPage);
	}

	/**
	 * Rebuilds with the saved filter so prices, owned labels and use counts reflect the latest
	 * state, then keeps the current page.
	 */
	public void refreshPage(Object idButton)
	{
		/*
		 * Regenerate all the add-ons.
		 */
		int nPage = this.getCurrentPage();

		layBack.removeAllChildren(true);
		layText.removeAllChildren(true);

		constructScene(m_strFilter);
		this.gotoPage(nPage);
	}

	/**
	 * Must be called while the previous scene is still the running scene, because that scene's
	 * class decides where back will go.
	 */
	static Object createAddOnsScene(String strPage, String strFilter, String strTitle)
	{
		/*
		 * If strPage is the string value of an "id" key for a page, that page will be jumped to immediately. If it's "openBuyPanel", the buy panel is opened
		 * immediately.
		 * 
		 * The filter will filter the pages that are added. It's the key "group" in addons.plist.
		 */

		boolean fOpenBuyPanel = false;
		AddOnsScene sceneNew = new AddOnsScene();

		// "openBuyPanel" is a command rather than a page id, so in that case the desired page
		// stays null and the store starts on page 0.
		if (strPage != null && strPage.equals("openBuyPanel"))
		{
			fOpenBuyPanel = true;
		}
		else
		{
			sceneNew.m_strDesiredPage = strPage;
		}
		CCScene sceneOld = CCDirector.sharedDirector().getRunningScene();
		sceneNew.m_classPreviousPage = sceneOld.getClass();
		
		sceneNew.m_strFilter = strFilter;
		sceneNew.m_strSubTitle = strTitle;
		sceneNew.m_strSelectorOnChanged = "closeAlertPanel";

		sceneNew.constructScene(strFilter);

		if (fOpenBuyPanel)
		{
			sceneNew.openBuyPanel(null);
		}

		return sceneNew;
	}

	/**
	 * Throws on a null filter. Otherwise it clears and rebuilds all three layers, reloads the
	 * plist, lays out one page per matching entry, sets the scroll bounds and jumps to the desired
	 * page. It always returns true.
	 */
	boolean constructScene(String strFilter)
	{
		if (strFilter == null)
		{
			throw new RuntimeException("You need a filter!");
		}

		layBack.removeAllChildren(true);
		layText.removeAllChildren(true);
		layMain.removeAllChildren(true);
		// Scale factors against a 640 by 960 layout; on a 480 by 800 screen they are 0.75 and
		// about 0.833.
		final float flScaleX = MainActivity.SCREEN_MINOR / 640f;
		final float flScaleY = MainActivity.SCREEN_MAJOR / 960f;

		/*
		 * Register the definitions, by querying the plist, and save it for later reference.
		 */
		String strAddons = "addons.plist";
		// Rebuilt on every call, so getDefForAddOnID searches the list from the latest build.
		m_aAddons = new ArrayList<Dictionary>();
		for (Object member : PlistParser.parseArray(strAddons))
		{
			HashMap<String, Object> hashMember = (HashMap<String, Object>) member;
			Dictionary dictMember = new Dictionary(hashMember);
			m_aAddons.add(dictMember);
		}

		// Counts every entry, including those the group filter drops; the real page count is nPage
		// after the loop.
		int nNumPages = m_aAddons.size();

		/*
		 * Add all the junk to the top.
		 */
		C2DSprite sprRubble = new C2DSprite("rubble_background.png", true);
		sprRubble.setScale(flScaleX);
		sprRubble.setAnchorPoint(0.5f, 0f);
		sprRubble.setPosition(0.5f * MainActivity.SCREEN_MINOR, 0f);
		this.layBack.addChild(sprRubble);

		C2DSprite sprTitle;
		if (m_strSubTitle == null)
		{
			sprTitle = new C2DSprite("title_addons.png", true);
		}
		else
		{
			sprTitle = new C2DSprite(m_strSubTitle, true);
		}
		sprTitle.setAnchorPoint(0.5f, 0f);
		sprTitle.setPosition(0.5f * MainActivity.SCREEN_MINOR, 0.895833f * MainActivity.SCREEN_MAJOR);
		this.layBack.addChild(sprTitle);
		sprTitle.setScale(flScaleX);

		C2DButton buttonCoin = new C2DButton("coin.png");
		buttonCoin.setAnchorPoint(1f, 0f);
		// Anchored at its bottom-right corner and pushed past the right and bottom edges, so part
		// of the coin sits off screen.
		buttonCoin.setPosition(1.06f * MainActivity.SCREEN_MINOR, -0.055f * MainActivity.SCREEN_MAJOR);
		this.layText.addChild(buttonCoin);
		buttonCoin.addTouchTarget("openBuyPanel", this);
		buttonCoin.setDefaultScale(flScaleY);

		float flFontSize;
		flFontSize = 31f;
		CGSize sizeButton = buttonCoin.getContentSize();

		C2DText textCoin = new C2DText("Free", "cooper", flFontSize);
		textCoin.setPosition(sizeButton.width * 0.3f, sizeButton.height * 0.72f);
		textCoin.setRotation(-45f);
		buttonCoin.addChild(textCoin);

		C2DText textCoin1 = new C2DText("Tokens", "cooper", flFontSize);
		textCoin1.setPosition(sizeButton.width * 0.45f, sizeButton.height * 0.57f);
		textCoin1.setRotation(-45f);
		buttonCoin.addChild(textCoin1);

		{
			String strTitle = "Swipe left or right to page through your choices.";
			C2DText textTitle = new C2DText(strTitle, "cooper", 20f * flScaleY, MainActivity.SCREEN_MINOR * 0.75f);
			textTitle.setPosition(0.5f * MainActivity.SCREEN_MINOR, 0.8645833f * MainActivity.SCREEN_MAJOR);
			this.layText.addChild(textTitle);
		}

		// Page index to open at the end; it stays 0 when no id matches.
		int nDesiredPage = 0;

		int nPage = 0;
		for (int i = 0; i < nNumPages; i++)
		{
			Dictionary dictAddon = m_aAddons.get(i);

			// The id test runs before the group filter, so nPage is the index this entry would
			// take. If the entry is then filtered out, that index belongs to the next entry that
			// is kept.
			if (m_strDesiredPage != null)
			{
				String strItem = dictAddon.getString("id", "<none>");
				if (strItem.equals(m_strDesiredPage))
				{
					nDesiredPage = nPage;
				}
			}

			/* skip over add-ons in different group */
			if (strFilter != null)
			{
				String strGroup = dictAddon.getString("group", "<none>");
				if (strGroup == null || strFilter.contains(strGroup) == false)
				{
					continue;
				}
			}

			/*
			 * Right, pull out the stuff. Then add it.
			 */
			float flX = (nPage) * MainActivity.SCREEN_MINOR;
			ccColor3B colorBlue = UtilityManager.getColor("addOnsPanel");
			C2DSprite sprPanel = createPanel(colorBlue, 0.9f, 220f);
			sprPanel.setPosition(0.5f * MainActivity.SCREEN_MINOR + flX, 0.5104166f * MainActivity.SCREEN_MAJOR);
			layMain.addChild(sprPanel);

			flFontSize = 28f * flScaleY;
			float flY = 0.76f * MainActivity.SCREEN_MAJOR;
			{
				String strSubTitle = dictAddon.getString("title", null);
				C2DText textSubTitle = new C2DText(strSubTitle, "cooper", flFontSize);
				textSubTitle.setPosition(0.5f * MainActivity.SCREEN_MINOR + flX, flY);
				layMain.addChild(textSubTitle);
			}

			flY -= flFontSize;

			// Entries without "consumable count" read as 0 here and get no uses badge.
			int nBoostCount = dictAddon.getInt("consumable count", 0);

			if (nBoostCount > 0)
			{
				int nBoostCountRemaining = UtilityManager.getLimitedKeyCount(dictAddon.getString("id", "<none>"));
				/*
				 * Only add this to consumables. They're the ones with purchase counts.
				 */
				{
					C2DText textUses = new C2DText("Uses", "cooper", 20f * flScaleY);
					textUses.setPosition(0.83f * MainActivity.SCREEN_MINOR + flX, 0.32f * MainActivity.SCREEN_MAJOR);
					textUses.setColor(ccColor3B.ccc3(255, 255, 90));
					layMain.addChild(textUses);
				}
				C2DSprite sprCircle;
				// Below 10 the small circle is used; from 10 up the wide one is used to fit more
				// digits.
				if (nBoostCountRemaining < 10)
				{
					sprCircle = new C2DSprite("tabbar_circle.png", true);
				}
				else
				{
					sprCircle = new C2DSprite("tabbar_circle_big.png", true);
				}
				sprCircle.setPosition(0.84f * MainActivity.SCREEN_MINOR + flX, 0.28f * MainActivity.SCREEN_MAJOR);
				layMain.addChild(sprCircle);
				sprCircle.setScale(1.25f * flScaleY);

				int nDisplay = nBoostCountRemaining;
				// The badge shows at most three digits; a count of 1500 is displayed as 999.
				if (nDisplay > 999)
				{
					nDisplay = 999;
				}
				CGSize sizeCircle = sprCircle.getContentSize();

				String strNumber = String.format("%d", nDisplay);
				C2DText text = new C2DText(strNumber, "cooper", 21f);
				text.setPosition(sizeCircle.width * 0.5f, sizeCircle.height * 0.5f);
				sprCircle.addChild(text);

			}

			{
				String strImage = dictAddon.getString("image", null);
				if (strImage != null)
				{
					C2DSprite sprImage = new C2DSprite(strImage, true);
					sprImage.setAnchorPoint(0.5f, 1f);
					sprImage.setPosition(0.5f * MainActivity.SCREEN_MINOR + flX, flY);
					layMain.addChild(sprImage);
					sprImage.setScale(flScaleY);

					// The image hangs from flY by its top edge, so the cursor moves down by its
					// scaled height to start the description below it.
					flY -= sprImage.getContentSize().height * flScaleY;
				}
			}

			{
				String strText = dictAddon.getString("description", null);
				if (nBoostCount > 0)
				{
					// Example: a description followed by " (5 uses)" for a five-use consumable.
					strText += " (" + nBoostCount + " uses)";
				}

				flFontSize = 25f * flScaleY;
				flY -= flFontSize;

				CGSize sizePage = CGSize.make(0.7f * MainActivity.SCREEN_MINOR, MainActivity.SCREEN_MAJOR);
				CCLabel labelText = UtilityManager.createTextRegion(strText, sizePage, flFontSize, true);
				labelText.setAnchorPoint(0.5f, 1f);
				labelText.setPosition(0.5f * MainActivity.SCREEN_MINOR + flX, flY);
				layMain.addChild(labelText);
			}

			/*
			 * Last up, add the "Buy for X coins" button on the bottom.
			 */
			C2DButton buttonBuy = new C2DButton("panel_button_short.png");
			buttonBuy.setPosition(0.5f * MainActivity.SCREEN_MINOR + flX, 0.28f * MainActivity.SCREEN_MAJOR);
			CGSize sizeButton1 = buttonBuy.getContentSize();
			buttonBuy.setDefaultScale(flScaleY);

			int nCount = dictAddon.getInt("consumable count", -1);
			boolean fIsConsumable = false;
			if (nCount > 0)
			{
				fIsConsumable = true;
			}

			String strId = dictAddon.getString("id", null);

			String strPurchase = null;
			C2DText textPurchase;
			flFontSize = 20f;
			// An owned non-consumable shows a green "Purchased!" label and gets a null touch
			// target. Any other entry is priced now, which leaves m_nCostCurrent holding the last
			// built page's price; touchBuy recomputes it for that reason.
			if (!fIsConsumable && UtilityManager.getContentStatusForKey(strId))
			{
				strPurchase = "Purchased!";
				buttonBuy.addTouchTarget(null, this);

				textPurchase = new C2DText(strPurchase, "cooper", flFontSize);
				textPurchase.setPosition(sizeButton1.width / 2f, sizeButton1.height / 2f);
				textPurchase.setColor(UtilityManager.getColor("greenPure"));
			}
			else
			{
				localSetCostForDef(dictAddon);
				// %,d inserts grouping separators for the default locale, so 1800 becomes "Buy for
				// 1,800".
				strPurchase = String.format("Buy for %,d", m_nCostCurrent);
				buttonBuy.addTouchTarget("touchBuy", this);
				// The entry id travels on the button so touchBuy and actuallyBuy can find its
				// definition again.
				buttonBuy.tagString = strId;
				buttonBuy.setTag(TAG_ASKING);

				textPurchase = new C2DText(strPurchase, "cooper", flFontSize);
				textPurchase.setPosition(sizeButton1.width / 2f, sizeButton1.height / 2f);
			}

			this.layMain.addChild(buttonBuy);
			buttonBuy.addChild(textPurchase);

			nPage++;
		}

		CCNode pageDots = (CCNode) createPageDots(nPage);
		pageDots.setPosition(MainActivity.SCREEN_MINOR * 0.5f, MainActivity.SCREEN_MAJOR * 0.145833f);
		this.layText.addChild(pageDots);

		// Scroll limits span nPage pages to the left of the origin; four pages on a 640-wide
		// screen give -1920 to 0, and vertical scrolling is fixed at 0.
		this.m_flXMin = -MainActivity.SCREEN_MINOR * (nPage - 1);
		this.m_flYMin = 0f;
		this.m_flXMax = 0f;
		this.m_flYMax = 0f;

		updateTokenText();

		/*
		 * Now, let's jump ahead to whatever page we wanted.
		 */
		this.gotoPage(nDesiredPage);
		return true;
	}

	/**
	 * Linear search that returns the first entry with a matching id. A null id returns null, and
	 * entries without an id are compared as "".
	 */
	Dictionary getDefForAddOnID(String strID)
	{
		if (strID == null)
		{
			return null;
		}

		for (Dictionary dictAddOn : m_aAddons)
		{
			String strItemID = dictAddOn.getString("id", "");
			if (strID.equals(strItemID))
			{
				return dictAddOn;
			}
		}

		return null;
	}

	C2DText			m_textTokens;

	/**
	 * Removes the previous label before adding a new one, so repeated calls leave one balance
	 * line.
	 */
	void updateTokenText()
	{
		if (m_textTokens != null)
		{
			m_textTokens.removeFromParentAndCleanup(true);
			m_textTokens = null;
		}
		final float flScaleY = MainActivity.SCREEN_MAJOR / 960f;
		int nTokens = MainActivity.getCurrency("tokens");
		String strCash = String.format("You have %,d Shiny Tokens", nTokens);
		this.m_textTokens = new C2DText(strCash, "cooper", 24f * flScaleY);

		this.m_textTokens.setPosition(0.5f * MainActivity.SCREEN_MINOR, 0.1770833f * MainActivity.SCREEN_MAJOR);
		this.layText.addChild(m_textTokens);
	}

	String			m_strFilter;
	String			m_strDesiredPage;

	ArrayList<Object>	m_aStoreProducts;

	/**
	 * Stores the product list and, if the token panel is open (its layer accepts touches),
	 * rebuilds the panel.
	 */
	void recordStoreItems(ArrayList<Object> arrItems)
	{
		m_aStoreProducts = arrItems;
		if (m_layerBuy.isTouchEnabled())
		{
			this.openBuyPanel(null);
		}
	}

	CCLayer		m_layerBuy;

	/**
	 * Without a network connection it only shows a message. Otherwise it disables page touches,
	 * rebuilds the panel from scratch and enables touches on the buy layer.
	 */
	public void openBuyPanel(Object none)
	{
		/* Make sure we have network access: */
		if (!UtilityManager.isNetworkAvailable())
		{
			TimedEventManager.addBubbleMessage("Please connect to the internet" + " to buy tokens!", true);
			return;
		}

		this.layMain.setIsTouchEnabled(false);
		this.layText.setIsTouchEnabled(false);

		this.m_layerBuy.removeAllChildren(true);

		final float flScaleY = MainActivity.SCREEN_MAJOR / 960f;
		final float flScaleX = MainActivity.SCREEN_MINOR / 640f;

		ccColor3B colorPanel = UtilityManager.getColor("panelBuy");

		C2DSprite sprPanel = new C2DSprite("text_bubble_top.png", true);
		sprPanel.setAnchorPoint(0.5f, 0f);
		sprPanel.setPosition(0.5f * MainActivity.SCREEN_MINOR, 0.6770833f * MainActivity.SCREEN_MAJOR);
		sprPanel.setColor(colorPanel);
		this.m_layerBuy.addChild(sprPanel);
		sprPanel.setScale(flScaleX);

		C2DSprite sprPanel1 = new C2DSprite("text_bubble_middle.png", true);
		sprPanel1.setAnchorPoint(0.5f, 1f);
		sprPanel1.setPosition(0.5f * MainActivity.SCREEN_MINOR, 0.69f * MainActivity.SCREEN_MAJOR);
		sprPanel1.setAllowAliasing(true);
		// The middle bubble piece is stretched vertically to bridge the top piece and the bottom
		// piece.
		sprPanel1.setScaleY(178f * flScaleY);
		sprPanel1.setColor(colorPanel);
		this.m_layerBuy.addChild(sprPanel1);
		sprPanel1.setScaleX(flScaleX);

		C2DSprite sprPanel2 = new C2DSprite("text_bubble_bottom.png", true);
		sprPanel2.setAnchorPoint(0.5f, 1f);
		sprPanel2.setPosition(0.5f * MainActivity.SCREEN_MINOR, 0.3229166f * MainActivity.SCREEN_MAJOR);
		sprPanel2.setColor(colorPanel);
		this.m_layerBuy.addChild(sprPanel2);
		sprPanel2.setScale(flScaleX);

		C2DSprite sprTitle = new C2DSprite("title_buy_tokens.png", true);
		sprTitle.setAnchorPoint(0.5f, 0f);
		sprTitle.setPosition(0.5f * MainActivity.SCREEN_MINOR, 0.65625f * MainActivity.SCREEN_MAJOR);
		m_layerBuy.addChild(sprTitle);
		sprTitle.setScale(flScaleY);

		{
			String strTitle = "Get Free Tokens with the top button, or buy them in the market, for all your add-ons!";
			C2DText textTitle = new C2DText(strTitle, "cooper", 15f * flScaleY, MainActivity.SCREEN_MINOR * 0.8f);
			textTitle.setPosition(0.5f * MainActivity.SCREEN_MINOR, 0.64f * MainActivity.SCREEN_MAJOR);
			this.m_layerBuy.addChild(textTitle);
		}

		/* Add a coin on the left and right sides of the sprPanel2 */
		{

			CGRect rectBox = sprPanel2.getBoundingBox();

			{
				C2DSprite sprCoin = new C2DSprite("coin.png", true);
				sprCoin.setAnchorPoint(0f, 0.5f);
				sprCoin.setScale(0.5f * flScaleY);
				sprCoin.setPosition(rectBox.origin.x + 20f * flScaleX, 0.5f * MainActivity.SCREEN_MAJOR);
				this.m_layerBuy.addChild(sprCoin);
			}

			{
				C2DSprite sprCoin = new C2DSprite("coin.png", true);
				sprCoin.setAnchorPoint(1f, 0.5f);
				sprCoin.setScale(0.5f * flScaleX);
				sprCoin.setPosition(rectBox.origin.x + rectBox.size.width - 20f * flScaleX, 0.5f * MainActivity.SCREEN_MAJOR);
				this.m_layerBuy.addChild(sprCoin);
			}
		}

		float flY = 0.5833f * MainActivity.SCREEN_MAJOR;
		float flYDelta = 64f * flScaleY;

		String strText = "Get Free Tokens!";
		C2DButton buttonBuy = new C2DButton("panel_button_short.png");
		buttonBuy.setPosition(0.5f * MainActivity.SCREEN_MINOR, flY);
		buttonBuy.addTouchTarget("touchBuyTokens", this);
		buttonBuy.setTextColor(ccColor3B.ccc3(64, 255, 0));
		buttonBuy.setText(strText, CGPoint.ccp(0f, 0f), CCLabel.TextAlignment.CENTER);
		buttonBuy.setDefaultScale(flScaleY);
		// Tag -1 marks the free-tokens button; touchBuyTokens opens the offer wall for it.
		buttonBuy.setTag(-1);

		this.m_layerBuy.addChild(buttonBuy);

		// Maps store product keys to token amounts. The loop below tries keys 0 to 9 and skips any
		// that read as 0, so only these three become buttons.
		Dictionary dictPurchases = new Dictionary();
		dictPurchases.put("fz_currency_0", 800);
		dictPurchases.put("fz_currency_1", 1800);
		dictPurchases.put("fz_currency_2", 3200);

		for (int i = 0; i < 10; i++)
		{
			String strKey = "fz_currency_" + i;
			int nValue = dictPurchases.getInt(strKey, 0);
			String strItemTitle = String.format("%,d Tokens", nValue);
			if (nValue > 0)
			{
				flY -= flYDelta;
				C2DButton buttonBuy1 = new C2DButton("panel_button_short.png");
				buttonBuy1.setPosition(0.5f * MainActivity.SCREEN_MINOR, flY);
				buttonBuy1.addTouchTarget("touchBuyTokens", this);
				buttonBuy1.setTextColor(ccColor3B.ccc3(255, 255, 255));
				buttonBuy1.setText(strItemTitle, CGPoint.ccp(0f, 0f), CCLabel.TextAlignment.CENTER);
				buttonBuy1.setDefaultScale(flScaleY);
				// The product key goes in the tag text and the token amount in the tag;
				// touchBuyTokens reads both.
				buttonBuy1.setTagText(strKey);
				buttonBuy1.setTag(nValue);

				this.m_layerBuy.addChild(buttonBuy1);
			}
		}

		flY -= flYDelta;
		strText = "Cancel";
		C2DButton buttonBuy1 = new C2DButton("panel_button_short.png");
		buttonBuy1.setPosition(0.5f * MainActivity.SCREEN_MINOR, flY);
		buttonBuy1.addTouchTarget("touchCancelTokens", this);
		buttonBuy1.setTextColor(ccColor3B.ccc3(255, 255, 255));
		buttonBuy1.setText(strText, CGPoint.ccp(0f, 0f), CCLabel.TextAlignment.CENTER);
		buttonBuy1.setDefaultScale(flScaleY);
		buttonBuy1.setTag(0);

		this.m_layerBuy.addChild(buttonBuy1);

		// The pop-in animation runs only when the panel was closed, so a rebuild from
		// recordStoreItems while it is open does not replay it.
		if (m_layerBuy.isTouchEnabled() == false)
		{
			m_layerBuy.setScale(0.01f);
			float flDuration = 0.3f;
			CCFiniteTimeAction actionGrow = CCScaleTo.action(flDuration, 1.2f);
			CCFiniteTimeAction actionShrink = CCScaleTo.action(flDuration * 0.2f, 1f);
			m_layerBuy.runAction(CCSequence.actions(actionGrow, actionShrink));
		}
		this.m_layerBuy.setIsTouchEnabled(true);
	}

	/**
	 * Restores page touches, drops any pending selection and empties the panel; the layer's
	 * disabled touch state marks the panel as closed.
	 */
	public void closeBuyPanel(Object none)
	{
		m_buttonSelected = null;
		this.layMain.setIsTouchEnabled(true);
		this.layText.setIsTouchEnabled(true);
		this.m_layerBuy.setIsTouchEnabled(false);
		this.m_layerBuy.removeAllChildren(true);
	}

	boolean			m_fIsBuying;
	int				m_nCostCurrent;

	/**
	 * Callback for the alert's "Yes!" button. It uses m_buttonSelected rather than its argument
	 * and clears it first, so a repeated call returns early. The price is m_nCostCurrent as
	 * touchBuy left it and is not recomputed here.
	 */
	public void actuallyBuy(Object idButton)
	{
		if (m_buttonSelected == null)
		{
			Log.e("FZ", "Trying to buy, but our selected button is null!");
			return;
		}

		C2DButton button = m_buttonSelected;
		m_buttonSelected = null;

		final Dictionary dictAddOn = getDefForAddOnID(button.tagString);
		if (dictAddOn == null)
		{
			return;
		}

		int nCount = dictAddOn.getInt("consumable count", -1);
		// Here any explicit count, even 0, counts as consumable; only a missing key gives -1.
		boolean fIsConsumable = nCount != -1;

		if (!fIsConsumable && UtilityManager.getContentStatusForKey(button.tagString))
		{
			/* trying to buy what is bought. */
			return;
		}

		/*
		 * Make sure we have enough money.
		 */
		int nTokens = MainActivity.getCurrency("tokens");
		if (nTokens < m_nCostCurrent)
		{
			this.performSelector("openBuyPanel", null, 0f);
		}
		else
		{
			MainActivity.adjustCurrency("tokens", -m_nCostCurrent);
			UtilityManager.setContentStatusForKey(button.tagString, true);

			/*
			 * If this is a consumable make sure the purchase count is updated.
			 */
			if (nCount > 0)
			{
				// Adds the entry's use count to the stored count, so buying a five-use pack twice
				// adds 10.
				UtilityManager.adjustContentSubvalueForKey(button.tagString, "count", nCount);
			}

			boolean fIsDef = dictAddOn.getBoolean("isDefinition", false);
			if (fIsDef)
			{
				MainActivity.unlockDef(button.tagString);
			}

			/*
			 * Change the text on the button.
			 */
			button.removeAllChildren(true);
			button.addTouchTarget(null, this);

			String strPurchase = "Purchased!";
			float flFontSize;
			if (dictAddOn.getInt("consumable count", -1) != -1)
			{
				flFontSize = 20f;

				C2DText textPurchase = new C2DText(strPurchase, "cooper", flFontSize);
				CGSize sizeButton = button.getContentSize();
				textPurchase.setPosition(sizeButton.width / 2f, sizeButton.height / 2f);
				textPurchase.setColor(UtilityManager.getColor("greenPure"));
				button.addChild(textPurchase);

				button.setTag(0);
			}

			String strItem = dictAddOn.getString("title", "");
			TimedEventManager.addBubbleMessage(String.format("You've purchased " + strItem + "!"), "bubbleDefault", true);

			updateTokenText();

			if (UtilityManager.isNetworkAvailable())
			{
				UtilityManager.sendISCPingWithExtra("Purchased=" + button.tagString);
			}

			// Last: Piggy-back on this so that levels can be bought, and
			// other easter egg-style purchases can appear.
			{
				String strOnPurchase = dictAddOn.getString("funcOnPurchase", null);
				if (strOnPurchase != null)
				{
					// Runs after the charge and the ownership flag are recorded, so a handler like
					// raisePlayerLevel can clear that flag before refreshPage redraws the page.
					this.performSelector(strOnPurchase, button);
				}
			}
			refreshPage(null);
		}
	}

	/**
	 * Called for each add-on buy button. It skips owned non-consumables, recomputes the price,
	 * opens the token panel when the balance is short, and otherwise stores the button and asks
	 * for confirmation.
	 */
	public void touchBuy(Object idButton)
	{
		m_buttonSelected = null;
		final C2DButton button = (C2DButton) (idButton);
		final Dictionary dictAddOn = getDefForAddOnID(button.tagString);
		if (dictAddOn == null)
		{
			return;
		}

		int nCount = dictAddOn.getInt("consumable count", -1);
		boolean fIsConsumable = nCount != -1;

		if (!fIsConsumable && UtilityManager.getContentStatusForKey(button.tagString))
		{
			/* trying to buy what is bought. Silly. */
			return;
		}

		this.localSetCostForDef(dictAddOn);

		/*
		 * Make sure we have enough money.
		 */
		int nTokens = MainActivity.getCurrency("tokens");
		if (nTokens < m_nCostCurrent)
		{
			this.performSelector("openBuyPanel", null, 0f);
		}
		else
		{
			int nTag = button.getTag();
			switch (nTag)
			{
			case TAG_ASKING:
				m_buttonSelected = button;
				String strDetails;
				{
					String strBuyPrompt = "\"%s\" for %,d tokens?";
					String strItem = dictAddOn.getString("title", "this item");
					strDetails = String.format("Do you want to buy " + strBuyPrompt, strItem, m_nCostCurrent);
				}
				// "Nope!" has no selector; "Yes!" calls actuallyBuy, which reads the button stored
				// just above.
				this.createAlertPanel("Buy It?", strDetails, "Nope!", null, null, "Yes!", "actuallyBuy", this);
				break;
			case TAG_BUYING:
				/*
				 * If this gets called, it means that the button was touched again when it was already in the "Buying..." state.
				 */
				break;
			}
		}
	}

	void showTapJoyOffers()
	{
		TapjoyConnect.getTapjoyConnectInstance().showOffers();
	}

	/**
	 * Tag -1 opens the offer wall. Any other button starts a store purchase using its product key,
	 * with its token amount as a decimal payload, such as "1800".
	 */
	public void touchBuyTokens(Object idButton)
	{
		final C2DButton button = (C2DButton) (idButton);
		if (button.getTag() == -1)
		{
			showTapJoyOffers();
		}
		else
		{
			if (button.tagString == null || button.tagString.length() <= 0)
			{
				return;
			}

			/*
			 * The purchase has to be started on the UI thread.
			 */
			sstrPurchaseItem = button.tagString;
			sstrPayloadItem = String.format("%d", button.getTag());

			// The purchase call is posted to the Android UI thread through the activity.
			MainActivity.getMainActivity().runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					String strKey = sstrPurchaseItem;
					String strPayload = sstrPayloadItem;
					MainActivity.getMainActivity().purchase(strKey, strPayload);
				}
			});
		}
	}

	/**
	 * Adds 300 tokens and redraws the balance line.
	 */
	public void touchDebugTokens(Object idButton)
	{
		MainActivity.adjustCurrency("tokens", 300);
		updateTokenText();
	}

	/**
	 * Closes the panel through the selector mechanism rather than calling closeBuyPanel directly.
	 */
	public void touchCancelTokens(Object idButton)
	{
		this.performSelector("closeBuyPanel", null, 0f);
	}

	/**
	 * Adds nothing to the parent's cleanup.
	 */
	@Override
	public void cleanup()
	{
		super.cleanup();
	}
}
