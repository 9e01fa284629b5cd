/*
 * Shows the other-games web page in an Android WebView laid over the game view. Entering the scene
 * starts the activity indicator, which is handed loadWebPage as its callback. loadWebPage builds
 * the hidden WebView on the UI thread and adds a touch layer. The web client stops the indicator
 * when loading finishes or fails, shows the page only when no error occurred, and shows a bubble
 * message on failure. back removes and destroys the WebView on the UI thread and fades to a fresh
 * MainMenuScene.
 */
package com.bellelix.fingerzilla;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import org.cocos2d.layers.CCLayer;
import org.cocos2d.layers.CCScene;
import org.cocos2d.nodes.CCDirector;
import org.cocos2d.transitions.CCFadeTransition;
import org.cocos2d.types.ccColor3B;

public class MoreGamesScene extends PlacementScene {
	WebView m_webView;
	CCLayer layMenu;
	
	/**
	 * The view is removed and destroyed on the Android UI thread, while the scene change runs
	 * right away on the calling thread without waiting for that.
	 */
	public void back( Object idSender ) {
		MainActivity.getMainActivity().runOnUiThread(new Runnable() {
				public void run() {
					MainActivity actMain = MainActivity.getMainActivity();
					RelativeLayout layout = actMain.getLayout(); 
					layout.removeView(m_webView);
					if (m_webView != null)
						m_webView.destroy();
				}
       });
		
		MainMenuScene mmScene = new MainMenuScene();
		CCScene scene = CCFadeTransition.transition( 0.5f, mmScene, ccColor3B.ccc3(0,0,0) );
		CCDirector.sharedDirector().replaceScene(scene);		
	}
	
	@Override
	public void onEnterTransitionDidFinish() {
		performSelector( "showLoading", null, 0.01f );  // allow the UI to update first
	}
	
	/**
	 * The argument is ignored; the indicator is given this scene and the selector name
	 * loadWebPage.
	 */
	public void showLoading( Object none ) {
		MainActivity actMain = MainActivity.getMainActivity();
		actMain.showActivityIndicator( this, "loadWebPage" );				
	}
	
	public MoreGamesScene() {
		super();		
	}
	
	/**
	 * WebView work is posted to the UI thread, while layMenu is created on the calling thread, so
	 * the two steps may finish in either order.
	 */
	public void loadWebPage() {
		MainActivity.getMainActivity().runOnUiThread(new Runnable() {
				public void run() {
					MainActivity actMain = MainActivity.getMainActivity();
					
					// Size equals the full screen, minor side as width and major side as height.
					ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
							(int)MainActivity.SCREEN_MINOR,
							(int)MainActivity.SCREEN_MAJOR);
					
					m_webView = new WebView(MainActivity.getMainActivity());					
					RelativeLayout layout = actMain.getLayout(); 
					
					layout.addView(m_webView, params);
					m_webView.loadUrl("http://www.gamestudio.example/More_Games_2.html");
					
					// Scale the page so that 640 pixels fill the screen width
					m_webView.setInitialScale((int) (MainActivity.SCREEN_MINOR*100.0f/640.0f));					
					
					m_webView.bringToFront();		
					// The view starts invisible and only appears in onPageFinished when no error
					// was recorded.
					m_webView.setVisibility(View.INVISIBLE);		
					m_webView.setWebViewClient(new MyWebViewClient());
				}
		
		});
		
		layMenu = CCLayer.node();
		addChild(layMenu,1);
		layMenu.setIsTouchEnabled(true); // enable touches for the touch canceller
	}	
	
	/**
	 * Both callbacks stop the indicator, so it ends on success and on failure alike.
	 */
	class MyWebViewClient extends WebViewClient {
		/**
		 * Set by onReceivedError and never reset, so one error keeps the page hidden for the life
		 * of this client.
		 */
		boolean m_fFailed = false;
		
		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			
			// onPageFinished also follows an error, which must not show the error page.
			if (!m_fFailed)
				m_webView.setVisibility(View.VISIBLE);
			MainActivity actMain = MainActivity.getMainActivity();		
			actMain.stopActivityIndicator();
		}
		
		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);
			// Recorded before onPageFinished, which also follows an error, so that callback can
			// check it.
			m_fFailed = true;

			MainActivity actMain = MainActivity.getMainActivity();
			actMain.stopActivityIndicator();
			
			TimedEventManager.addBubbleMessage( "Sorry! We can't seem to reach Game Studio's website!", true );			
		}				
	}
}
