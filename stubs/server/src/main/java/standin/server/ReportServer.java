// Stand-in for the reporting server behind app_order_url (and the location service behind nsd_url).
package standin.server;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * The reporting server on localhost: users, startup and sync data, report types, reports with
 * their photos and audio, and the location service (nsd/location). Every reply is computed from
 * the request and the state; the configuration is read from the data folder, and everything the
 * requests change is written to the state folder.
 * <p>
 * Run: {@code java standin.server.ReportServer [port [data [state]]]} (defaults 8080,
 * stubs/server/data, target/server-state).
 */
public final class ReportServer {
	static final String XML = "text/xml; charset=UTF-8";
	static final String TEXT = "text/plain; charset=UTF-8";

	/** One reply: status, content type and body. */
	static final class Reply {
		final int status;
		final String type;
		final byte[] body;

		Reply(int status, String type, byte[] body) {
			this.status = status;
			this.type = type;
			this.body = body;
		}

		static Reply text(String s) {
			return new Reply(200, TEXT, s.getBytes(StandardCharsets.UTF_8));
		}

		static Reply xml(Node n) {
			return new Reply(200, XML, n.toXml().getBytes(StandardCharsets.UTF_8));
		}

		static Reply notFound(String message) {
			return new Reply(404, TEXT, message.getBytes(StandardCharsets.UTF_8));
		}
	}

	private final HttpServer server;
	private final ExecutorService executor;
	final Store store;
	private final ReportEndpoints reports;

	private ReportServer(int port, File data, File state) throws Exception {
		store = new Store(data, state);
		reports = new ReportEndpoints(store);
		server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		executor = Executors.newFixedThreadPool(4);
		server.setExecutor(executor);
		server.createContext("/", this::handle);
	}

	/** Starts the server on localhost:port with the given data folder (read only) and state folder. */
	public static ReportServer start(int port, File data, File state) throws Exception {
		ReportServer s = new ReportServer(port, data, state);
		s.server.start();
		System.out.println("ReportServer: listening on http://localhost:" + port + "/ (data " + data + ", state " + state + ")");
		return s;
	}

