/* Starts the stand-ins for the chat MIDlet's servers: WebServer (REST login, update handshake, invites; HTTPS 443)
   and XmppServer (chat.facebook.com:5222). Holds what they share: the user list (stubs/users.txt) and the session
   keys the login issued (target/stubs/sessions.properties, so they outlive a restart).
   Run from the project directory, as root: java -cp target/classes:target/test-classes stubs.ChatServers */
package stubs;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

public final class ChatServers {
	/** The application key and secret the MIDlet signs its calls with. */
	public static final String API_KEY = "PLACEHOLDER_KEY_1", API_SECRET = "PLACEHOLDER_KEY_2";
	public static final String DOMAIN = "chat.facebook.com";
	/** Written at start; the emulator's JVM trusts the stand-ins' certificate through it. */
	public static final String TRUST_STORE = "target/stubs/trust.jks", TRUST_STORE_PASSWORD = "changeit";
	/** What the MIDlet's invites sent so far: the decoded request JSON of each, oldest first. */
	public static final List<String> invites = Collections.synchronizedList(new ArrayList<String>());

	private static final File SESSIONS = new File("target/stubs/sessions.properties");
	private static final Properties sessions = new Properties();
	private static List<User> users;
	private static WebServer web;
	private static XmppServer xmpp;

	/** One account of the stand-in service. */
	public static final class User {
		public final String uid, email, password, name, gatewayUser;
		public final List<String> friends, rooms;

		User(String[] f) {
			uid = f[0];
			email = f[1];
			password = f[2];
			name = f[3];
			friends = list(f[4]);
			rooms = list(f[5]);
			gatewayUser = f[6].trim();
		}

		public String jid() {
			return uid + "@" + DOMAIN;
		}

		private static List<String> list(String s) {
			return s.trim().isEmpty() ? Collections.<String>emptyList() : Arrays.asList(s.trim().split("\\s*,\\s*"));
		}
	}

	public static void main(String[] args) throws Exception {
		start();
		System.out.println("stand-ins up: https 443 (api.facebook.com, chat.example), xmpp 5222 (" + DOMAIN + "); trust store "
				+ TRUST_STORE + " / " + TRUST_STORE_PASSWORD);
	}

	/** Starts all three stand-ins (again a no-op); also points this JVM's https trust at them if nothing else is set. */
	public static synchronized void start() throws Exception {
		if (web != null) {
			return;
		}
		users();
		if (SESSIONS.exists()) {
			try (FileInputStream in = new FileInputStream(SESSIONS)) {
				sessions.load(in);
			}
		}
		web = new WebServer(443);
		xmpp = new XmppServer(5222);
		if (System.getProperty("javax.net.ssl.trustStore") == null) {
			System.setProperty("javax.net.ssl.trustStore", TRUST_STORE);
			System.setProperty("javax.net.ssl.trustStorePassword", TRUST_STORE_PASSWORD);
		}
	}

	public static synchronized void stop() {
		if (web != null) {
			web.stop();
			xmpp.stop();
			web = null;
			xmpp = null;
		}
	}

	public static synchronized List<User> users() {
		if (users == null) {
			List<User> list = new ArrayList<>();
			List<String> lines;
			try {
				lines = Files.readAllLines(Paths.get(System.getProperty("stubs.users", "stubs/users.txt")));
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
			for (String line : lines) {
				if (!line.startsWith("#") && !line.trim().isEmpty()) {
					list.add(new User((line + "\t\t\t\t\t").split("\t", -1)));
				}
			}
			users = Collections.unmodifiableList(list);
		}
		return users;
	}

	/** The user with this e-mail, uid or (bare or full) JID, or null. */
	public static User user(String id) {
		for (User u : users()) {
			if (u.email.equalsIgnoreCase(id) || u.uid.equals(id) || (id != null && id.split("/")[0].equals(u.jid()))) {
				return u;
			}
		}
		return null;
	}

	/** The session key of a user, issued on first use as by a good REST login. */
	public static String sessionKey(User u) {
		synchronized (sessions) {
			String key = sessions.getProperty(u.email);
			if (key == null) {
				key = new BigInteger(96, new SecureRandom()).toString(16) + "-" + u.uid;
				sessions.setProperty(u.email, key);
				SESSIONS.getParentFile().mkdirs();
				try (FileOutputStream out = new FileOutputStream(SESSIONS)) {
					sessions.store(out, "session keys issued by the REST login stand-in");
				} catch (IOException e) {
					throw new UncheckedIOException(e);
				}
			}
			return key;
		}
	}

	/** The user a session key was issued to, or null. */
	public static User userOfSession(String key) {
		synchronized (sessions) {
			for (String email : sessions.stringPropertyNames()) {
				if (sessions.getProperty(email).equals(key)) {
					return user(email);
				}
			}
		}
		return null;
	}

	static String md5(String s) {
		try {
			byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
			return String.format("%032x", new BigInteger(1, d));
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
