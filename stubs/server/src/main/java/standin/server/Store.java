// Stand-in for the reporting server (app_order_url): its configuration (read-only data folder) and state (state folder).
package standin.server;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

/**
 * Data folder (never written): app.properties, reportTypes/&lt;id&gt;.xml (full report types),
 * records/&lt;id&gt;.xml (records shipped with the configuration), photos/, audio/.
 * State folder: users.xml, counters.properties, reports/&lt;id&gt;.xml, photos/, audio/.
 * A stored report is {@code <stored><userId/><open/><ownerPath/><performBy/><startTime/><parent/><shipped/><report>…</report></stored>}.
 */
final class Store {
	final File data;
	final File state;
	final Properties app = new Properties();
	/** Full report types by id, in id order. */
	final Map<String, Node> types = new LinkedHashMap<>();
	/** Users by id: {@code <user><id/><password/><udid/><pnId/><registered/><username/><name/><email/><phone/>…}. */
	final Map<String, Node> users = new LinkedHashMap<>();
	/** Stored reports by id. */
	final TreeMap<Long, Node> reports = new TreeMap<>();
	long nextUserId = 1;
	long nextReportId = 1;

	Store(File data, File state) throws Exception {
		this.data = data;
		this.state = state;
		try (Reader r = new InputStreamReader(new FileInputStream(new File(data, "app.properties")), StandardCharsets.UTF_8)) {
			app.load(r);
		}
		for (File f : sorted(new File(data, "reportTypes"))) {
			Node type = Node.parse(f);
			types.put(type.get("id"), type);
		}
		for (File f : sorted(new File(data, "records"))) {
			for (Node report : Node.parse(f).all("report")) {
				Node stored = new Node("stored").add("open", "true").add("shipped", "true").add(report);
				complete(report, Long.parseLong(report.get("id")));
				reports.put(Long.parseLong(report.get("id")), stored);
			}
		}
		new File(state, "reports").mkdirs();
		new File(state, "photos").mkdirs();
		new File(state, "audio").mkdirs();
		File usersFile = new File(state, "users.xml");
		if (usersFile.exists()) {
			for (Node u : Node.parse(usersFile).all("user")) {
				users.put(u.get("id"), u);
				nextUserId = Math.max(nextUserId, Long.parseLong(u.get("id")) + 1);
			}
		}
		for (File f : sorted(new File(state, "reports"))) {
			Node stored = Node.parse(f);
			reports.put(Long.parseLong(stored.child("report").get("id")), stored);
		}
		if (!reports.isEmpty()) {
			nextReportId = reports.lastKey() + 1;
		}
		File counters = new File(state, "counters.properties");
		if (counters.exists()) {
			Properties p = new Properties();
			try (Reader r = new InputStreamReader(new FileInputStream(counters), StandardCharsets.UTF_8)) {
				p.load(r);
			}
			nextReportId = Math.max(nextReportId, Long.parseLong(p.getProperty("nextReportId", "1")));
		}
	}

	private static File[] sorted(File dir) {
		File[] files = dir.listFiles((d, n) -> n.endsWith(".xml"));
		if (files == null) {
			return new File[0];
		}
		Arrays.sort(files);
		return files;
	}

	String setting(String key) {
		String v = app.getProperty(key);
		return v == null || v.trim().isEmpty() ? null : v.trim();
	}

	synchronized Node newUser() throws Exception {
		Node u = new Node("user").add("id", Long.toString(nextUserId++)).add("password", password());
		users.put(u.get("id"), u);
		return u;
	}

	synchronized Node user(String id) {
		return id == null ? null : users.get(id);
	}

	/** The user with this id and password, or null. */
	synchronized Node login(String id, String password) {
		Node u = id == null ? null : users.get(id);
		return u != null && u.get("password").equals(password) ? u : null;
	}

	synchronized void saveUsers() throws Exception {
		Node all = new Node("users");
		all.children.addAll(users.values());
		write(new File(state, "users.xml"), all.toXml());
	}

	synchronized long newReportId() throws Exception {
		long id = nextReportId++;
		write(new File(state, "counters.properties"), "nextReportId=" + nextReportId + "\n");
		return id;
	}

	synchronized void saveReport(Node stored) throws Exception {
		long id = Long.parseLong(stored.child("report").get("id"));
		reports.put(id, stored);
		write(new File(state, "reports/" + id + ".xml"), stored.toXml());
	}

	synchronized void deleteReport(long id) {
		Node stored = reports.remove(id);
		new File(state, "reports/" + id + ".xml").delete();
		Node photos = stored.child("report").child("photos");
		if (photos != null) {
			for (Node p : photos.all("photo")) {
				new File(state, "photos/" + p.get("name")).delete();
			}
		}
		for (Node d : details(stored.child("report"))) {
			if (d.get("audioClip") != null) {
				new File(state, "audio/" + d.get("audioClip") + ".caf").delete();
			}
		}
	}

	/** A stored file (photos or audio): the state folder first, then the data folder; null when absent. */
	File media(String kind, String name) {
		if (name.isEmpty() || name.contains("/") || name.contains("\\") || name.startsWith(".")) {
			return null;
		}
		File f = new File(state, kind + "/" + name);
		if (!f.isFile()) {
			f = new File(data, kind + "/" + name);
		}
		return f.isFile() ? f : null;
	}

