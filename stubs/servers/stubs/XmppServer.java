/* Stand-in for the chat service chat.facebook.com:5222, XMPP over plain TCP: SASL X-FACEBOOK-PLATFORM with the
   REST login stand-in's session keys, bind, session, roster (built from the user list's friends) with pushes,
   presence and subscriptions routed between users online, chat messages (kept while the receiver is offline),
   jabber:iq:private, disco of its domain listing a gateway with in-band registration (users the user list marks are
   registered at start) and a conference service (join presence, groupchat, subject, invites); an iq error for
   anything else. */
package stubs;

import java.io.IOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Runs an XMPP server over plain TCP, with one thread and one Session per connection, and handles
 * every parsed stanza while holding the server's lock, so the shared maps need no other guarding.
 * handle() answers a stream header with its features and runs SASL through auth() until the
 * session has a bare JID. After that it stamps the sender's JID as "from" and dispatches iq,
 * presence and message. Rosters, bookmarks and gateway registrations are filled from the
 * ChatServers users at construction. deliver() keeps stanzas for users with no available resource,
 * and their first available presence sends them. A closed connection broadcasts unavailable and
 * leaves every room.
 */
final class XmppServer {
	static final String DOMAIN = ChatServers.DOMAIN, GATEWAY = "gateway." + DOMAIN, MUC = "conference." + DOMAIN;
	static final String SASL = "urn:ietf:params:xml:ns:xmpp-sasl", ROSTER = "jabber:iq:roster", REGISTER = "jabber:iq:register";
	static final String INFO = "http://jabber.org/protocol/disco#info", ITEMS = "http://jabber.org/protocol/disco#items";
	static final String MUC_NS = "http://jabber.org/protocol/muc", MUC_USER = MUC_NS + "#user", STANZAS = "urn:ietf:params:xml:ns:xmpp-stanzas";

	private final ServerSocket server;
	private final List<Session> sessions = new ArrayList<>();
	/** Per bare JID: the roster (contact bare JID to item), private storage ("name ns" to element), waiting stanzas. */
	private final Map<String, Map<String, Item>> rosters = new HashMap<>();
	private final Map<String, Map<String, Xml>> storage = new HashMap<>();
	private final Map<String, List<Xml>> waiting = new HashMap<>();
	/** Gateway registrations: bare JID to user name. */
	private final Map<String, String> registered = new HashMap<>();
	/** Rooms: room JID to its subject and occupants (nick to presence, whose "from" is the occupant's full JID). */
	private final Map<String, Map<String, Xml>> rooms = new TreeMap<>();
	private final Map<String, String> subjects = new HashMap<>();
	private int ids;

	static final class Item {
		final String jid;
		String name;
		boolean to, from, ask;
		List<String> groups = new ArrayList<>();

		Item(String jid) {
			this.jid = jid;
		}

		Xml xml() {
			Xml x = new Xml("item").set("jid", jid).set("name", name).set("subscription", to ? from ? "both" : "to" : from ? "from" : "none");
			x.set("ask", ask ? "subscribe" : null);
			for (String g : groups) {
				x.add("group", null).text(g);
			}
			return x;
		}
	}

	final class Session {
		final Socket socket;
		final OutputStream out;
		String bare, jid, nonce;
		Xml presence;

		Session(Socket s) throws IOException {
			socket = s;
			out = s.getOutputStream();
		}

		void send(Object stanza) {
			try {
				out.write(stanza.toString().getBytes(StandardCharsets.UTF_8));
				out.flush();
			} catch (IOException e) {
				close();
			}
		}

		void close() {
			try {
				socket.close();
			} catch (IOException e) {
				// already closed
			}
		}
	}

