/*
 * Keeps connection and account values in static fields, filled with defaults by cinitclone when
 * the class loads, and a key/value map kept in a record store. One instance is made lazily by
 * getInstance, which reads the "fimsettings" record into values. After that, get reads the map and
 * put changes it and writes the whole map back. The record holds an int count followed by that
 * many pairs of UTF strings, so open and put must keep the same layout.
 */
package app.ui;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Connection and account settings (static) and the key/value settings kept in a record store.
 */
public final class Settings {
	public static final String HISTORY_SIZE = "history";
	public static final String KEY_MODE = "mode";
	public static final String MODE_FIRST_RUN = "first";
	public static final String MODE_NORMAL = "normal";
	public static final String UUID_KEY = "uuid";
	public static final int MEDIA_AUDIO = 1;
	public static final int MEDIA_VIDEO = 2;

	public static String appKey;
	public static String appSecret;
	public static String sessionKey;
	public static String serverHost;
	public static String serverPort;
	public static String language;
	public static String responseFormat;
	public static String loginMethod;
	public static String apiVersion;
	public static int iqTimeout;
	public static String valueKey;
	public static String startupRecord;
	public static String groupsRecord;
	public static String resource;
	public static String host, port, username, passwordValue, domain, server, nickname, lastHost, lastPort,
			keepAlive, lastUser, lastServer, proxyHost, proxyPort, proxyUser, proxyPass;
	public static int timeoutValue, retryLimit, retryDelay, maxRetries, backoff, idleMs, pollMs, sendDelay,
			lastDelay, lastRetries, lastIdle, flagV, flagW, flagX, flagY, flagZ, lastPoll, flagA, flagB, flagC,
			flagD;

	private static Settings instance;
	private static ConfigStore store;
	/**
	 * Filled by open and changed by put; get returns null for a key it lacks.
	 */
	private Hashtable values;

	static {
		Static.regClass(13);
		cinitclone();
	}

	/**
	 * The first call reads "fimsettings". Because cinitclone sets instance back to null, the next
	 * call after it builds a new instance and reads the record again.
	 */
	public static Settings getInstance() {
		if (instance == null) {
			instance = new Settings();
			instance.open("fimsettings");
		}
		return instance;
	}

	public static ConfigStore getStore() {
		return store;
	}

	/**
	 * Makes sure the stored settings are read.
	 */
	public static void load() {
		getInstance();
	}

	public static boolean isRightToLeft() {
		// Only the exact code "he" counts as right-to-left; a null language gives false.
		return "he".equals(language);
	}

	/**
	 * Reads the key/value pairs kept in the named record store.
	 */
	public final void open(String record) {
		// A fresh map on each open, so pairs from an earlier open are dropped.
		values = new Hashtable();
		byte[] data = SettingsStore.readRecord(record);
		// A missing record or a read error ends the loop; pairs already read stay in the map.
		try {
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
			// A count of zero or below reads no pairs.
			for (int n = in.readInt(); n > 0; n--) {
				values.put(in.readUTF(), in.readUTF());
			}
		} catch (Exception e) {
			// nothing stored yet
		}
	}

	/**
	 * The bytes of the named record store, null when it is missing.
	 */
	public final byte[] load(byte[] recordName) {
		// The name bytes are turned into text with the platform's default charset.
		return SettingsStore.readRecord(new String(recordName));
	}

	public final String get(String key) {
		return (String) values.get(key);
	}

	public final String get(String key, String def) {
		String value = get(key);
		return value != null ? value : def;
	}

	public final void put(String key, String value) {
		// The memory map changes before the write, so if the write fails the new value lasts only
		// until the map is next read.
		values.put(key, value);
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(buf);
		try {
			// The count comes first, matching the reader in open. The pairs follow in Hashtable
			// order, which open does not depend on.
			out.writeInt(values.size());
			for (Enumeration e = values.keys(); e.hasMoreElements();) {
				String k = (String) e.nextElement();
				out.writeUTF(k);
				out.writeUTF((String) values.get(k));
			}
			SettingsStore.writeRecord(buf.toByteArray(), "fimsettings");
		} catch (Exception e) {
		}
	}

	public static void cinitclone() {
		responseFormat = "json";
		loginMethod = "facebook.auth.login";
		apiVersion = "1.0";
		iqTimeout = 60000;
		valueKey = "value";
		startupRecord = "fimsettings";
		groupsRecord = "fimgroups";
		resource = "mobile";
		instance = null;
		store = new ConfigStore();
	}
}
