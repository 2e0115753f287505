package app.ui;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class SoundPlayer {

	private InputStream is = null;
	private Player mp3Player = null;

	/**
	 * Rebuilds the player on every call, then sets the volume from the saved level before
	 * starting.
	 */
	public void play() {

		AppSettings as = AppSettings.getInstance();

		try {
			loadSound();
		} catch (Exception e) {
			("VolumeControl setLevel " + e).toString();
			e.printStackTrace();
		}

		int level = as.soundLevel;

		// If loading failed there is no player, and nothing is played.
		if (mp3Player == null) {
			return;
		}
		VolumeControl volume = (VolumeControl) mp3Player
				.getControl("VolumeControl");

		if (volume != null) {
			("VolumeControl setLevel " + level).toString();
			volume.setLevel(level);
		}

		try {
			mp3Player.start();
		} catch (Exception e) {
			("playSound failed " + e + " " + mp3Player).toString();
		}

	}

	private void loadSound() {

		try {
			// The previous player and the stream it read are released before a new one is
			// built, so only one holds the audio resource.
			if (mp3Player != null) {
				mp3Player.stop();
				mp3Player.close();
				mp3Player = null;
			}
			if (is != null) {
				is.close();
			}
		} catch (Exception e) {

		}

		String name = "/beep.mp3";
		String type = "audio/mpeg";

		try {
			is = getClass().getResourceAsStream(name);
			mp3Player = Manager.createPlayer(is, type);
			mp3Player.realize();
			mp3Player.prefetch();
			("mp3Player.prefetch() " + name).toString();
		} catch (Exception e) {
			("loadSound failed " + name + " " + type + " "
					+ e + " is = " + is).toString();
			e.printStackTrace();
			// A player that could not be prepared is released, so play does not use it.
			if (mp3Player != null) {
				mp3Player.close();
				mp3Player = null;
			}
		}

	}

	/**
	 * Private; callers go through getInstance, which makes one instance lazily.
	 */
	private SoundPlayer() {
		loadSound();
	}

	static public SoundPlayer instance;

	static public SoundPlayer getInstance() {

		if (instance == null) {
			instance = new SoundPlayer();
		}

		return instance;

	}

	static public void cinitclone() {

	}

	static {
		Static.regClass(49);
		cinitclone();
	}
}