	XmppServer(int port) throws IOException {
		server = new ServerSocket(port);
		for (ChatServers.User u : ChatServers.users()) {
			Map<String, Item> r = roster(u.jid());
			for (String f : u.friends) {
				ChatServers.User friend = ChatServers.user(f);
				Item it = new Item(friend.jid());
				it.name = friend.name;
				it.to = it.from = true;
				it.groups.add("Friends");
				r.put(it.jid, it);
			}
			Xml marks = new Xml("storage", "storage:bookmarks");
			for (String room : u.rooms) {
				marks.add(new Xml("conference").set("jid", room + "@" + MUC).set("name", room).set("autojoin", "true")).add("nick", null).text(u.name);
			}
			storage(u.jid()).put("storage storage:bookmarks", marks);
			if (!u.gatewayUser.isEmpty()) {
				registerAtGateway(u.jid(), u.gatewayUser);
			}
		}
		Thread t = new Thread(() -> {
			while (!server.isClosed()) {
				try {
					Socket s = server.accept();
					new Thread(() -> serve(s), "xmpp " + s.getPort()).start();
				} catch (IOException e) {
					// closed by stop()
				}
			}
		}, "xmpp accept");
		t.start();
	}

	synchronized void stop() {
		try {
			server.close();
		} catch (IOException e) {
			// already closed
		}
		for (Session s : new ArrayList<>(sessions)) {
			s.close();
		}
	}

	private void serve(Socket socket) {
		Session c = null;
		try {
			c = new Session(socket);
			synchronized (this) {
				sessions.add(c);
			}
			Xml.Reader in = new Xml.Reader(socket.getInputStream());
			for (Xml x; (x = in.next()) != null;) {
				synchronized (this) {
					handle(c, x);
				}
			}
			c.send("</stream:stream>");
		} catch (IOException e) {
			// connection lost
		} finally {
			synchronized (this) {
				if (c != null) {
					sessions.remove(c);
					if (c.presence != null) {
						broadcast(c, new Xml("presence").set("type", "unavailable").set("from", c.jid));
					}
					leaveRooms(c);
					c.close();
				}
			}
		}
	}

	private void handle(Session c, Xml x) {
		if (x.local().equals("stream")) {
			// Only X-FACEBOOK-PLATFORM is offered and STARTTLS is never advertised, so the stream
			// stays unencrypted, unlike the TLS that RFC 6120 servers must support. The header's
			// "to" and "version" are not checked.
			c.send("<?xml version='1.0'?><stream:stream xmlns='jabber:client' xmlns:stream='http://etherx.jabber.org/streams' from='"
					+ DOMAIN + "' id='" + (++ids) + "' version='1.0'><stream:features>" + (c.bare == null ? "<mechanisms xmlns='" + SASL
					+ "'><mechanism>X-FACEBOOK-PLATFORM</mechanism></mechanisms>" : "<bind xmlns='urn:ietf:params:xml:ns:xmpp-bind'/>"
					+ "<session xmlns='urn:ietf:params:xml:ns:xmpp-session'/>") + "</stream:features>");
		} else if (c.bare == null) {
			auth(c, x);
		} else {
			x.set("from", c.jid != null ? c.jid : c.bare);
			String to = x.get("to");
			if (x.local().equals("iq")) {
				iq(c, x, to == null ? DOMAIN : to);
			} else if (x.local().equals("presence")) {
				presence(c, x, to);
			} else if (x.local().equals("message") && to != null) {
				message(c, x, to);
			}
		}
	}

	private void auth(Session c, Xml x) {
		if (x.local().equals("auth") && "X-FACEBOOK-PLATFORM".equals(x.get("mechanism"))) {
			c.nonce = Long.toHexString(new java.util.Random().nextLong() & Long.MAX_VALUE);
			String challenge = "version=1&method=auth.xmpp_login&nonce=" + c.nonce;
			c.send(new Xml("challenge", SASL).text(Base64.getEncoder().encodeToString(challenge.getBytes(StandardCharsets.UTF_8))));
			return;
		}
		ChatServers.User u = null;
		if (x.local().equals("response") && c.nonce != null) {
			Map<String, String> p = new TreeMap<>();
			for (String pair : new String(Base64.getMimeDecoder().decode(x.text), StandardCharsets.UTF_8).split("&")) {
				int eq = pair.indexOf('=');
				p.put(eq < 0 ? pair : pair.substring(0, eq), eq < 0 ? "" : pair.substring(eq + 1));
			}
			StringBuilder base = new StringBuilder();
			for (Map.Entry<String, String> e : p.entrySet()) {
				base.append(e.getKey().equals("sig") ? "" : e.getKey() + "=" + e.getValue());
			}
			if (ChatServers.API_KEY.equals(p.get("api_key")) && c.nonce.equals(p.get("nonce")) && "auth.xmpp_login".equals(p.get("method"))
					&& ChatServers.md5(base + ChatServers.API_SECRET).equals(p.get("sig"))) {
				u = ChatServers.userOfSession(p.get("session_key"));
			}
		}
		if (u == null) {
			c.send("<failure xmlns='" + SASL + "'><not-authorized/></failure></stream:stream>");
			c.close();
		} else {
			c.bare = u.jid();
			c.send(new Xml("success", SASL));
		}
	}

