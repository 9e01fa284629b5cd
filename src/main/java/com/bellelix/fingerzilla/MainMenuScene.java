/*
 * Builds the title screen and its button entrance, then starts chapter-texture preloading once the
 * entrance ends. The constructor loads the UI sprite sheet and a full-screen background into
 * layMain, falling back to a sky gradient if building the background sprite throws. When the
 * entering transition finishes, an optional one-shot pre-bounce runnable runs on a worker thread
 * before bounceThoseButtons is queued back to the GL thread; without one, the buttons are built at
 * once. The logo's rise ends in postBounce, which runs the one-shot post-bounce runnable and
 * starts preLoadTextures, processing the shared chapter-texture task part by part while the scene
 * runs. Buttons are wired to handler methods by name, and most handlers replace the scene with a
 * half-second fade through black.
 */
package com.bellelix.fingerzilla;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Log;

import org.cocos2d.actions.base.CCFiniteTimeAction;
import org.cocos2d.actions.ease.CCEaseBackOut;
import org.cocos2d.actions.ease.CCEaseBounceOut;
import org.cocos2d.actions.instant.CCCallFunc;
import org.cocos2d.actions.interval.CCDelayTime;
import org.cocos2d.actions.interval.CCIntervalAction;
import org.cocos2d.actions.interval.CCMoveTo;
import org.cocos2d.actions.interval.CCSequence;
import org.cocos2d.layers.CCLayer;
import org.cocos2d.layers.CCScene;
import org.cocos2d.nodes.CCDirector;
import org.cocos2d.nodes.CCSpriteFrameCache;
import org.cocos2d.opengl.CCGLSurfaceView;
import org.cocos2d.opengl.CCTexture2D;
import org.cocos2d.transitions.CCFadeTransition;
import org.cocos2d.types.CGPoint;
import org.cocos2d.types.ccColor3B;
import org.cocos2d.types.ccColor4B;

public class MainMenuScene extends PlacementScene {
	
	static boolean sfFirstTime = true;
	/**
	 * Created at field initialisation and added by the constructor at z 1; every menu node,
	 * including the fallback gradient, is placed inside it.
	 */
	CCLayer layMain = CCLayer.node();
	/**
	 * One-shot hooks: the pre-bounce runnable runs on a worker thread before the buttons appear,
	 * and the post-bounce runnable runs after the logo animation; each is cleared after use.
	 */
	private Runnable preBounceRunnable;
	private Runnable postBounceRunnable;
	
	
	/**
	 * Only has an effect if called before onEnterTransitionDidFinish, since that is where the
	 * field is read.
	 */
	void setPreBounce( Runnable run ) {
		preBounceRunnable = run;
	}
	void setPostBounce( Runnable run ) {
		postBounceRunnable = run;
	}
	
	/**
	 * Keeps the sprite's y and moves x to the horizontal centre, waiting flDelay and then taking
	 * one second with a bounce ease. Buttons start at x = -140, so they enter from off the left
	 * edge; with SCREEN_MINOR 640 they settle at x 320.
	 */
	void slideInFromLeft( C2DSprite sprTarget, float flDelay ) {
		CGPoint pointDest = sprTarget.getPosition();
		pointDest.x = MainActivity.SCREEN_MINOR*0.50f;
		
		CCFiniteTimeAction actionDelay = CCDelayTime.action(flDelay);
		CCFiniteTimeAction actionMoveTo = CCMoveTo.action(1.0f, pointDest);
		CCFiniteTimeAction actionEaseOut = CCEaseBounceOut.action((CCIntervalAction) actionMoveTo);
		
		sprTarget.runAction( CCSequence.actions( actionDelay, actionEaseOut ));
	}
	/**
	 * Keeps the sprite's y and sends x off the left edge to -190 times the device scale
	 * adjustment; an adjustment of 2 gives -380. A back-out ease makes it overshoot slightly
	 * before settling.
	 */
	void slideAwayToLeft( C2DSprite sprTarget, float flDelay ) {
		float flScaleAdjust = MainActivity.getDeviceScaleAdjustment();
		CGPoint pointDest = sprTarget.getPosition();
		pointDest.x = -190.0f * flScaleAdjust;
		
		CCFiniteTimeAction actionDelay = CCDelayTime.action(flDelay);
		CCFiniteTimeAction actionMoveTo = CCMoveTo.action(1.0f, pointDest);
		CCFiniteTimeAction actionEaseOut = CCEaseBackOut.action((CCIntervalAction) actionMoveTo);
		
		sprTarget.runAction( CCSequence.actions( actionDelay, actionEaseOut ));
	}
	
