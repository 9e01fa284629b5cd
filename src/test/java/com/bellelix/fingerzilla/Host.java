package com.bellelix.fingerzilla;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.cocos2d.layers.CCScene;
import org.cocos2d.nodes.CCDirector;
import org.cocos2d.nodes.CCLabel;
import org.cocos2d.nodes.CCNode;
import org.cocos2d.nodes.CCSprite;
import org.cocos2d.nodes.CCSpriteFrame;
import org.cocos2d.transitions.CCTransitionScene;
import org.cocos2d.types.CGRect;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import com.bellelix.iscstub.IscServer;

/**
 * The host's part, shared by the play console and the tests: Android's media and contacts providers, the ISC
 * stand-in (always, on this machine), the activity's start, a finger (touches, keys) and an eye (the node tree).
 */
public class Host {
	static final float FRAME = 1.0f / 60;
	public ActivityController<MainActivity> controller;
	public MainActivity activity;
	private Set<Thread> hostThreads;
	private long lastTap;

	/** Contacts, one display name a line, from the file that -Dcontacts names. */
	public static class Contacts extends ContentProvider {
		static List<String> names = new ArrayList<String>();
		@Override public boolean onCreate() { return true; }
		@Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor cursor = new MatrixCursor(new String[] {ContactsContract.Contacts.DISPLAY_NAME});
			for (String name : names)
				cursor.addRow(new Object[] {name});
			return cursor;
		}
		@Override public String getType(Uri uri) { return null; }
		@Override public Uri insert(Uri uri, ContentValues values) { return null; }
		@Override public int delete(Uri uri, String selection, String[] args) { return 0; }
		@Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}

	public Host() throws Exception {
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(3600000, 0));
		String strContacts = System.getProperty("contacts");
		Contacts.names = strContacts == null ? new ArrayList<String>() : Files.readAllLines(new File(strContacts).toPath());
		Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
		// The game's server: the stand-in, on this machine, with the folder -Disc.dir names (else an empty one).
		String strIsc = System.getProperty("isc.dir");
		File folder = strIsc != null ? new File(strIsc) : Files.createTempDirectory("isc").toFile();
		System.setProperty("isc.url", IscServer.start(folder));
		hostThreads = new HashSet<Thread>(Thread.getAllStackTraces().keySet());
	}

	/** Starts MainActivity as Android does, then lets the start-up run for a few seconds. */
	public Host start() {
		// As Android does, with the start-up thread that onCreate begins let run before the activity resumes.
		controller = Robolectric.buildActivity(MainActivity.class).create();
		settleThreads(50);
		controller.start().postCreate(null).resume().visible();
		activity = controller.get();
		advance(5);
		return this;
	}

	/** Advances S seconds of frames, letting the game's own background threads run between frames. */
	public void advance(float flSeconds) {
		for (int i = 0; i < Math.round(flSeconds / FRAME); i++) {
			settleThreads(1);
			ShadowLooper.idleMainLooper(Math.round(FRAME * 1000), java.util.concurrent.TimeUnit.MILLISECONDS);
		}
		settleThreads(1);
		ShadowLooper.idleMainLooper();
	}

	/** Waits (in real time, at most 10 s) until the game's own threads have been idle for the given number of polls. */
	private void settleThreads(int nQuietPolls) {
		long end = System.currentTimeMillis() + 10000;
		int nQuiet = 0;
		while (System.currentTimeMillis() < end && nQuiet < nQuietPolls) {
			boolean fBusy = false;
			for (Thread thread : Thread.getAllStackTraces().keySet())
				if (!hostThreads.contains(thread) && thread != Thread.currentThread() && thread.getState() == Thread.State.RUNNABLE)
					fBusy = true;
			nQuiet = fBusy ? 0 : nQuiet + 1;
			if (nQuiet < nQuietPolls)
				try { Thread.sleep(2); } catch (InterruptedException e) { return; }
		}
	}

	private void touch(int nAction, float x, float y) {
		long now = SystemClock.uptimeMillis();
		MotionEvent event = MotionEvent.obtain(now, now, nAction, x, y, 0);
		CCDirector.sharedDirector().getOpenGLView().dispatchTouchEvent(event);
		event.recycle();
		advance(FRAME);
	}

	public void tap(float x, float y) {
		// Buttons ignore a second press within 0.25 s of real time, and a finger is no faster than that.
		long nWait = lastTap + 300 - System.currentTimeMillis();
		if (nWait > 0)
			try { Thread.sleep(nWait); } catch (InterruptedException e) { }
		touch(MotionEvent.ACTION_DOWN, x, y);
		touch(MotionEvent.ACTION_UP, x, y);
		lastTap = System.currentTimeMillis();
		advance(0.3f);
	}

	/** Presses the button of an open Android dialog whose text contains the name, else taps the centre of the first
	 * visible node whose image name or text contains it. */
	public boolean tap(String strName) {
		for (AlertDialog dialog : openDialogs())
			for (Button button : buttons(dialog))
				if (button.getText().toString().contains(strName)) {
					button.performClick();
					advance(0.3f);
					return true;
				}
		CCNode node = find(CCDirector.sharedDirector().getRunningScene(), strName);
		if (node == null)
			return false;
		CGRect rect = screenRect(node);
		tap(rect.origin.x + rect.size.width / 2, rect.origin.y + rect.size.height / 2);
		return true;
	}

	/** From the main menu into the first mission: New Game, Metro City, Downtown Stomp, then OK on its intro. */
	public void openFirstMission() {
		tapSteps(new String[] {"title_new_game", "mission_asteroid", "Downtown Stomp", "OK"}, new float[] {3, 4, 6, 0});
	}

	/** From the main menu into one of the store's pages: Add-Ons, then the category's button. */
	public void openStore(String strCategory) {
		tapSteps(new String[] {"title_addons", strCategory}, new float[] {3, 3});
	}

	/** A buy button on a store page, then Yes! on its question. */
	public void buy(String strButton) {
		tapSteps(new String[] {strButton, "Yes!"}, new float[] {1, 2});
	}

	/** Taps each named node in turn and waits after it; a name not on the screen fails. */
	private void tapSteps(String[] astrSteps, float[] aflWaits) {
		for (int i = 0; i < astrSteps.length; i++) {
			if (!tap(astrSteps[i]))
				throw new AssertionError("no " + astrSteps[i] + " on the screen");
			advance(aflWaits[i]);
		}
	}

	public void drag(float x1, float y1, float x2, float y2) {
		touch(MotionEvent.ACTION_DOWN, x1, y1);
		for (int i = 1; i <= 10; i++)
			touch(MotionEvent.ACTION_MOVE, x1 + (x2 - x1) * i / 10, y1 + (y2 - y1) * i / 10);
		touch(MotionEvent.ACTION_UP, x2, y2);
		advance(0.3f);
	}

	public void key(int nCode) {
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, nCode));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, nCode));
		advance(0.3f);
	}

	public void pause() {
		controller.pause().stop();
		advance(FRAME);
	}

	public void resume() {
		controller.restart().resume();
		advance(0.5f);
	}

	public CCScene scene() {
		return CCDirector.sharedDirector().getRunningScene();
	}

	public SharedPreferences prefs() {
		return activity.getSharedPreferences("userdefaults", 0);
	}

	/** The node's rectangle in screen pixels, 0,0 at the top left. */
	public static CGRect screenRect(CCNode node) {
		CGRect rect = CGRect.applyAffineTransform(CGRect.make(0, 0, node.getContentSize().width, node.getContentSize().height),
				node.nodeToWorldTransform());
		float flHeight = CCDirector.sharedDirector().winSize().height;
		return CGRect.make(rect.origin.x, flHeight - rect.origin.y - rect.size.height, rect.size.width, rect.size.height);
	}

	/** The image name or the text a node shows, or null. */
	public static String label(CCNode node) {
		if (node instanceof CCLabel)
			return ((CCLabel) node).getString();
		if (node instanceof C2DText) {
			StringBuilder text = new StringBuilder();
			float flRight = Float.NaN;
			for (CCNode letter : node.getChildren()) {
				if (letter instanceof C2DText) {	// a paragraph: its words
					text.append(text.length() > 0 ? " " : "").append(label(letter));
					continue;
				}
				String strLetter = letter(letter);
				if (strLetter == null)
					continue;
				CGRect rect = letter.getBoundingBox();
				if (!Float.isNaN(flRight) && rect.origin.x - flRight > rect.size.width / 3)
					text.append(' ');
				text.append(strLetter);
				flRight = rect.origin.x + rect.size.width;
			}
			return text.toString();
		}
		if (node instanceof CCSprite) {
			CCSpriteFrame frame = ((CCSprite) node).displayedFrame();
			return frame != null ? frame.getName() : ((CCSprite) node).getImageName();
		}
		return null;
	}

	/** The character a bitmap-font letter sprite shows, found in the loaded fonts. */
	static String letter(CCNode node) {
		if (!(node instanceof CCSprite) || C2DFont.s_dictFonts == null)
			return null;
		CCSpriteFrame frame = ((CCSprite) node).displayedFrame();
		for (Object font : C2DFont.s_dictFonts.values())
			for (Map.Entry<String, Object> entry : ((C2DFont) font).getFrames().entrySet())
				if (entry.getValue() == frame && !entry.getKey().equals("'"))	// the apostrophe shares the comma's frame
					return entry.getKey();
		return null;
	}

	static boolean onScreen(CGRect rect) {
		float w = CCDirector.sharedDirector().winSize().width, h = CCDirector.sharedDirector().winSize().height;
		return rect.origin.x < w && rect.origin.y < h && rect.origin.x + rect.size.width > 0 && rect.origin.y + rect.size.height > 0;
	}

	/** The first visible node on the screen whose image name or text contains the name. */
	public static CCNode find(CCNode node, String strName) {
		if (!node.getVisible())
			return null;
		String strLabel = label(node);
		if (strLabel != null && strLabel.contains(strName) && !(node instanceof CCScene) && onScreen(screenRect(node)))
			return node;
		if (node instanceof C2DText)
			return null;
		if (node instanceof CCTransitionScene)
			return null;
		for (CCNode child : new ArrayList<CCNode>(node.getChildren())) {
			CCNode found = find(child, strName);
			if (found != null)
				return found;
		}
		return null;
	}

	/** The OpenFeint stand-in's log lines of one kind (score, achievement, dashboard), without their prefix. */
	static List<String> openFeintLogs(String strKind) {
		List<String> logs = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FZ"))
			if (item.msg.startsWith("OpenFeint stand-in: " + strKind))
				logs.add(item.msg.substring("OpenFeint stand-in: ".length()));
		return logs;
	}

	/** The Android dialogs that are open now. */
	private static List<AlertDialog> openDialogs() {
		List<AlertDialog> dialogs = new ArrayList<AlertDialog>();
		for (Dialog dialog : ShadowDialog.getShownDialogs())
			if (dialog instanceof AlertDialog && dialog.isShowing())
				dialogs.add((AlertDialog) dialog);
		return dialogs;
	}

	/** A dialog's buttons that show. */
	private static List<Button> buttons(AlertDialog dialog) {
		List<Button> buttons = new ArrayList<Button>();
		for (int nWhich : new int[] {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEUTRAL, AlertDialog.BUTTON_NEGATIVE}) {
			Button button = dialog.getButton(nWhich);
			if (button != null && button.getVisibility() == View.VISIBLE)
				buttons.add(button);
		}
		return buttons;
	}

	/**
	 * The running scene and each visible node on the screen: class, screen rectangle, image name or text; then each
	 * open Android dialog (title, message, buttons) and each activity started since the last call (action, data).
	 */
	public String show() {
		StringBuilder out = new StringBuilder();
		CCScene scene = scene();
		out.append("scene ").append(scene == null ? "none" : name(scene)).append('\n');
		int[] nTiles = new int[1];
		if (scene != null)
			show(scene, 1, out, nTiles);
		if (nTiles[0] > 0)
			out.append("  (and ").append(nTiles[0]).append(" ground tiles)\n");
		for (AlertDialog dialog : openDialogs()) {
			out.append("dialog ").append(shadowOf(dialog).getTitle()).append(" / ").append(shadowOf(dialog).getMessage());
			for (Button button : buttons(dialog))
				out.append(" [").append(button.getText()).append(']');
			out.append('\n');
		}
		for (Intent intent; (intent = shadowOf(activity).getNextStartedActivity()) != null; )
			out.append("activity started: ").append(intent.getAction()).append(' ').append(intent.getDataString()).append('\n');
		return out.toString();
	}

	private static String name(Object o) {
		return o.getClass().getSimpleName().isEmpty() ? o.getClass().getName() : o.getClass().getSimpleName();
	}

	private void show(CCNode node, int nDepth, StringBuilder out, int[] nTiles) {
		for (CCNode child : new ArrayList<CCNode>(node.getChildren())) {
			if (!child.getVisible())
				continue;
			if (child.getClass() == Tile.class) {
				nTiles[0]++;
				continue;
			}
			CGRect rect = screenRect(child);
			String strLabel = label(child);
			if (onScreen(rect) && (strLabel != null || !child.getChildren().isEmpty()))
				out.append(String.format("%" + (2 * nDepth) + "s%s [%.0f,%.0f %.0fx%.0f]%s%n", "", name(child),
						rect.origin.x, rect.origin.y, rect.size.width, rect.size.height, strLabel == null ? "" : " " + strLabel));
			if (!(child instanceof C2DText))
				show(child, nDepth + 1, out, nTiles);
		}
	}

	public String prefsText() {
		StringBuilder out = new StringBuilder();
		for (Map.Entry<String, ?> entry : new TreeMap<String, Object>(prefs().getAll()).entrySet())
			out.append(entry.getKey()).append(" = ").append(entry.getValue()).append('\n');
		return out.toString();
	}
}