	private void iq(Session c, Xml x, String to) {
		String type = x.get("type"), dest = bare(to);
		Xml q = x.children.isEmpty() ? new Xml("none") : x.children.get(0);
		String ns = q.get("xmlns") == null ? "" : q.get("xmlns");
		if (!"get".equals(type) && !"set".equals(type)) {
			Session s = session(to);
			if (s != null) {
				s.send(x);
			}
		} else if (dest.equals(DOMAIN) || dest.equals(c.bare)) {
			Xml r = result(x);
			if (q.local().equals("bind")) {
				String res = q.childText("resource");
				c.jid = c.bare + "/" + (res == null || res.isEmpty() || session(c.bare + "/" + res) != null ? "r" + (++ids) : res);
				r.add("bind", ns).add("jid", null).text(c.jid);
			} else if (ns.equals(ROSTER)) {
				roster(c, x, q, r);
				return;
			} else if (ns.equals("jabber:iq:private")) {
				Xml res = r.add("query", ns);
				for (Xml part : q.children) {
					String key = part.name + " " + part.get("xmlns");
					if ("set".equals(type)) {
						storage(c.bare).put(key, part.copy());
					} else {
						Xml kept = storage(c.bare).get(key);
						res.add(kept != null ? kept.copy() : new Xml(part.name, part.get("xmlns")));
					}
				}
			} else if (ns.equals(INFO) && dest.equals(DOMAIN)) {
				info(r, "server", "im", "Facebook Chat", INFO, ITEMS, ROSTER, "jabber:iq:private");
			} else if (ns.equals(ITEMS) && dest.equals(DOMAIN)) {
				Xml items = r.add("query", ITEMS);
				items.add(new Xml("item").set("jid", GATEWAY).set("name", "XMPP Gateway"));
				items.add(new Xml("item").set("jid", MUC).set("name", "Chat rooms"));
			} else if (!q.local().equals("session")) {
				r = error(x, "cancel", "service-unavailable");
			}
			c.send(r);
		} else if (dest.equals(GATEWAY)) {
			gateway(c, x, q, ns);
		} else if ((dest.equals(MUC) || dest.endsWith("@" + MUC)) && ns.equals(INFO)) {
			Xml r = result(x);
			info(r, "conference", "text", dest.equals(MUC) ? "Chat rooms" : dest.split("@")[0], INFO, ITEMS, MUC_NS);
			c.send(r);
		} else if (dest.equals(MUC) && ns.equals(ITEMS)) {
			Xml r = result(x);
			Xml items = r.add("query", ITEMS);
			for (String room : rooms.keySet()) {
				items.add(new Xml("item").set("jid", room).set("name", room.split("@")[0]));
			}
			c.send(r);
		} else if (session(to) != null) {
			session(to).send(x);
		} else {
			c.send(error(x, "cancel", "service-unavailable"));
		}
	}