	public void bounceThoseButtons( Object idSender ) {
		// Reserves a band at the bottom for the banner, scaled from 50 units on a 320-wide design;
		// a 640-wide screen gives 100.
		float flAdViewHeight = MainActivity.SCREEN_MINOR*50.0f / 320.0f;
		
		// adds TapJoy just in time
		MainActivity.getMainActivity().startTapjoyBanner();
		// One variable is reused for every button and the logo; each node is already owned by
		// layMain once added.
		C2DButton newBut;
		
		Log.d( "FZ", "MainMenuScene.bounceThoseButtons" );
		
		// Scale factors against a 640x960 design, so a 1280x1920 screen gives 2 on both axes and a
		// 40-pixel button gap.
		float flScaleX = MainActivity.SCREEN_MINOR / 640.0f;
		float flScaleY = MainActivity.SCREEN_MAJOR / 960.0f;
		final float cflButtonSpacing = 20.0f*flScaleY;

		final float flX = -140.0f;
		float flY;
		
		newBut = new C2DButton("title_new_game.png");
		// The first button sits above mid-screen by its height plus 48. Each later button steps
		// down by its scaled height plus the gap: with major 960, height 80 and scale 1, the first
		// sits at 608 and the next at 508.
		flY = MainActivity.SCREEN_MAJOR*0.5f + newBut.getContentSize().height + 48.0f;
		newBut.addTouchTarget( "touchTest", this );
		newBut.setPosition( flX, flY );
		layMain.addChild(newBut);
		
		// The step uses the raw content size times flScaleY, because setDefaultScale(flScaleY) is
		// only applied after the slide is started.
		flY -= (flScaleY * newBut.getContentSize().height) + cflButtonSpacing;

		slideInFromLeft( newBut, 0.0f );
		newBut.setDefaultScale(flScaleY);
		
		newBut = new C2DButton("title_help_and_options.png");
		newBut.addTouchTarget("touchOptions", this);
		newBut.setPosition( flX, flY );
		layMain.addChild(newBut);

		flY -= (flScaleY * newBut.getContentSize().height) + cflButtonSpacing;
		// Delays grow by 0.2 s per button (0, 0.2, 0.4, 0.6), so the four buttons arrive one after
		// another.
		slideInFromLeft( newBut, 0.2f );
		newBut.setDefaultScale(flScaleY);
		
		newBut = new C2DButton("title_addons.png");
		newBut.addTouchTarget("touchAddons", this);
		newBut.setPosition( flX, flY );
		layMain.addChild(newBut);

		flY -= (flScaleY * newBut.getContentSize().height) + cflButtonSpacing;
		slideInFromLeft( newBut, 0.4f );
		newBut.setDefaultScale(flScaleY);
		
		newBut = new C2DButton("title_scores.png");
		newBut.addTouchTarget("touchStats", this);
		newBut.setPosition( flX, flY );
		layMain.addChild(newBut);
		
		flY -= (flScaleY * newBut.getContentSize().height) + cflButtonSpacing;
		slideInFromLeft( newBut, 0.6f );
		newBut.setDefaultScale(flScaleY);
		
		MainActivity mainAct = MainActivity.getMainActivity();
		PackageManager manager = mainAct.getPackageManager();
		PackageInfo info;
		// Fallback label, kept when the package lookup throws NameNotFoundException, since the
		// catch block is empty.
		String strVersion = "v 1.0";
		try {
			info = manager.getPackageInfo(mainAct.getPackageName(), 0); 
			strVersion = "v " + info.versionName;
		} catch (PackageManager.NameNotFoundException e) {  }

		// 9 design units doubled and scaled by width, so a 640-wide screen gives 18.
		float flFontSize = 9.0f * flScaleX * 2.0f;
		C2DText text = new C2DText(strVersion, "futura", flFontSize );
		// Centred horizontally and lifted above the banner band; on a 640-wide screen the y is 20
		// + 100 = 120.
		text.setPosition( CGPoint.ccp( MainActivity.SCREEN_MINOR*0.5f,
				(10.0f * flScaleX * 2.0f) + flAdViewHeight ) );
		layMain.addChild(text);
		Log.d( "FZ", "MainMenuScene Added version text" );
		
		newBut = new C2DButton("inert_soap.png");
		// Anchored bottom-right, the logo starts 10% of the screen height below the bottom edge.
		// Over three seconds it rises to 1% above the banner band, then CCCallFunc invokes
		// postBounce by name.
		newBut.setAnchorPoint( 1.0f, 0.0f );
		newBut.setPosition( MainActivity.SCREEN_MINOR*0.98f, MainActivity.SCREEN_MAJOR*-0.1f );
		layMain.addChild( newBut );
		newBut.addTouchTarget("touchLogo", this);
		
		float flDuration = 3.0f;
		CCFiniteTimeAction animateMove = CCMoveTo.action( flDuration, CGPoint.ccp( MainActivity.SCREEN_MINOR*0.98f, MainActivity.SCREEN_MAJOR*0.01f + flAdViewHeight ) );
		CCFiniteTimeAction animateFunc = CCCallFunc.action( this, "postBounce" );
		CCSequence animateSeq = CCSequence.actions( animateMove, animateFunc );
		newBut.runAction( animateSeq );
		
		newBut.setDefaultScale(flScaleX);
	}
	/**
	 * Runs the post-bounce hook at most once, then starts the first preload step directly rather
	 * than waiting a scheduler tick.
	 */
	public void postBounce()
	{
		if ( postBounceRunnable != null ) {
			postBounceRunnable.run();
		}
		postBounceRunnable = null;

		preLoadTextures( null );
	}
	/**
	 * Each call processes one part of the activity's shared chapter-texture task and reschedules
	 * itself 0.5 s later until the task reports done. The chain stops quietly when the scene is no
	 * longer running or the task is missing or finished. idSender is ignored.
	 */
	public void preLoadTextures( Object idSender )
	{
		if ( !isRunning() ) {
			return;
		}
		
		MainActivity mainActivity = MainActivity.getMainActivity();
		MultiPartTask task = (mainActivity.taskLoadChapterTextures);
		if ( task == null || task.isDone() ) {
			return;
		}
		
		task.processNext();
		if ( !task.isDone() ) {
			// Not done yet, continue with the next part shortly
			performSelector( "preLoadTextures", null, 0.5f );
		}
	}

