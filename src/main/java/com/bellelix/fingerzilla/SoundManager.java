/*
 * Wraps the Android MediaPlayer for looping background music and a SoundPool for short effects,
 * with all state kept in static fields. init must run first: it creates the player, the pool and
 * the name-to-id map, and restores the stored volume settings. initSoundEffects queues every file
 * named in the SoundEffect definitions so each one is loaded through addSound. playSound resolves
 * a definition name to a file and plays it at the effect volume times the master volume. Music and
 * effects are handled separately; the master volume scales both.
 */
package com.bellelix.fingerzilla;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.util.Log;

import java.io.FileDescriptor;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.cocos2d.nodes.CCDirector;

import com.bellelix.fingerzilla.MultiPartTask.TaskProcessor;

/* A simple sound manager class - interface to media player and sound pool. */

public class SoundManager  {

	static MediaPlayer sMediaPlayer;
	private static AudioManager  mAudioManager;
	private static SoundPool mSoundPool;
	/**
	 * Keys are String.hashCode of the bare sound name and values are SoundPool sound ids, so two
	 * names with equal hashes share one entry.
	 */
	private static HashMap<Integer, Integer> mSoundPoolMap;

	/**
	 * Volumes are fractions from 0 to 1; the effect volume is scaled by master at play time, while
	 * the music volume is pushed into the system music stream.
	 */
	private static float flVolumeMusic, flVolumeFX;
	private static String strCurrentMusic;
	private static float flVolumeMaster;
	public static MultiPartTask taskLoadSounds;


	
	static void init() {
			
		sMediaPlayer = new MediaPlayer();
		mAudioManager = (AudioManager) MainActivity.getMainActivity().getSystemService(Context.AUDIO_SERVICE);
	    mSoundPool = new SoundPool(4, AudioManager.STREAM_SYSTEM, 0);
	    mSoundPoolMap = new HashMap<Integer, Integer>();		

		flVolumeFX = 1;
		
		soundsSetVolume(UtilityManager.getContentFloatForKey("FingerzillaVolumeSFX"));
		musicSetVolume(UtilityManager.getContentFloatForKey("FingerzillaVolumeMusic"));
		// Master is set last because setMasterVolume recomputes the music stream volume,
		// correcting the level that musicSetVolume computed with the earlier master value; with no
		// stored master value, 1 is used.
		if (UtilityManager.doesContentFloatExistForKey("FingerzillaVolumeMaster"))
			setMasterVolume(UtilityManager.getContentFloatForKey("FingerzillaVolumeMaster"));
		else
			setMasterVolume(1);
		
		// If we have a currently playing song, play it now
		if (strCurrentMusic != null)
			if (!CCDirector.sharedDirector().getIsPaused())
				musicPlay(strCurrentMusic);
	}
	
	// Completion handler that replays the current music.
	
	static class CompletionListener implements MediaPlayer.OnCompletionListener {
		/**
		 * Goes through repeatMusicPlay, which calls musicPlay with the remembered name and so
		 * reloads that file from its asset.
		 */
		@Override
		public void onCompletion(final MediaPlayer mp) { repeatMusicPlay(); }			// Replay the current song until told to stop
	}

	
	// Interface to the normal Android media player
	
	static void musicPlay(String strFileName) {
		if (strFileName != null) {
			try {
				// Before init there is no player, so only the name is remembered; init starts it
				// later unless the director is paused.
				if (sMediaPlayer == null) {
					strCurrentMusic = strFileName;
					return;
				}
				// Asking for the track that is already playing does nothing, so repeated calls
				// don't restart it from the beginning.
				if (strFileName.equals(strCurrentMusic))
					if (sMediaPlayer.isPlaying())
						return;
				
				strCurrentMusic = strFileName;			// Save the last played music file used
	
				Activity act = MainActivity.getMainActivity();
				AssetManager mgr = act.getResources().getAssets();
				// The asset descriptor gives an offset and a length inside the package file, which
				// setDataSource needs; reset comes first so the player can accept a new source
				// whatever state it is in.
				AssetFileDescriptor afd = mgr.openFd("sounds/" + strFileName);					// Path from inside assets
				FileDescriptor fd = afd.getFileDescriptor();
				Log.d("FZ", "SoundManager.musicPlay " + strFileName + " afd = " + afd + " fd = " + fd);
				sMediaPlayer.reset();
				sMediaPlayer.setLooping(true);
				
				sMediaPlayer.setDataSource(fd, afd.getStartOffset(), afd.getLength());
				afd.close();
				sMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
				sMediaPlayer.prepare();
			} catch (IOException e) {
				Log.e("FZ", Log.getStackTraceString(e));
				e.printStackTrace();
				return;
			}
			// Only reached when every step in the try block succeeded, because the catch returns.
			sMediaPlayer.start();
		}
	}
	