	private void roster(Session c, Xml x, Xml q, Xml r) {
		Map<String, Item> mine = roster(c.bare);
		Xml in = q.child("item");
		if ("get".equals(x.get("type"))) {
			Xml list = r.add("query", ROSTER);
			for (Item it : mine.values()) {
				list.add(it.xml());
			}
		} else if (in == null || in.get("jid") == null) {
			r = error(x, "modify", "bad-request");
		} else if ("remove".equals(in.get("subscription"))) {
			String jid = bare(in.get("jid"));
			if (mine.remove(jid) != null) {
				push(c.bare, new Item(jid).xml().set("subscription", "remove"));
				Item theirs = roster(jid).get(c.bare);
				if (theirs != null) {
					// Removal only clears the contact's flags and pushes the change, whereas RFC
					// 6121 also has the server send unsubscribe and unsubscribed presence to the
					// contact.
					theirs.to = theirs.from = false;
					push(jid, theirs.xml());
				}
			}
		} else {
			Item it = item(c.bare, bare(in.get("jid")));
			it.name = in.get("name");
			it.groups.clear();
			for (Xml g : in.children) {
				// The text of every child becomes a group name, while RFC 6121 counts only group
				// elements.
				it.groups.add(g.text);
			}
			push(c.bare, it.xml());
		}
		c.send(r);
	}

	private void presence(Session c, Xml x, String to) {
		String type = x.get("type"), dest = bare(to);
		if (to == null || dest.equals(c.bare)) {
			if (type == null || type.equals("unavailable")) {
				boolean initial = c.presence == null && type == null;
				c.presence = type == null ? x : null;
				broadcast(c, x);
				if (initial) {
					for (Item it : roster(c.bare).values()) {
						for (Session s : available(it.to ? it.jid : "")) {
							c.send(s.presence.copy().set("to", c.jid));
						}
					}
					List<Xml> kept = waiting.remove(c.bare);
					for (Xml k : kept == null ? new ArrayList<Xml>() : kept) {
						c.send(k);
					}
				}
			}
		} else if (dest.endsWith("@" + MUC)) {
			join(c, x, dest, to.substring(dest.length()).replaceFirst("^/", ""));
		} else if (dest.equals(GATEWAY)) {
			if (registered.containsKey(c.bare)) {
				c.send(new Xml("presence").set("from", GATEWAY).set("to", c.jid).set("type", "unavailable".equals(type) ? type : null));
			}
		} else if (type != null && type.matches("(un)?subscribed?")) {
			boolean on = !type.startsWith("un");
			Item mine = item(c.bare, dest), theirs = roster(dest).get(c.bare);
			if (type.endsWith("subscribe")) {
				mine.ask = on && !mine.to;
				mine.to &= on;
				if (theirs != null) {
					theirs.from &= on;
				}
			} else {
				theirs = item(dest, c.bare);
				mine.from = on;
				theirs.to = on;
				theirs.ask = false;
			}
			push(c.bare, mine.xml());
			if (theirs != null) {
				push(dest, theirs.xml());
			}
			x.set("from", c.bare).set("to", dest);
			deliver(dest, x, true);
			if (type.equals("subscribed")) {
				for (Session s : available(c.bare)) {
					deliver(dest, s.presence.copy().set("to", dest), false);
				}
			}
		} else if (ChatServers.user(dest) != null) {
			deliver(to, x, false);
		}
	}

	/** Sends an own presence to the user's other resources and to everyone subscribed to the user. */
	private void broadcast(Session c, Xml x) {
		for (Item it : roster(c.bare).values()) {
			if (it.from && it.jid.equals(GATEWAY)) {
				presence(c, x.copy().set("to", GATEWAY), GATEWAY);
			} else if (it.from) {
				for (Session s : available(it.jid)) {
					s.send(x.copy().set("to", s.jid));
				}
			}
		}
		for (Session s : available(c.bare)) {
			if (s != c) {
				s.send(x.copy().set("to", s.jid));
			}
		}
	}

