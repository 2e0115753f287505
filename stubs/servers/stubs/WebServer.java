/* Stand-in for the chat MIDlet's HTTPS services (port 443, both host names): the REST login
   api.facebook.com/method/facebook.auth.login (checks api_key, MD5 sig, e-mail and password), the update handshake
   chat.example/fb/handshake.php and invites chat.example/fb/invite.php (r: Base64, characters 1 and 6 swapped).
   Its certificate is made at first start with the JDK's keytool and trusted through ChatServers.TRUST_STORE. */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Serves HTTPS on one port and picks a handler from the Host header (with any ":443" cut off)
 * joined with the path. Login checks the six query parameters, the API key and the MD5 signature
 * against ChatServers, and answers with a session key. Handshake and invite decode the scrambled r
 * value and need a known offline_session. Handshake then compares the sent version with MINIMUM
 * and CURRENT and answers status 2, 1 or 0. The key store and trust store are built with the JDK's
 * keytool only when one of them is missing.
 */
final class WebServer {
	static final String CURRENT = System.getProperty("stubs.currentVersion", "1.0.1");
	static final String MINIMUM = System.getProperty("stubs.minimumVersion", "1.0.0");
	private final HttpsServer server;
	private final ExecutorService pool = Executors.newCachedThreadPool();

	WebServer(int port) throws Exception {
		server = HttpsServer.create(new InetSocketAddress(port), 16);
		server.setHttpsConfigurator(new HttpsConfigurator(tls()));
		server.createContext("/", this::serve);
		server.setExecutor(pool);
		server.start();
	}

	void stop() {
		server.stop(0);
		pool.shutdownNow();
	}

	private void serve(HttpExchange ex) throws IOException {
		String at = ex.getRequestHeaders().getFirst("Host").replaceFirst(":443$", "") + ex.getRequestURI().getPath();
		Map<String, String> q = new HashMap<>();
		String raw = ex.getRequestURI().getRawQuery();
		for (String pair : raw == null ? new String[0] : raw.split("&")) {
			int eq = pair.indexOf('=');
			q.put(eq < 0 ? pair : pair.substring(0, eq), eq < 0 ? "" : pair.substring(eq + 1));
		}
		String body = at.equals("api.facebook.com/method/facebook.auth.login") ? login(q)
				: at.equals("chat.example/fb/handshake.php") ? handshake(q.get("r"))
				: at.equals("chat.example/fb/invite.php") ? invite(q.get("r")) : null;
		byte[] b = (body == null ? "no such page" : body).getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/json");
		ex.sendResponseHeaders(body == null ? 404 : 200, b.length);
		ex.getResponseBody().write(b);
		ex.close();
	}

	private static String login(Map<String, String> q) throws IOException {
		Map<String, String> p = new HashMap<>();
		// Only these six names are read and signed, and any other parameter is ignored, whereas
		// the REST API's signature covers every parameter sent.
		for (String name : new String[] { "api_key", "email", "format", "password", "v", "sig" }) {
			if (q.get(name) == null) {
				return error(100, "Missing parameter " + name);
			}
			p.put(name, URLDecoder.decode(q.get(name), "UTF-8"));
		}
		if (!ChatServers.API_KEY.equals(p.get("api_key"))) {
			return error(101, "Invalid API key");
		}
		String base = "api_key=" + p.get("api_key") + "email=" + p.get("email") + "format=" + p.get("format")
				+ "method=facebook.auth.login" + "password=" + p.get("password") + "v=" + p.get("v") + ChatServers.API_SECRET;
		if (!ChatServers.md5(base).equals(p.get("sig"))) {
			return error(104, "Incorrect signature");
		}
		ChatServers.User u = ChatServers.user(p.get("email"));
		if (u == null || !u.password.equals(p.get("password"))) {
			return error(401, "Invalid e-mail or password");
		}
		return "{\"session_key\":\"" + ChatServers.sessionKey(u) + "\",\"uid\":" + u.uid + "}";
	}