	public MainMenuScene() {
		addChild( layMain, 1 );
		
		// The default alpha format is switched to ARGB_8888 only while the sprite sheet and
		// background load. It is restored on both the success and the exception path, so later
		// textures keep the old format.
		Bitmap.Config oldFormat = CCTexture2D.defaultAlphaPixelFormat();
		CCTexture2D.setDefaultAlphaPixelFormat( Bitmap.Config.ARGB_8888 );
		CCSpriteFrameCache.sharedSpriteFrameCache().addSpriteFrames( "textures/ui_0-hd.plist" );
		
		try {
			C2DSprite bg = new C2DSprite( "textures/titlescreen-hd.png" );
			CCTexture2D.setDefaultAlphaPixelFormat(oldFormat);
			// Anchored at top-centre and placed at the top of the screen, so any height mismatch
			// is cut off at the bottom.
			bg.setAnchorPoint( 0.5f, 1.0f );
			bg.setPosition( MainActivity.SCREEN_MINOR*0.5f, MainActivity.SCREEN_MAJOR );
			layMain.addChild(bg);
			float flScaleX = MainActivity.SCREEN_MINOR / bg.getContentSize().width;
			bg.setScale( flScaleX );
			float flScaleY = MainActivity.SCREEN_MAJOR / bg.getContentSize().height;
			bg.setScale( flScaleY );
		} catch( Exception ex ) {
			// Fallback when the background sprite cannot be built: a gradient between the two
			// named sky colours, placed behind everything at z 0.
			CCTexture2D.setDefaultAlphaPixelFormat(oldFormat);
			ccColor4B colDark = UtilityManager.getColorAs4B("FZskyDark");
			ccColor4B colLight = UtilityManager.getColorAs4B("FZskyLight");
			CCLayerGradient layBack = CCLayerGradient.layerWithColor(colDark,colLight);
			layMain.addChild( layBack, 0 );
		}

		layMain.setIsTouchEnabled(true);
	}
	@Override
	public void onEnterTransitionDidFinish() {
		Log.d( "FZ", "MainMenuScene.onEnterTransitionDidFinish()" );
		
		// With a pre-bounce hook, the hook runs on a new thread so it does not block the renderer.
		// queueEvent then hands the button build to the GL surface's thread, so nodes are not
		// created on the worker.
		if ( preBounceRunnable != null ) {
			Thread t = new Thread() {
				public void run() {
					preBounceRunnable.run();
					preBounceRunnable = null;
					
					// signal the rendering thread to bounce the buttons
					CCDirector director = CCDirector.sharedDirector();
					CCGLSurfaceView view = director.getOpenGLView();
					view.queueEvent( new Runnable() {
						public void run() {
							bounceThoseButtons(null);
						}
					});
				}
			};
			t.start();
		}
		else {
			bounceThoseButtons(null);
		}
	}
	/**
	 * Opens the studio's web page in whatever app handles ACTION_VIEW for the link, leaving this
	 * scene in place.
	 */
	public void touchLogo( Object idSender ) {
		String urlLink = "http://www.gamestudio.example/";
		Intent urlIntent = new Intent( android.content.Intent.ACTION_VIEW, Uri.parse(urlLink));
		MainActivity.getMainActivity().startActivity(urlIntent);
	}
	public void touchStats( Object idSender ) {
		// Ignored while notifications are showing, like the more-games and add-ons handlers.
		if ( notificationsAreActive() ) {
			return;
		}
		
		StatsScene newScene = (StatsScene)StatsScene.createStatsScene();
		CCScene scene = CCFadeTransition.transition( 0.5f, newScene, ccColor3B.ccc3(0,0,0) );
		CCDirector.sharedDirector().replaceScene(scene);
	}
	public void touchMoreGames( Object idSender ) {
		if ( notificationsAreActive() ) {
			return;
		}
		
		// Without a network connection, a bubble message is shown and the menu stays.
		if ( !UtilityManager.isNetworkAvailable() ) {
			String strMessage = "Please connect to the Internet to see our other games!";
			TimedEventManager.addBubbleMessage( strMessage, true );
			return;
		}
		
		MoreGamesScene newScene = new MoreGamesScene();
		CCScene scene = CCFadeTransition.transition( 0.5f, newScene, ccColor3B.ccc3(0,0,0) );
		CCDirector.sharedDirector().replaceScene(scene);
	}
	public void touchCampaign( Object idSender ) {
	}
	public void loadFinished()
	{
	}
	/**
	 * Wired to the new-game button; it passes this scene and the selector name loadChapterScene to
	 * the activity's loading indicator.
	 */
	public void touchTest( Object idSender ) {
		MainActivity actMain = MainActivity.getMainActivity();
		actMain.showActivityIndicator( this, "loadChapterScene" );
	}
	