	private void message(Session c, Xml x, String to) {
		String dest = bare(to);
		Map<String, Xml> room = rooms.get(dest);
		String nick = room == null ? null : nick(room, c.jid);
		boolean groupchat = "groupchat".equals(x.get("type"));
		Xml invite = null;
		for (Xml ch : x.children) {
			invite = MUC_USER.equals(ch.get("xmlns")) ? ch.child("invite") : invite;
		}
		if (room != null && invite != null && invite.get("to") != null) {
			Xml fwd = new Xml("message").set("from", dest).set("to", invite.get("to"));
			fwd.add("x", MUC_USER).add(new Xml("invite").set("from", c.bare)).add("reason", null).text(invite.childText("reason"));
			deliver(invite.get("to"), fwd, true);
		} else if (nick != null && (groupchat || dest.equals(to) && !"error".equals(x.get("type")))) {
			// another type sent to the room itself goes to the other occupants only: its sender shows its own copy
			if (x.child("subject") != null) {
				subjects.put(dest, x.childText("subject"));
			}
			for (Xml occupant : room.values()) {
				if (groupchat || !c.jid.equals(occupant.get("from"))) {
					deliver(occupant.get("from"), x.copy().set("type", "groupchat").set("from", dest + "/" + nick)
							.set("to", occupant.get("from")), false);
				}
			}
		} else if (ChatServers.user(dest) != null) {
			deliver(to, x, true);
		} else if (!"error".equals(x.get("type"))) {
			c.send(error(x, "cancel", room == null ? "item-not-found" : "not-acceptable"));
		}
	}

	/** Room presence: a join (or nick change), or leaving with type unavailable. */
	private void join(Session c, Xml x, String room, String nick) {
		// A room is made on its first join with no owner, lock or configuration step, unlike
		// XEP-0045, where a new room answers with status 201 and stays locked until it is
		// configured.
		Map<String, Xml> occupants = rooms.computeIfAbsent(room, k -> new LinkedHashMap<>());
		String old = nick(occupants, c.jid);
		boolean leave = "unavailable".equals(x.get("type"));
		if (!leave && (nick.isEmpty() || (occupants.containsKey(nick) && !nick.equals(old)))) {
			c.send(error(x, "cancel", nick.isEmpty() ? "jid-malformed" : "conflict"));
			return;
		}
		if (old != null && (leave || !old.equals(nick))) {
			occupants.remove(old);
			for (Xml o : occupants.values()) {
				deliver(o.get("from"), occupantPresence(new Xml("presence").set("type", "unavailable"), room, old, o.get("from"), false), false);
			}
			c.send(occupantPresence(new Xml("presence").set("type", "unavailable"), room, old, c.jid, true));
		}
		if (leave) {
			return;
		}
		for (Map.Entry<String, Xml> o : nick.equals(old) ? new ArrayList<Map.Entry<String, Xml>>() : occupants.entrySet()) {
			c.send(occupantPresence(o.getValue(), room, o.getKey(), c.jid, false));
		}
		Xml own = x.copy().set("to", null);
		own.children.removeIf(ch -> ch.local().equals("x"));
		occupants.put(nick, own);
		for (Xml o : occupants.values()) {
			deliver(o.get("from"), occupantPresence(own, room, nick, o.get("from"), o == own), false);
		}
		if (old == null) {
			Xml subject = new Xml("message").set("type", "groupchat").set("from", room).set("to", c.jid);
			subject.add("subject", null).text(subjects.getOrDefault(room, ""));
			c.send(subject);
		}
	}

	private static Xml occupantPresence(Xml p, String room, String nick, String to, boolean self) {
		Xml x = p.copy().set("from", room + "/" + nick).set("to", to);
		Xml user = x.add("x", MUC_USER);
		user.add(new Xml("item").set("affiliation", "none").set("role", "unavailable".equals(p.get("type")) ? "none" : "participant"));
		if (self) {
			user.add(new Xml("status").set("code", "110"));
		}
		return x;
	}

	private void leaveRooms(Session c) {
		for (String room : new ArrayList<>(rooms.keySet())) {
			if (nick(rooms.get(room), c.jid) != null) {
				join(c, new Xml("presence").set("type", "unavailable").set("from", c.jid), room, "");
			}
		}
	}

	private static String nick(Map<String, Xml> occupants, String jid) {
		for (Map.Entry<String, Xml> o : occupants.entrySet()) {
			if (o.getValue().get("from").equals(jid)) {
				return o.getKey();
			}
		}
		return null;
	}

