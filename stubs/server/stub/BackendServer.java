/*
 * A small working stand-in of the app's backend server, for local runs and tests. It keeps users,
 * channels, admins, subscriptions and posts in memory and stores uploaded pictures in a media
 * folder. It answers POST /app/<endpoint>/ (multipart/form-data, as network.NetworkSetup sends it)
 * with {"response":"yes","data":...,"info":...} or {"response":"no","error":...}, and
 * GET /media/<name> with a stored picture. Plain JDK only: com.sun.net.httpserver, no JSON library.
 */
package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class BackendServer {
	/** Channels per search page; "offset" counts channels already listed. */
	public static final int PAGE = 10;

	static class User { int uid; String email, name = "", phone = "", icon = "", img = ""; }
	/** priv: -1 follower, 0 admin, 1 creator. */
	static class Member { int priv, notify; String joinDate; }
	static class Post { int pid, creator; String timestamp, title, body, event, icon, img; }
	static class Channel {
		int cid, creator;
		String cName, handle, tagline, desc, contactInfo, chpwd, icon, img, createdOn;
		long upLast, postUpLast;
		LinkedHashMap<Integer, Member> members = new LinkedHashMap<Integer, Member>();
		ArrayList<Post> posts = new ArrayList<Post>();
	}

	private final HashMap<String, User> byEmail = new HashMap<String, User>();
	private final HashMap<Integer, User> users = new HashMap<Integer, User>();
	private final TreeMap<Integer, Channel> channels = new TreeMap<Integer, Channel>();
	private int nextUid = 1, nextCid = 1, nextPid = 1, nextPic = 1;
	private final File media;
	private HttpServer http;

	private BackendServer(File media) {
		this.media = media;
	}

	public static BackendServer start(int port, File mediaDir) {
		try {
			if (mediaDir == null)
				mediaDir = Files.createTempDirectory("backend-media").toFile();
			mediaDir.mkdirs();
			final BackendServer s = new BackendServer(mediaDir);
			s.http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
			s.http.createContext("/app/", new HttpHandler() {
				public void handle(HttpExchange x) throws IOException { s.serveApp(x); }
			});
			s.http.createContext("/media/", new HttpHandler() {
				public void handle(HttpExchange x) throws IOException { s.serveMedia(x); }
			});
			s.http.start();
			return s;
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public int port() {
		return http.getAddress().getPort();
	}

	public void stop() {
		http.stop(0);
	}

	public static void main(String[] args) {
		BackendServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8000, args.length > 1 ? new File(args[1]) : null);
		System.out.println("Backend stand-in listening on http://127.0.0.1:" + s.port() + "/app/ (media in " + s.media + ")");
	}

	/* ---------------- HTTP ---------------- */

	private void serveApp(HttpExchange x) throws IOException {
		int code = 200;
		String ans;
		try {
			byte[] body = x.getRequestBody().readAllBytes();
			HashMap<String, String> fields = new HashMap<String, String>();
			HashMap<String, byte[]> files = new HashMap<String, byte[]>();
			parse(x.getRequestHeaders().getFirst("Content-Type"), body, fields, files);
			ans = handle(x.getRequestURI().getPath().substring("/app/".length()), fields, files);
		} catch (IllegalArgumentException e) {
			code = 400;
			ans = no(e.getMessage());
		}
		send(x, code, "application/json; charset=utf-8", ans.getBytes(StandardCharsets.UTF_8));
	}

	private void serveMedia(HttpExchange x) throws IOException {
		String name = x.getRequestURI().getPath().substring("/media/".length());
		File f = new File(media, name);
		if (!"GET".equals(x.getRequestMethod()) || !okName(name) || !f.isFile()) {
			send(x, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
			return;
		}
		String type = URLConnection.guessContentTypeFromName(name);
		send(x, 200, type == null ? "application/octet-stream" : type, Files.readAllBytes(f.toPath()));
	}

	private static void send(HttpExchange x, int code, String type, byte[] b) throws IOException {
		x.getResponseHeaders().set("Content-Type", type);
		x.sendResponseHeaders(code, b.length == 0 ? -1 : b.length);
		OutputStream out = x.getResponseBody();
		out.write(b);
		out.close();
	}

	/**
	 * Reads multipart/form-data into text fields and file parts. The app's text parts name no
	 * charset and are ISO-8859-1, httpmime's default, so they are read as that.
	 */
	static void parse(String ctype, byte[] body, Map<String, String> fields, Map<String, byte[]> files) {
		String s = new String(body, StandardCharsets.ISO_8859_1);
		String boundary = param(ctype, "boundary");
		if (ctype == null || !ctype.toLowerCase(Locale.ROOT).startsWith("multipart/form-data") || boundary == null)
			throw new IllegalArgumentException("expected multipart/form-data");
		String delim = "--" + boundary;
		int pos = s.indexOf(delim);
		while (pos >= 0 && !s.startsWith("--", pos + delim.length())) {
			int start = s.indexOf("\r\n", pos + delim.length()) + 2;
			int next = s.indexOf("\r\n" + delim, start - 2);
			int hEnd = s.indexOf("\r\n\r\n", start - 2);
			if (start < 2 || next < 0)
				break;
			if (hEnd >= 0 && hEnd < next) {
				String head = hEnd < start ? "" : s.substring(start, hEnd);
				byte[] content = s.substring(hEnd + 4, next).getBytes(StandardCharsets.ISO_8859_1);
				String disp = header(head, "Content-Disposition");
				String name = param(disp, "name");
				if (name != null && param(disp, "filename") != null) {
					if (content.length > 0)
						files.put(name, content);
				} else if (name != null) {
					fields.put(name, new String(content, StandardCharsets.ISO_8859_1));
				}
			}
			pos = next + 2;
		}
	}

	static String header(String head, String name) {
		for (String line : head.split("\r\n")) {
			int c = line.indexOf(':');
			if (c > 0 && line.substring(0, c).trim().equalsIgnoreCase(name))
				return line.substring(c + 1).trim();
		}
		return null;
	}

	/** The value of "; key=value" in a header, unquoted. */
	static String param(String h, String key) {
		if (h == null)
			return null;
		String[] parts = h.split(";");
		for (int i = 1; i < parts.length; i++) {
			int e = parts[i].indexOf('=');
			if (e > 0 && parts[i].substring(0, e).trim().equalsIgnoreCase(key)) {
				String v = parts[i].substring(e + 1).trim();
				return v.length() > 1 && v.startsWith("\"") && v.endsWith("\"") ? v.substring(1, v.length() - 1) : v;
			}
		}
		return null;
	}

	/* ---------------- endpoints ---------------- */

	/** The logic behind POST /app/<endpoint>/; public so that a test can act as another user in-process. */
	public synchronized String handle(String endpoint, Map<String, String> fields, Map<String, byte[]> files) {
		Map<String, String> f = fields == null ? new HashMap<String, String>() : fields;
		Map<String, byte[]> up = files == null ? new HashMap<String, byte[]>() : files;
		String ep = endpoint == null ? "" : endpoint.replace("/", "");
		try {
			if (ep.equals("login"))
				return login(f);
			User me = byEmail.get(key(f.get("email")));
			if (me == null)
				throw bad("unknown user " + f.get("email") + "; log in first");
			return dispatch(ep, me, f, up);
		} catch (IllegalArgumentException e) {
			return no(e.getMessage());
		} catch (Exception e) {
			return no("server error: " + e);
		}
	}

	private String dispatch(String ep, User me, Map<String, String> f, Map<String, byte[]> up) throws IOException {
		switch (ep) {
		case "getMyChannels": return myChannels(me);
		case "getChannelInfo": return channelInfo(me, f);
		case "getAdminList": return adminList(me, f);
		case "getUserInfo": return userInfo(f);
		case "addPost": return addPost(me, f, up);
		case "modifyChannel": return modifyChannel(me, f, up);
		case "search": return search(f);
		case "editUser": return editUser(me, f, up);
		case "editSubscription": return editSubscription(me, f);
		case "getChannelUpdates": return channelUpdates(me, f);
		case "getPost": return getPost(me, f);
		default: throw bad("unknown endpoint " + ep);
		}
	}

	private String login(Map<String, String> f) {
		String email = text(f, "email").trim(), name = text(f, "name").trim();
		if (email.indexOf('@') < 1)
			throw bad("a valid email is needed");
		User u = byEmail.get(key(email));
		boolean fresh = u == null;
		if (fresh) {
			u = new User();
			u.uid = nextUid++;
			u.email = email;
			byEmail.put(key(email), u);
			users.put(u.uid, u);
		}
		if (name.length() > 0 && !name.equals(u.name)) {
			u.name = name;
			touchAdminChannels(u);
		}
		return yes(obj("uid", u.uid), (fresh ? "Welcome, " : "Welcome back, ") + u.name);
	}

	private String myChannels(User me) {
		ArrayList<String> out = new ArrayList<String>();
		for (Channel c : channels.values()) {
			Member m = c.members.get(me.uid);
			if (m != null)
				out.add(obj("cid", c.cid, "priv", m.priv, "notifyStatus", m.notify, "joinDate", m.joinDate));
		}
		return yes(list(out), out.size() + " channels");
	}

	private String channelInfo(User me, Map<String, String> f) {
		Channel c = channel(f);
		Member m = member(c, me);
		ArrayList<Object> kv = new ArrayList<Object>();
		for (String k : strings(f.get("lst"))) {
			if (k.equals("chpwd") && m.priv < 0)
				throw bad("only the channel's admins may read its password");
			kv.add(k);
			kv.add(field(c, k));
		}
		return yes(obj(kv.toArray()), "Channel info of " + c.cName);
	}

	private Object field(Channel c, String k) {
		switch (k) {
		case "cName": return c.cName;
		case "contactInfo": return c.contactInfo;
		case "tagline": return c.tagline;
		case "desc": return c.desc;
		case "handle": return c.handle;
		case "creator_id": return c.creator;
		case "followers": return followers(c);
		case "createdOn": return c.createdOn;
		case "icon": return c.icon;
		case "img": return c.img;
		case "chpwd": return c.chpwd;
		case "channelUpLast": return fmt(c.upLast);
		case "channelPostUpLast": return fmt(c.postUpLast);
		default: throw bad("unknown channel field " + k);
		}
	}

	private String adminList(User me, Map<String, String> f) {
		Channel c = channel(f);
		member(c, me);
		ArrayList<String> out = new ArrayList<String>();
		for (Map.Entry<Integer, Member> e : c.members.entrySet())
			if (e.getValue().priv >= 0)
				out.add(obj("uid", e.getKey(), "priv", e.getValue().priv));
		return yes(list(out), out.size() + " admins");
	}

	private String userInfo(Map<String, String> f) {
		User u = users.get(num(f, "uid"));
		if (u == null)
			throw bad("unknown user " + f.get("uid"));
		return yes(obj("name", u.name, "email", u.email, "icon", u.icon, "img", u.img), "User info of " + u.name);
	}

	private String addPost(User me, Map<String, String> f, Map<String, byte[]> up) throws IOException {
		Channel c = channel(f);
		admin(c, me, "post");
		if (text(f, "title").length() == 0 && text(f, "body").length() == 0)
			throw bad("a post needs a title or a body");
		Post p = new Post();
		p.icon = pic("icon", up, "");
		p.img = pic("img", up, "");
		p.pid = nextPid++;
		p.creator = me.uid;
		p.timestamp = fmt(now());
		p.title = text(f, "title");
		p.body = text(f, "body");
		p.event = text(f, "event");
		c.posts.add(p);
		c.postUpLast = touch(c.postUpLast);
		return yes(obj("pid", p.pid, "timestamp", p.timestamp), "Posted to " + c.cName);
	}

	private String modifyChannel(User me, Map<String, String> f, Map<String, byte[]> up) throws IOException {
		String action = text(f, "action");
		if (action.equals("add")) {
			String name = text(f, "cName").trim(), handle = text(f, "handle").trim();
			if (name.length() == 0 || handle.length() == 0)
				throw bad("channel name and handle can't be blank");
			for (Channel o : channels.values())
				if (o.handle.equalsIgnoreCase(handle))
					throw bad("the handle " + handle + " is already taken");
			Channel c = new Channel();
			c.icon = pic("icon", up, "");
			c.img = pic("img", up, "");
			c.cid = nextCid++;
			c.creator = me.uid;
			c.cName = name;
			c.handle = handle;
			c.tagline = text(f, "tagline");
			c.desc = text(f, "desc");
			c.contactInfo = text(f, "contactInfo");
			c.chpwd = text(f, "chpwd");
			c.upLast = c.postUpLast = now();
			c.createdOn = fmt(c.upLast);
			Member m = new Member();
			m.priv = 1;
			m.joinDate = c.createdOn;
			c.members.put(me.uid, m);
			channels.put(c.cid, c);
			return yes(obj("cid", c.cid, "createdOn", c.createdOn, "icon", c.icon, "img", c.img), "Channel " + name + " created");
		}
		Channel c = channel(f);
		Member m = admin(c, me, action.equals("delete") ? "delete it" : "edit it");
		if (action.equals("delete")) {
			if (m.priv != 1)
				throw bad("only the channel's creator may delete it");
			channels.remove(c.cid);
			return yes(obj("cid", c.cid), "Channel " + c.cName + " deleted");
		}
		if (!action.equals("edit"))
			throw bad("unknown action " + action);
		String adminAction = f.get("adminAction");
		if (adminAction != null) {
			User u = byEmail.get(key(f.get("admin")));
			if (u == null)
				throw bad("no registered user has the email " + f.get("admin"));
			Member um = c.members.get(u.uid);
			if (adminAction.equals("add")) {
				if (um != null && um.priv >= 0)
					throw bad(u.email + " is already an admin");
				if (um == null) {
					um = new Member();
					um.joinDate = fmt(now());
					c.members.put(u.uid, um);
				}
				um.priv = 0;
			} else if (adminAction.equals("delete")) {
				if (um == null || um.priv < 0)
					throw bad(u.email + " is not an admin of this channel");
				if (um.priv == 1)
					throw bad("the creator can't be removed; delete the channel instead");
				if (u != me && m.priv != 1)
					throw bad("only the creator may remove other admins");
				c.members.remove(u.uid);
			} else
				throw bad("unknown adminAction " + adminAction);
			c.upLast = touch(c.upLast);
			return yes(obj("uid", u.uid), "Admins of " + c.cName + " changed");
		}
		String icon = pic("icon", up, c.icon), img = pic("img", up, c.img);
		c.icon = icon;
		c.img = img;
		c.tagline = f.containsKey("tagline") ? f.get("tagline") : c.tagline;
		c.desc = f.containsKey("desc") ? f.get("desc") : c.desc;
		c.contactInfo = f.containsKey("contactInfo") ? f.get("contactInfo") : c.contactInfo;
		c.chpwd = f.containsKey("chpwd") ? f.get("chpwd") : c.chpwd;
		c.upLast = touch(c.upLast);
		return yes(obj("icon", c.icon, "img", c.img), "Channel " + c.cName + " updated");
	}

	private String search(Map<String, String> f) throws IOException {
		String q = text(f, "cName").toLowerCase(Locale.ROOT);
		int offset = num(f, "offset");
		final HashMap<Integer, Integer> fol = new HashMap<Integer, Integer>();
		ArrayList<Channel> hits = new ArrayList<Channel>();
		for (Channel c : channels.values())
			if (c.cName.toLowerCase(Locale.ROOT).contains(q)) {
				hits.add(c);
				fol.put(c.cid, followers(c));
			}
		Collections.sort(hits, new Comparator<Channel>() {
			public int compare(Channel a, Channel b) {
				int d = Integer.compare(fol.get(b.cid), fol.get(a.cid));
				return d != 0 ? d : Integer.compare(a.cid, b.cid);
			}
		});
		ArrayList<String> out = new ArrayList<String>();
		for (int i = offset; i < hits.size() && i < offset + PAGE; i++) {
			Channel c = hits.get(i);
			out.add(obj("cid", c.cid, "cName", c.cName, "handle", c.handle, "followers", fol.get(c.cid), "icon", c.icon,
					"chpwd", c.chpwd.length() == 0 ? "" : hmac(c.chpwd), "tickStatus", 0));
		}
		return yes(list(out), out.size() + " channels found");
	}

	private String editUser(User me, Map<String, String> f, Map<String, byte[]> up) throws IOException {
		String icon = pic("icon", up, me.icon), img = pic("img", up, me.img);
		boolean seen = !icon.equals(me.icon) || text(f, "name").trim().length() > 0 && !text(f, "name").trim().equals(me.name);
		me.icon = icon;
		me.img = img;
		if (text(f, "name").trim().length() > 0)
			me.name = text(f, "name").trim();
		if (f.containsKey("phone"))
			me.phone = f.get("phone");
		if (seen)
			touchAdminChannels(me);
		return yes(obj("icon", me.icon, "img", me.img), "Profile updated");
	}

	private String editSubscription(User me, Map<String, String> f) {
		String action = text(f, "action");
		Channel c = channel(f);
		Member m = c.members.get(me.uid);
		if (action.equals("subscribe")) {
			if (m != null)
				throw bad(m.priv < 0 ? "you already follow " + c.cName : "you already manage " + c.cName);
			m = new Member();
			m.priv = -1;
			m.notify = notifyStatus(f);
			m.joinDate = fmt(now());
			c.members.put(me.uid, m);
			c.upLast = touch(c.upLast);
			return yes(obj("joinDate", m.joinDate), "Subscribed to " + c.cName);
		}
		if (action.equals("unsubscribe")) {
			if (m == null || m.priv >= 0)
				throw bad(m == null ? "you don't follow " + c.cName : "an admin leaves a channel through modifyChannel");
			c.members.remove(me.uid);
			c.upLast = touch(c.upLast);
			return yes(obj("cid", c.cid), "Unsubscribed from " + c.cName);
		}
		if (action.equals("raw")) {
			member(c, me).notify = notifyStatus(f);
			return yes(obj("notifyStatus", m.notify), "Notification level changed");
		}
		throw bad("unknown action " + action);
	}

	private String channelUpdates(User me, Map<String, String> f) {
		Channel c = channel(f);
		member(c, me);
		int n = num(f, "n");
		ArrayList<String> out = new ArrayList<String>();
		for (int i = Math.max(0, c.posts.size() - Math.max(0, n)); i < c.posts.size(); i++)
			out.add(Integer.toString(c.posts.get(i).pid));
		return yes(list(out), out.size() + " posts");
	}

	private String getPost(User me, Map<String, String> f) {
		Channel c = channel(f);
		member(c, me);
		int pid = num(f, "pid");
		for (Post p : c.posts)
			if (p.pid == pid)
				return yes(obj("pid", p.pid, "timestamp", p.timestamp, "title", p.title, "body", p.body, "event", p.event,
						"creator_id", p.creator, "img", p.img, "icon", p.icon), "Post " + pid);
		throw bad("no post " + pid + " in " + c.cName);
	}

	/* ---------------- state helpers ---------------- */

	private Channel channel(Map<String, String> f) {
		Channel c = channels.get(num(f, "cid"));
		if (c == null)
			throw bad("unknown channel " + f.get("cid"));
		return c;
	}

	private static Member member(Channel c, User me) {
		Member m = c.members.get(me.uid);
		if (m == null)
			throw bad("you are not a member of " + c.cName);
		return m;
	}

	private static Member admin(Channel c, User me, String what) {
		Member m = c.members.get(me.uid);
		if (m == null || m.priv < 0)
			throw bad("only the channel's admins may " + what);
		return m;
	}

	private static int followers(Channel c) {
		int n = 0;
		for (Member m : c.members.values())
			if (m.priv < 0)
				n++;
		return n;
	}

	/** Admin names and pictures are channel info, so their change moves channelUpLast. */
	private void touchAdminChannels(User u) {
		for (Channel c : channels.values()) {
			Member m = c.members.get(u.uid);
			if (m != null && m.priv >= 0)
				c.upLast = touch(c.upLast);
		}
	}

	private static int notifyStatus(Map<String, String> f) {
		int n = num(f, "notifyStatus");
		if (n < 0 || n > 3)
			throw bad("notifyStatus must be 0 to 3");
		return n;
	}

	/** An uploaded file part is stored under a new name; without one the old name stays. */
	private String pic(String k, Map<String, byte[]> up, String old) throws IOException {
		byte[] b = up.get(k);
		if (b == null)
			return old;
		File file;
		do
			file = new File(media, (k.equals("icon") ? "ic_" : "img_") + nextPic++ + ".jpg");
		while (file.exists());
		Files.write(file.toPath(), b);
		return file.getName();
	}

	static boolean okName(String n) {
		return n.matches("[A-Za-z0-9_-][A-Za-z0-9._-]*");
	}

	static String key(String email) {
		return email == null ? "" : email.trim().toLowerCase(Locale.ROOT);
	}

	static String text(Map<String, String> f, String k) {
		return f.get(k) == null ? "" : f.get(k);
	}

	static int num(Map<String, String> f, String k) {
		try {
			return Integer.parseInt(text(f, k).trim());
		} catch (NumberFormatException e) {
			throw bad(k + " is missing or not a number");
		}
	}

	static IllegalArgumentException bad(String msg) {
		return new IllegalArgumentException(msg);
	}

	static long now() {
		return System.currentTimeMillis() / 1000;
	}

	/** A new change time, strictly later than the old one so that clients comparing seconds see every change. */
	static long touch(long old) {
		return Math.max(now(), old + 1);
	}

	static String fmt(long seconds) {
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		return f.format(new Date(seconds * 1000));
	}

	/** HMAC-SHA1 of the password with key "awesome", lower-case hex, as the app's search list checks it. */
	static String hmac(String pwd) throws IOException {
		try {
			Mac mac = Mac.getInstance("HmacSHA1");
			mac.init(new SecretKeySpec("awesome".getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
			StringBuilder b = new StringBuilder();
			for (byte x : mac.doFinal(pwd.getBytes(StandardCharsets.UTF_8)))
				b.append(String.format("%02x", x & 0xff));
			return b.toString();
		} catch (java.security.GeneralSecurityException e) {
			throw new IOException(e);
		}
	}

	/* ---------------- JSON ---------------- */

	static String yes(String data, String info) {
		return "{\"response\":\"yes\",\"data\":" + data + ",\"info\":" + q(info) + "}";
	}

	static String no(String error) {
		return obj("response", "no", "error", error);
	}

	/** {"k":v,...} from alternating keys and values; numbers stay numbers, anything else is a string. */
	static String obj(Object... kv) {
		StringBuilder b = new StringBuilder("{");
		for (int i = 0; i + 1 < kv.length; i += 2) {
			Object v = kv[i + 1];
			b.append(i > 0 ? "," : "").append(q((String) kv[i])).append(':').append(v instanceof Number ? v.toString() : q(String.valueOf(v)));
		}
		return b.append('}').toString();
	}

	static String list(ArrayList<String> items) {
		return "[" + String.join(",", items) + "]";
	}

	static String q(String s) {
		StringBuilder b = new StringBuilder("\"");
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '"' || c == '\\')
				b.append('\\').append(c);
			else if (c < 0x20 || c == 0x2028 || c == 0x2029)
				b.append(String.format("\\u%04x", (int) c));
			else
				b.append(c);
		}
		return b.append('"').toString();
	}

	/** Parses a JSON array of strings such as ["cName","icon"]. */
	static ArrayList<String> strings(String s) {
		ArrayList<String> out = new ArrayList<String>();
		s = s == null ? "" : s.trim();
		if (!s.startsWith("[") || !s.endsWith("]"))
			throw bad("lst must be a JSON array of field names");
		int i = 1, n = s.length() - 1;
		while (true) {
			while (i < n && (Character.isWhitespace(s.charAt(i)) || s.charAt(i) == ',' && !out.isEmpty()))
				i++;
			if (i >= n)
				return out;
			if (s.charAt(i) != '"')
				throw bad("lst must be a JSON array of field names");
			StringBuilder b = new StringBuilder();
			for (i++; i < n && s.charAt(i) != '"'; i++)
				b.append(s.charAt(i));
			if (i >= n)
				throw bad("lst has an unterminated string");
			out.add(b.toString());
			i++;
		}
	}
}