	private static String handshake(String r) {
		String req = unscramble(r);
		if (req == null) {
			return error(100, "Bad request");
		}
		String version = field(req, "version");
		if (ChatServers.userOfSession(field(req, "offline_session")) == null) {
			return error(102, "Session key invalid or no longer valid");
		}
		String status = older(version, MINIMUM) ? "2" : older(version, CURRENT) ? "1" : "0";
		String update = "{\"update\":{\"status\":\"" + status + "\",\"download_url\":\""
				+ (status.equals("0") ? "" : "https://chat.example/fb/download.php?v=" + CURRENT) + "\",\"title\":\""
				+ (status.equals("2") ? "Update required" : status.equals("1") ? "Update available" : "") + "\",\"message\":\""
				+ (status.equals("0") ? "" : "Version " + CURRENT + " is available; you have " + version + ".") + "\"}}";
		return "{\"r\":\"" + swap(Base64.getEncoder().encodeToString(update.getBytes(StandardCharsets.UTF_8))) + "\"}";
	}

	private static String invite(String r) {
		String req = unscramble(r);
		if (req == null) {
			return error(100, "Bad request");
		}
		if (ChatServers.userOfSession(field(req, "offline_session")) == null) {
			return error(102, "Session key invalid or no longer valid");
		}
		Matcher to = Pattern.compile("\"to\"\\s*:\\s*\\[([^\\]]*)\\]").matcher(req);
		int sent = 0;
		for (Matcher m = Pattern.compile("\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(to.find() ? to.group(1) : ""); m.find();) {
			sent += m.group(1).trim().isEmpty() ? 0 : 1;
		}
		if (sent == 0) {
			return error(100, "No one to invite");
		}
		ChatServers.invites.add(req);
		return "{\"sent\":" + sent + "}";
	}

	/** The value of a name in the request, quoted (JSON) or not (as the handshake writes it). */
	private static String field(String req, String name) {
		Matcher m = Pattern.compile("\"?" + name + "\"?\\s*:\\s*\"?([^,}\"]*)").matcher(req);
		return m.find() ? m.group(1).trim() : null;
	}

	private static boolean older(String version, String than) {
		String[] a = String.valueOf(version).split("\\."), b = than.split("\\.");
		for (int i = 0; i < Math.max(a.length, b.length); i++) {
			int x = i < a.length && a[i].matches("\\d+") ? Integer.parseInt(a[i]) : 0;
			int y = i < b.length ? Integer.parseInt(b[i]) : 0;
			if (x != y) {
				return x < y;
			}
		}
		return false;
	}

	/** Swaps characters 1 and 6, both ways the same. */
	private static String swap(String s) {
		return s.substring(0, 1) + s.charAt(6) + s.substring(2, 6) + s.charAt(1) + s.substring(7);
	}

	private static String unscramble(String r) {
		try {
			return new String(Base64.getDecoder().decode(swap(r.replaceAll("\\s", ""))), StandardCharsets.UTF_8);
		} catch (RuntimeException e) {
			return null;
		}
	}

	private static String error(int code, String msg) {
		return "{\"error_code\":" + code + ",\"error_msg\":\"" + msg + "\"}";
	}

	private static SSLContext tls() throws Exception {
		String pw = ChatServers.TRUST_STORE_PASSWORD;
		File keys = new File("target/stubs/server.jks"), cert = new File("target/stubs/server.crt");
		File trust = new File(ChatServers.TRUST_STORE);
		if (!keys.exists() || !trust.exists()) {
			keys.getParentFile().mkdirs();
			keys.delete();
			trust.delete();
			keytool("-genkeypair", "-alias", "stubs", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
					"-dname", "CN=chat.example", "-ext", "SAN=dns:api.facebook.com,dns:chat.example,dns:chat.facebook.com,dns:localhost,ip:127.0.0.1",
					"-storetype", "JKS", "-keystore", keys.getPath(), "-storepass", pw, "-keypass", pw);
			keytool("-exportcert", "-alias", "stubs", "-keystore", keys.getPath(), "-storepass", pw, "-rfc", "-file", cert.getPath());
			keytool("-importcert", "-noprompt", "-alias", "stubs", "-file", cert.getPath(), "-storetype", "JKS",
					"-keystore", trust.getPath(), "-storepass", pw);
		}
		KeyStore ks = KeyStore.getInstance("JKS");
		try (InputStream in = new FileInputStream(keys)) {
			ks.load(in, pw.toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, pw.toCharArray());
		SSLContext ctx = SSLContext.getInstance("TLS");
		ctx.init(kmf.getKeyManagers(), null, null);
		return ctx;
	}

	private static void keytool(String... args) throws Exception {
		List<String> cmd = new ArrayList<>();
		cmd.add(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString());
		cmd.addAll(Arrays.asList(args));
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		p.getOutputStream().close();
		String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		if (p.waitFor() != 0) {
			throw new IOException("keytool " + args[0] + " failed: " + out);
		}
	}
}
