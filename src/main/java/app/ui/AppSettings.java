/*
 * Single shared settings object whose fields are filled and saved through the read and write hooks
 * that SettingsStore calls, one stored record per group: language, session key, country code index
 * and sound. Each read method must consume exactly the fields, types and order its write method
 * produced, because the bytes carry no field tags.
 */
package app.ui;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class AppSettings extends SettingsStore {

	public String language = "";

	/**
	 * Ring of the last five messages; recentIndex is the slot written next.
	 */
	private String[] recentMessages = new String[5];

	private int recentIndex = 0;

	public String sessionKey = "";

	public String countryName = "";

	public boolean soundMuted;
	
	public boolean soundOn = true;
	
	public boolean soundEffects = true;
	
	public boolean soundLoop = true;

	public int soundLevel;

	public int countryCodeIndex = 0;

	/**
	 * Stores t with a trailing space, then wraps the index at 5, so the sixth call overwrites the
	 * first message.
	 */
	public final void addRecentMessage(String t) {
		recentMessages[recentIndex] = t + " ";
		recentIndex++;
		if (recentIndex >= recentMessages.length) {
			recentIndex = 0;
		}
	}

	/**
	 * SettingsStore.loadSoundSettings calls this when no sound record exists or reading it fails;
	 * the other groups keep their values.
	 */
	public final void resetDefaults() {
		soundMuted = false;
		soundLoop = true;
		soundOn = true;
		soundEffects = true;
		soundLevel = 50;
	}

	private AppSettings() {
	}

	public static AppSettings getInstance() {
		if (instance == null) {
			instance = new AppSettings();
		}
		return instance;
	}

	public static AppSettings instance;

	static public void cinitclone() {

	}

	static {
		Static.regClass(48);
		cinitclone();
	}

	protected final void readLanguage(DataInputStream dis) throws IOException {
		language = dis.readUTF();
	}


	protected final boolean writeLanguage(DataOutputStream dos)
			throws IOException {

		// writeUTF cannot take null, so a null language is stored as an empty string.
		if (language == null) {
			language = "";
		}

		dos.writeUTF(language);

		return true;
	}

	protected final void readSessionKey(DataInputStream dis) throws IOException {
		sessionKey = dis.readUTF();
		("readUTF loadSessionKeyFromRMS " + sessionKey).toString();
	}

	protected final boolean writeSessionKey(DataOutputStream dos)
			throws IOException {

		if (sessionKey == null) {
			sessionKey = "";
		}

		("writeUTF saveSessionKeyToRMS " + sessionKey).toString();

		dos.writeUTF(sessionKey);

		return true;
	}

	protected final boolean writeCountryCodeIndex(DataOutputStream dos)
			throws IOException {

		dos.writeInt(countryCodeIndex);

		("saveCountryCodeIndexToRMS " + countryCodeIndex).toString();

		return true;
	}

	protected final void readCountryCodeIndex(DataInputStream dis)
			throws IOException {

		countryCodeIndex = dis.readInt();

		("loadCountryCodeIndexFromRMS " + countryCodeIndex).toString();

	}

	
	/**
	 * Reads four booleans and one int, eight bytes in all, in the same order writeSoundSettings
	 * writes them.
	 */
	protected final void readSoundSettings(DataInputStream dis)
			throws IOException {

		soundMuted = dis.readBoolean();
		soundLoop = dis.readBoolean();
		soundLevel = dis.readInt();
		soundOn = dis.readBoolean();		
		soundEffects = dis.readBoolean();

		("load .soundLevel " + soundLevel).toString();

	}

	protected final boolean writeSoundSettings(DataOutputStream dos)
			throws IOException {

		dos.writeBoolean(soundMuted);
		dos.writeBoolean(soundLoop);
		dos.writeInt(soundLevel);
		dos.writeBoolean(soundOn);
		dos.writeBoolean(soundEffects);

		("save .soundLevel " + soundLevel).toString();

		return true;
	}

}