	public void stop() {
		server.stop(0);
		executor.shutdownNow();
	}

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
		File data = new File(args.length > 1 ? args[1] : "stubs/server/data");
		File state = new File(args.length > 2 ? args[2] : "target/server-state");
		start(port, data, state);
	}

	private void handle(HttpExchange exchange) {
		Reply reply;
		String path = exchange.getRequestURI().getPath().replaceFirst("^/+", "");
		try {
			reply = route(path, new Form(exchange), exchange);
		} catch (Exception e) {
			e.printStackTrace();
			reply = new Reply(500, TEXT, ("failed:" + e).getBytes(StandardCharsets.UTF_8));
		}
		String query = exchange.getRequestURI().getRawQuery();
		System.out.println("ReportServer: " + exchange.getRequestMethod() + " /" + path
				+ (query == null ? "" : "?" + query.replaceAll("(pwd|password|p3)=[^&]*", "$1=***")) + " -> " + reply.status);
		try {
			exchange.getResponseHeaders().set("Content-Type", reply.type);
			exchange.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(reply.body);
			}
		} catch (Exception e) {
			System.err.println("ReportServer: reply failed: " + e);
		} finally {
			exchange.close();
		}
	}

	private Reply route(String path, Form f, HttpExchange exchange) throws Exception {
		if (path.startsWith("r/photo/") || path.startsWith("r/audio/")) {
			return media(path.substring(2, 7).equals("photo") ? "photos" : "audio", path.substring(8));
		}
		switch (path) {
			case "application/xmlCreateUser": return createUser(f);
			case "application/xmlUnRegisteredUser": return unRegisteredUser(f);
			case "application/xmlUserStartup":
			case "application/xmlUserSync": return Reply.xml(startup(f.get("userId")));
			case "application/xmlUserFastSync": return Reply.xml(syncData(f.get("userId"), null));
			case "application/getUserId": return userId(f);
			case "application/getUserDescription": return userDescription(f);
			case "pendingUser/register2": return register(f.get("p1"), f.get("p8"), f.get("p2"), f.get("p3"), f.get("p4"), f.get("p5"), f.get("p9"), f.get("p10"), null, true);
			case "pendingUser/register": return register(f.get("code"), f.get("p1"), f.get("p4"), f.get("p3"), f.get("p5"), f.get("p2"), null, null, f.get("p6"), f.get("code") != null);
			case "user/wsUpdate": return updateUser(f, false);
			case "user/wsUpdatePnId": return updateUser(f, true);
			case "userLocation/checkin": return checkin(f);
			case "reportType/getXml": return reportType(f.get("id"));
			case "reportType/userLocationIsOutOfServiceArea": return serviceArea(f);
			case "nsd/location": return location(exchange);
			default: return reports.route(path, f);
		}
	}

	// ---- users ----

	private Reply createUser(Form f) throws Exception {
		if (!store.setting("appId").equals(f.get("appId"))) {
			return Reply.text("failed:unknown application " + f.get("appId"));
		}
		Node u;
		synchronized (store) {
			u = store.newUser().add("udid", f.get("udid")).add("pnId", f.get("pnId")).add("registered", "false");
			store.saveUsers();
		}
		return Reply.text("success:" + u.get("id") + "," + u.get("password"));
	}

	private Reply unRegisteredUser(Form f) throws Exception {
		synchronized (store) {
			Node u = store.users.get(f.get("userId"));
			if (u == null || "true".equals(u.get("registered"))) {
				u = store.newUser().add("udid", f.get("udid")).add("pnId", f.get("pnId")).add("registered", "false");
				store.saveUsers();
			}
			return Reply.text("user:" + u.get("id"));
		}
	}

	/**
	 * register2 (code, app id, username, password, name, email, phone, notify) and register
	 * (code, app id, "prefix:nickname", password, name, email, udid). The code (or the app's
	 * user_app_id) must be one of the applicationCodes; usernames are unique (any case).
	 */
	private Reply register(String code, String userAppId, String username, String password, String name,
			String email, String phone, String notify, String udid, boolean codeRequired) throws Exception {
		List<String> codes = Arrays.asList(store.setting("applicationCodes").toUpperCase(Locale.ROOT).split("\\s*,\\s*"));
		boolean valid = (code != null && codes.contains(code.trim().toUpperCase(Locale.ROOT)))
				|| (userAppId != null && codes.contains(userAppId.trim().toUpperCase(Locale.ROOT)));
		if (codeRequired ? !valid : (code != null && !valid)) {
			return Reply.text("<invalidCode/>");
		}
		if (username == null || password == null) {
			return Reply.text("failed:username and password are required");
		}
		synchronized (store) {
			for (Node u : store.users.values()) {
				if (username.trim().equalsIgnoreCase(u.get("username"))) {
					return Reply.text("<nameInUse/>");
				}
			}
			Node u = store.newUser();
			u.set("password", password);
			u.add("udid", udid).add("registered", "true").add("username", username.trim()).add("name", name)
					.add("email", email).add("phone", phone).add("notify", notify);
			store.saveUsers();
			return Reply.text("<success>" + u.get("id") + "</success>");
		}
	}

	private Reply userId(Form f) {
		synchronized (store) {
			for (Node u : store.users.values()) {
				if (f.get("username") != null && f.get("username").equalsIgnoreCase(u.get("username"))
						&& u.get("password").equals(f.get("password"))) {
					return Reply.text("<userid>" + u.get("id") + "</userid>");
				}
			}
		}
		return Reply.text("<userid>-1</userid>");
	}

	private Reply userDescription(Form f) {
		Node u = store.user(f.get("id"));
		StringBuilder sb = new StringBuilder("<userDescription>");
		if (u == null) {
			sb.append("Unknown user");
		} else if (!"true".equals(u.get("registered"))) {
			sb.append("Unregistered user ").append(u.get("id"));
		} else {
			Node.escape(sb, Store.join(", ", u.get("name"), u.get("email"), u.get("phone")));
		}
		return Reply.text(sb.append("</userDescription>").toString());
	}

	private Reply updateUser(Form f, boolean pnIdOnly) throws Exception {
		synchronized (store) {
			Node u = store.login(f.get("id"), f.get("pwd"));
			if (u == null) {
				return Reply.text("failed:wrong user id or password");
			}
			if (pnIdOnly) {
				u.set("pnId", f.get("pnId"));
				u.set("device", f.get("device"));
			} else {
				u.set("name", f.get("name"));
				u.set("email", f.get("email"));
				u.set("phone", f.get("phone"));
			}
			store.saveUsers();
			return Reply.text("success");
		}
	}

	private Reply checkin(Form f) throws Exception {
		synchronized (store) {
			Node u = store.users.get(f.get("userId"));
			if (u == null) {
				return Reply.text("failed:unknown user " + f.get("userId"));
			}
			u.set("latitude", f.get("lat"));
			u.set("longitude", f.get("lon"));
			u.set("accuracy", f.get("acc"));
			u.set("checkin", ReportEndpoints.now());
			store.saveUsers();
			return Reply.text("success");
		}
	}

	// ---- startup, sync, configuration ----

	private Node startup(String userId) {
		Node u = store.user(userId);
		boolean registered = u != null && "true".equals(u.get("registered"));
		Node s = new Node("startup");
		if (u != null) {
			s.add("user", u.get("id")).add("password", u.get("password"));
		}
		s.add("appName", store.setting("appName"));
		s.add("appStartupMessage", store.setting("appStartupMessage"));
		s.add("privacyPolicy", store.setting("privacyPolicy"));
		s.add("privacyPolicyVersion", store.setting("privacyPolicyVersion"));
		s.add("termsConditions", store.setting("termsConditions"));
		s.add("termsConditionsVersion", store.setting("termsConditionsVersion"));
		s.add("userRealName", registered ? u.get("name") : null);
		s.add("restarts", "0");
		s.add("registered", Boolean.toString(registered));
		s.add("latitude", store.setting("latitude"));
		s.add("longitude", store.setting("longitude"));
		Node types = new Node("reportTypes");
		for (Node type : store.types.values()) {
			types.add(type.without("detailType", "users"));
		}
		return s.add(types);
	}

	private Node syncData(String userId, String dontRun) {
		Node s = new Node("syncData");
		s.add("user", userId);
		s.add("dontRun", dontRun != null ? dontRun : store.setting("dontRun"));
		s.add("newVersion", store.setting("newVersion"));
		s.add("newVersionURL", store.setting("newVersionURL"));
		s.add("privacyPolicyVersion", store.setting("privacyPolicyVersion"));
		s.add("termsConditionsVersion", store.setting("termsConditionsVersion"));
		s.add("submitVersion", store.setting("submitVersion"));
		Node types = new Node("syncReportTypes");
		for (Node type : store.types.values()) {
			types.add(new Node("syncReportType").add("id", type.get("id")).add("name", type.get("name")).add("version", type.get("version")));
		}
		return s.add(types);
	}

	private Reply reportType(String id) {
		Node type = id == null ? null : store.types.get(id);
		return type == null ? Reply.notFound("failed:unknown report type " + id) : Reply.xml(type);
	}

	/** The user's sync data; outside the town's service area it carries a dontRun message. */
	private Reply serviceArea(Form f) {
		Double km = distanceToTown(f.get("lat"), f.get("lon"));
		String message = null;
		if (km == null) {
			message = "Your location is not known.";
		} else if (km > Double.parseDouble(store.setting("serviceAreaRadiusKm"))) {
			message = String.format(Locale.ROOT, "You are %.1f km from %s, outside its service area.", km, store.setting("appName"));
		}
		return Reply.xml(syncData(f.get("userId"), message));
	}

	/** Distance in km from the town's centre, or null when the coordinates are missing or not numbers. */
	Double distanceToTown(String lat, String lon) {
		try {
			return ReportEndpoints.km(Double.parseDouble(lat), Double.parseDouble(lon),
					Double.parseDouble(store.setting("latitude")), Double.parseDouble(store.setting("longitude")));
		} catch (Exception e) {
			return null;
		}
	}

	// ---- location service (nsd_url) ----

	/** JSON from the request headers latitude, longitude, address and intersection. */
	private Reply location(HttpExchange exchange) {
		String lat = exchange.getRequestHeaders().getFirst("latitude");
		String lon = exchange.getRequestHeaders().getFirst("longitude");
		String address = exchange.getRequestHeaders().getFirst("address");
		String intersection = exchange.getRequestHeaders().getFirst("intersection");
		Double km = distanceToTown(lat, lon);
		String town = store.setting("appName");
		StringBuilder json = new StringBuilder("{");
		if (km == null) {
			json.append("\"statusMessage\":").append(quote("The latitude and longitude headers are required."))
					.append(",\"statusPresent\":false,\"partyApproval\":\"no\"");
		} else if (km <= Double.parseDouble(store.setting("serviceAreaRadiusKm"))) {
			json.append("\"statusMessage\":").append(quote("The location is inside the " + town + " service area."))
					.append(",\"statusPresent\":true")
					.append(",\"returnedAddress\":").append(quote(address == null ? "" : address.trim().toUpperCase(Locale.ROOT)))
					.append(",\"partyApproval\":\"yes\"");
		} else {
			json.append("\"statusMessage\":").append(quote(String.format(Locale.ROOT,
					"The location is %.1f km from %s, outside its service area.", km, town)))
					.append(",\"statusPresent\":false,\"partyApproval\":\"no\"");
		}
		json.append(",\"StreetInt\":").append(quote(intersection == null ? "" : intersection.trim().toUpperCase(Locale.ROOT)));
		json.append("}");
		return new Reply(200, "application/json; charset=UTF-8", json.toString().getBytes(StandardCharsets.UTF_8));
	}

	private static String quote(String s) {
		StringBuilder sb = new StringBuilder("\"");
		for (char c : s.toCharArray()) {
			if (c == '"' || c == '\\') {
				sb.append('\\').append(c);
			} else if (c < 0x20) {
				sb.append(String.format("\\u%04x", (int) c));
			} else {
				sb.append(c);
			}
		}
		return sb.append('"').toString();
	}

	// ---- files ----

	private Reply media(String kind, String name) throws Exception {
		File f = store.media(kind, name);
		if (f == null) {
			return Reply.notFound("no such file: " + name);
		}
		String type = name.endsWith(".jpg") ? "image/jpeg" : name.endsWith(".mp3") ? "audio/mpeg"
				: kind.equals("audio") ? "audio/3gpp" : "application/octet-stream";
		return new Reply(200, type, Files.readAllBytes(f.toPath()));
	}
}