	/** The gateway: disco, and in-band registration that puts it on (or takes it off) the user's roster. */
	private void gateway(Session c, Xml x, Xml q, String ns) {
		Xml r = result(x);
		if (ns.equals(INFO)) {
			info(r, "gateway", "xmpp", "XMPP Gateway", INFO, REGISTER);
		} else if (ns.equals(ITEMS)) {
			r.add("query", ITEMS);
		} else if (ns.equals(REGISTER) && "get".equals(x.get("type"))) {
			Xml query = r.add("query", REGISTER);
			query.add("instructions", null).text("Enter the user name and password of your XMPP account.");
			query.add("username", null).text(registered.get(c.bare));
			query.add("password", null);
			if (registered.containsKey(c.bare)) {
				query.add("registered", null);
			}
		} else if (ns.equals(REGISTER) && q.child("remove") != null) {
			registered.remove(c.bare);
			if (roster(c.bare).remove(GATEWAY) != null) {
				push(c.bare, new Item(GATEWAY).xml().set("subscription", "remove"));
			}
			c.send(new Xml("presence").set("from", GATEWAY).set("to", c.jid).set("type", "unavailable"));
		} else if (ns.equals(REGISTER) && q.childText("username") != null && !q.childText("username").isEmpty()) {
			push(c.bare, registerAtGateway(c.bare, q.childText("username")).xml());
			c.send(new Xml("presence").set("from", GATEWAY).set("to", c.jid));
		} else {
			r = error(x, ns.equals(REGISTER) ? "modify" : "cancel", ns.equals(REGISTER) ? "not-acceptable" : "service-unavailable");
		}
		c.send(r);
	}

	/** Registers the user with the gateway, which is put on the user's roster with a subscription both ways. */
	private Item registerAtGateway(String bare, String username) {
		registered.put(bare, username);
		Item it = item(bare, GATEWAY);
		it.name = "XMPP Gateway";
		it.to = it.from = true;
		return it;
	}

	private void info(Xml r, String category, String type, String name, String... features) {
		Xml q = r.add("query", INFO);
		q.add(new Xml("identity").set("category", category).set("type", type).set("name", name));
		for (String f : features) {
			q.add(new Xml("feature").set("var", f));
		}
	}

	private static Xml result(Xml iq) {
		return new Xml("iq").set("type", "result").set("id", iq.get("id")).set("from", iq.get("to")).set("to", iq.get("from"));
	}

	private static Xml error(Xml stanza, String type, String condition) {
		Xml e = stanza.copy().set("type", "error").set("from", stanza.get("to")).set("to", stanza.get("from"));
		e.add(new Xml("error").set("type", type)).add(condition, STANZAS);
		return e;
	}

	/** Sends to a full JID, or to every available resource of a bare JID; kept for later if there is none. */
	private void deliver(String to, Xml x, boolean keep) {
		List<Session> targets = session(to) != null ? java.util.Collections.singletonList(session(to)) : available(bare(to));
		if (targets.isEmpty() && keep && ChatServers.user(bare(to)) != null) {
			waiting.computeIfAbsent(bare(to), k -> new ArrayList<>()).add(x);
		}
		for (Session s : targets) {
			s.send(x);
		}
	}

	private void push(String owner, Xml item) {
		for (Session s : sessions) {
			if (owner.equals(s.bare) && s.jid != null) {
				Xml iq = new Xml("iq").set("type", "set").set("id", "push" + (++ids)).set("to", s.jid);
				iq.add("query", ROSTER).add(item.copy());
				s.send(iq);
			}
		}
	}

	private Session session(String fullJid) {
		for (Session s : sessions) {
			if (s.jid != null && s.jid.equals(fullJid)) {
				return s;
			}
		}
		return null;
	}

	private List<Session> available(String bare) {
		List<Session> list = new ArrayList<>();
		for (Session s : sessions) {
			if (bare.equals(s.bare) && s.presence != null) {
				list.add(s);
			}
		}
		return list;
	}

	private Item item(String owner, String jid) {
		return roster(owner).computeIfAbsent(jid, Item::new);
	}

	private Map<String, Item> roster(String bare) {
		return rosters.computeIfAbsent(bare, k -> new LinkedHashMap<>());
	}

	private Map<String, Xml> storage(String bare) {
		return storage.computeIfAbsent(bare, k -> new HashMap<>());
	}

	private static String bare(String jid) {
		return jid == null ? "" : jid.split("/")[0];
	}
}