	/**
	 * The banner is stopped first, and the indicator is only dismissed after the chapter scene has
	 * been built, so it covers the build time.
	 */
	public void loadChapterScene() {
		// Kills TapJoy not needed anymore
		MainActivity.getMainActivity().stopTapjoyBanner();
		ChapterScene newScene = ChapterScene.createChapterScene();
		MainActivity.getMainActivity().stopActivityIndicator();
		
		CCScene scene = CCFadeTransition.transition( 0.5f, newScene, ccColor3B.ccc3(0,0,0) );
		CCDirector.sharedDirector().replaceScene(scene);
	}
	
	/**
	 * Alias that routes the menu action to the options handler.
	 */
	public void menu( Object idSender ) {
		touchOptions( idSender );
	}
	public void touchOptions( Object idSender ) {
		OptionsScene newScene = (OptionsScene)OptionsScene.createOptionsScene();
		CCScene scene = CCFadeTransition.transition( 0.5f, newScene, ccColor3B.ccc3(0,0,0) );
		CCDirector.sharedDirector().replaceScene(scene);
	}  
	/**
	 * Takes no sender argument, unlike the other handlers, and stops the banner before leaving the
	 * menu.
	 */
	public void touchAddons() {		
		if ( notificationsAreActive() ) {
			return;
		}
	
		MainActivity.getMainActivity().stopTapjoyBanner();
		
		CCScene newScene = (CCScene)AddOnsMenuScene.createAddOnsMenuScene();	
		CCScene scene = CCFadeTransition.transition( 0.5f, newScene, ccColor3B.ccc3(0,0,0) );
		CCDirector.sharedDirector().replaceScene(scene);
	}
	public void touchGameCenter( Object idSender ) {
	}
	public void touchTools( Object idSender ) {
	}
	@Override
	public void cleanup() {
		super.cleanup();
	}
}
