/*
 * Reads the command file named by the play property line by line and maps each command to a Host
 * action. wait advances time, tap goes by coordinates or by shown text, drag moves between two
 * points, and back, menu, volup and voldown send keys. pause and resume are passed on, while show
 * and prefs print the scene or the stored preferences. Each command is echoed after a leading >
 * before it runs.
 */
package com.bellelix.fingerzilla;

import android.view.KeyEvent;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * The play console: starts the game as Android does and runs the commands of the file that -Dplay names,
 * printing what happens. Run with: mvn -q test -Dtest=Play -Dplay=FILE
 */
@RunWith(RobolectricTestRunner.class)
public class Play {
	@Test
	public void play() throws Exception {
		String strFile = System.getProperty("play");
		// Without the property the test returns at once, so an ordinary full test run passes it.
		if (strFile == null || strFile.isEmpty())
			return;
		ShadowLog.stream = System.out;
		Host host = new Host().start();
		for (String strLine : Files.readAllLines(new File(strFile).toPath())) {
			// A blank line splits into one empty token, which is skipped along with lines starting
			// with #.
			String[] a = strLine.trim().split("\\s+");
			if (a[0].isEmpty() || a[0].startsWith("#"))
				continue;
			System.out.println("> " + strLine.trim());
			switch (a[0]) {
			case "wait": host.advance(Float.parseFloat(a[1])); break;
			case "tap":
				// Two numeric tokens mean coordinates; otherwise everything after the
				// four-character "tap" is the text to find, so labels with spaces still work.
				if (a.length == 3 && a[1].matches("[-0-9.]+") && a[2].matches("[-0-9.]+"))
					host.tap(Float.parseFloat(a[1]), Float.parseFloat(a[2]));
				else if (!host.tap(strLine.trim().substring(4).trim()))
					System.out.println("no visible node shows " + strLine.trim().substring(4).trim());
				break;
			case "drag": host.drag(Float.parseFloat(a[1]), Float.parseFloat(a[2]), Float.parseFloat(a[3]), Float.parseFloat(a[4])); break;
			case "back": host.key(KeyEvent.KEYCODE_BACK); break;
			case "menu": host.key(KeyEvent.KEYCODE_MENU); break;
			case "volup": host.key(KeyEvent.KEYCODE_VOLUME_UP); break;
			case "voldown": host.key(KeyEvent.KEYCODE_VOLUME_DOWN); break;
			case "pause": host.pause(); break;
			case "resume": host.resume(); break;
			case "show": System.out.print(host.show()); break;
			case "prefs": System.out.print(host.prefsText()); break;
			default: System.out.println("unknown command " + a[0]);
			}
		}
	}
}