	private static void write(File f, String text) throws Exception {
		File tmp = new File(f.getPath() + ".tmp");
		Files.write(tmp.toPath(), text.getBytes(StandardCharsets.UTF_8));
		Files.move(tmp.toPath(), f.toPath(), StandardCopyOption.REPLACE_EXISTING);
	}

	// ---- report types and reports ----

	/** The detail type with this id anywhere under the report type's root, or null. */
	static Node detailType(Node type, String id) {
		return type == null ? null : find(type.child("detailType"), id);
	}

	private static Node find(Node dt, String id) {
		if (dt == null) {
			return null;
		}
		if (id != null && id.equals(dt.get("id"))) {
			return dt;
		}
		for (Node c : dt.all("detailType")) {
			Node found = find(c, id);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** All details of a report, nested ones included, depth first. */
	static List<Node> details(Node report) {
		List<Node> list = new ArrayList<>();
		collect(report.child("details"), list);
		return list;
	}

	private static void collect(Node details, List<Node> list) {
		if (details == null) {
			return;
		}
		for (Node d : details.all("detail")) {
			list.add(d);
			collect(d.child("details"), list);
		}
	}

	/**
	 * Fills the summary fields of a report from its details, in the element order of the app's
	 * Report: counter (first plain value), latitude/longitude/address (location detail),
	 * type (the type's reportName), detail1..detail4 ("Name: value" of the next plain values).
	 */
	void complete(Node report, long id) {
		Node type = types.get(report.get("reportType"));
		String counter = null;
		String lat = report.get("latitude");
		String lon = report.get("longitude");
		String address = null;
		List<String> lines = new ArrayList<>();
		Node details = report.child("details");
		for (Node d : details == null ? List.<Node>of() : details.all("detail")) {
			Node dt = detailType(type, d.get("detailType"));
			String kind = dt == null ? "" : dt.get("type");
			String value = d.get("value");
			if ("location".equals(kind) && value != null && value.trim().startsWith("<")) {
				try {
					Node a = Node.parse(value);
					address = addressLine(a);
					if (a.get("latitude") != null && a.get("longitude") != null) {
						lat = a.get("latitude");
						lon = a.get("longitude");
					}
				} catch (Exception e) {
					System.err.println("ReportServer: bad address in report " + id + ": " + e);
				}
			} else if (value != null && !value.trim().isEmpty() && !value.trim().startsWith("<")
					&& Arrays.asList("text", "number", "phone", "email", "select", "menu", "boolean", "date", "dateTime").contains(kind)) {
				if (counter == null) {
					counter = value.trim();
				} else if (lines.size() < 4) {
					lines.add(dt.get("name") + ": " + value.trim());
				}
			}
		}
		String reportName = type == null ? "Report" : type.get("reportName");
		Node done = new Node("report");
		done.add("id", Long.toString(id));
		done.add("uuid", report.get("uuid"));
		done.add("reportType", report.get("reportType"));
		done.add("counter", counter != null ? counter : reportName + " " + id);
		done.add("owningReport", report.get("owningReport"));
		done.add("owningReportUuid", report.get("owningReportUuid"));
		done.add("latitude", lat);
		done.add("longitude", lon);
		done.add("address", address);
		done.add("type", reportName);
		for (int i = 0; i < lines.size(); i++) {
			done.add("detail" + (i + 1), lines.get(i));
		}
		done.add("reporterName", report.get("reporterName"));
		done.add("reporterEmail", report.get("reporterEmail"));
		done.add("reporterPhone", report.get("reporterPhone"));
		done.add("created", report.get("created"));
		for (String list : new String[] {"details", "photos"}) {
			if (report.child(list) != null) {
				done.add(report.child(list));
			}
		}
		for (Node dd : report.all("dateDetail")) {
			done.add(dd);
		}
		report.children.clear();
		report.children.addAll(done.children);
	}

	private static final SecureRandom RANDOM = new SecureRandom();

	static String password() {
		String chars = "abcdefghijkmnpqrstuvwxyzABCDEFGHJKLMNPQRSTUVWXYZ23456789";
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < 12; i++) {
			sb.append(chars.charAt(RANDOM.nextInt(chars.length())));
		}
		return sb.toString();
	}

	/** The one-line form of an address, as the app's Address.toString: "number streetName" or street, ", city, state zip". */
	static String addressLine(Node a) {
		String street = join(" ", a.get("streetNumber"), a.get("streetName"));
		if (a.get("streetName") == null || a.get("streetName").trim().isEmpty()) {
			street = a.get("street") == null ? "" : a.get("street").trim();
		}
		String line = join(", ", street, a.get("city"), join(" ", a.get("state"), a.get("zipCode")));
		return line.isEmpty() ? null : line;
	}

	static String join(String separator, String... parts) {
		StringBuilder sb = new StringBuilder();
		for (String p : parts) {
			if (p != null && !p.trim().isEmpty()) {
				sb.append(sb.length() == 0 ? "" : separator).append(p.trim());
			}
		}
		return sb.toString();
	}
}