	static void repeatMusicPlay() { musicPlay(strCurrentMusic); }			// Start playing the current music again. Meant for completion listener.
	
	/* Add a sound to the pool for play later */
	private static void addSound(String strSoundFile) {
		int nHashId, nSoundId;
		// The map is keyed by the bare name even though the opened file adds ".mp3", and
		// playSoundByFileName hashes the same bare name; a name already in the map is not loaded
		// again.
		nHashId = strSoundFile.hashCode();
		
		if (!mSoundPoolMap.containsKey(nHashId)) {
			AssetFileDescriptor afd = null;
			Activity act = MainActivity.getMainActivity();
			AssetManager mgr = act.getResources().getAssets();
			try {
				afd = mgr.openFd("sounds/" + strSoundFile + ".mp3");							// Path from inside assets
			} catch (IOException e) {
				Log.e("FZ", "Failed to load sound " + strSoundFile);
				e.printStackTrace();
				return;
			}
			Log.d("FZ", "SoundManager.addSound " + strSoundFile);
			FileDescriptor fd = afd.getFileDescriptor();
			// Priority argument 1; the returned id is stored at once so playSoundByFileName can
			// find it.
			nSoundId = mSoundPool.load(fd, afd.getStartOffset(), afd.getLength(), 1);
			mSoundPoolMap.put(nHashId, nSoundId);
			try {
				afd.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	/*  Load all of the sounds referenced in the SoundEffect section of definitions YML */
		
	public static void initSoundEffects() {
		// Each added item pairs a file name with soundLoader, which calls addSound on that name
		// when the task processes it; the task is public so other code can drive or track the
		// loading.
		taskLoadSounds = new MultiPartTask();
		TaskProcessor soundLoader =   new TaskProcessor() {
			@Override
			public void process(Object strSound) {
				addSound(strSound.toString());
			}
		};
		 
		// Get all of the sounds we need from the definitions file and pre-load them.
		// Note, we add the "clack" sound to the collection as well.
		taskLoadSounds.add("clack", soundLoader);
		
		Dictionary dictSoundDefs = DefsManager.getDefByClass("SoundEffect", null);
		Iterator<String> it = dictSoundDefs.iterator();
		while (it.hasNext()) {
			// The defintions for a single sound effect can be a string (simple case), 
			// an array (choose from list) or a hashmap with a "sound" entry.
			String strKey = it.next();
			Object obSound = dictSoundDefs.getObject(strKey);
			// A definition may be a list of names, a single name, or a map whose "sound" entry is
			// a list or a name; every name found is queued, and other shapes are skipped.
			if (obSound instanceof ArrayList) {
				ArrayList<String> aSound =  (ArrayList<String>) obSound;
				for (String strSound : aSound) {
					taskLoadSounds.add(strSound, soundLoader);
				}
			} else
			if (obSound instanceof String) {
				String strSound = (String) obSound;
				taskLoadSounds.add(strSound, soundLoader);
			} else
			if (obSound instanceof HashMap) {
				HashMap<String, Object> dictSound = (HashMap<String, Object>) obSound;
				obSound = dictSound.get("sound");
				if (obSound instanceof ArrayList) {
					ArrayList<String> aSound =  (ArrayList<String>) obSound;
					for (String strSound : aSound) {
						taskLoadSounds.add(strSound, soundLoader);
					}
				} else
				if (obSound instanceof String) {
					String strSound = (String) obSound;
					taskLoadSounds.add(strSound, soundLoader);
				}
			}
		}
		
		Log.d("FZ", "SoundManager.loadSounds end");
	}
	
	/* ----------------------- playSound ------------------------ */


	public static void playSound(String strSoundName) {
		String strSound;
		Dictionary dictSoundDefs = DefsManager.getDefByClass("SoundEffect", null);
		
		/* Is this a simple string, a hashmap or an array? */
		Object obSound = dictSoundDefs.getObject(strSoundName);
		if (obSound == null) {
			Log.e("FZ", "Failed to find sound entry for sound " + strSoundName);
		} else
		if (obSound instanceof ArrayList) {
			ArrayList<String> aSound =  (ArrayList<String>) obSound;
			// Math.random is in [0, 1), so with 3 entries the product lies in [0, 3) and the cast
			// picks index 0, 1 or 2 with equal chance.
			int nIndex = (int) (Math.random() * aSound.size());
			strSound = aSound.get(nIndex);
			playSoundByFileName(strSound);
		} else
		if (obSound instanceof String) {
			strSound = (String) obSound;
			playSoundByFileName(strSound);
		} else
		if (obSound instanceof HashMap) {
			HashMap<String, Object> dictSound = (HashMap<String, Object>) obSound;
			obSound = dictSound.get("sound");
			if (obSound instanceof ArrayList) {
				ArrayList<String> aSound =  (ArrayList<String>) obSound;
				int nIndex = (int) (Math.random() * aSound.size());
				strSound = aSound.get(nIndex);
				playSoundByFileName(strSound);
			} else if (obSound instanceof String) {
				strSound = (String) obSound;
				playSoundByFileName(strSound);
			}
		}
	}
	
	static void playSoundByFileName(String strSoundName) {
		int nHashId;
		nHashId = strSoundName.hashCode();
		
		float  flRate = 1;
		// Out-of-range volumes are only logged; the sound still plays with their product.
		if ((flVolumeFX > 1) || (flVolumeMaster > 1)) {
			Log.e("FZ", "ERROR! VolumeFX is " + flVolumeFX + " and VolumeMaster is " + flVolumeMaster);
		}
		// For example FX 0.8 and master 0.5 give 0.4 on both channels; play uses priority 1, loop
		// 0 (play once) and rate 1, and names that were never loaded are silently skipped.
		float  flVolume = flVolumeFX*flVolumeMaster;
		
		Integer nSoundId = mSoundPoolMap.get(nHashId);
		if (nSoundId != null)
			mSoundPool.play(nSoundId, flVolume, flVolume, 1 ,0 ,  flRate);
	}
	
	
	
	public static void stopSound(int nHashId) { mSoundPool.stop(mSoundPoolMap.get(nHashId)); }
	
	/**
	 * Leaves mSoundPool null, so init must run again before any effect is loaded or played.
	 */
	public static void cleanup() {
		mSoundPool.release();
		mSoundPool = null;
		mSoundPoolMap.clear();
		mAudioManager.unloadSoundEffects();
	}

	// ----------------------- Music Playing Support -------------
	
	public static void musicSetVolume(float flPercent) {
		flVolumeMusic = flPercent;
		
		if (mAudioManager != null) {
			int nMaxVolume = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
			// The fraction becomes a stream index: with a maximum of 15, music 0.6 and master 0.5,
			// 15*0.3 = 4.5 truncates to 4; this sets the device's music stream volume.
			mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, (int)(nMaxVolume*flVolumeMusic*flVolumeMaster), 0);
		}
	}
	
	public static void soundsSetVolume(float flPercent) { flVolumeFX = flPercent; }
	public static float musicGetVolume() { return(flVolumeMusic); }					// The user settings (0 -1), not the actual current level
	public static float soundsGetVolume() { return(flVolumeFX); }
	
	public static void stopMusic() {
		if (sMediaPlayer != null) sMediaPlayer.stop();
	}
	
	public static void pauseMusic() {
		if (sMediaPlayer != null)
			if (sMediaPlayer.isPlaying())
				sMediaPlayer.pause();
	}
	
	public static void resumeMusic() {
		if (sMediaPlayer != null)
			if (!sMediaPlayer.isPlaying())
				sMediaPlayer.start();
	}



	/**
	 * Effects need no recalculation because their volume is multiplied by master at play time; the
	 * new master value is also stored so init can restore it.
	 */
	public static void setMasterVolume(float flValue) {
		flVolumeMaster = flValue;
		musicSetVolume(musicGetVolume());			// Adjust for new Master volume
		soundsSetVolume(soundsGetVolume());
		UtilityManager.setContentFloatForKey("FingerzillaVolumeMaster", flValue);
	}

	public static float getMasterVolume() { return(flVolumeMaster); }
	
}
