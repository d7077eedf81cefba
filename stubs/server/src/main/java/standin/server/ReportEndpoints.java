// Stand-in for the reporting server (app_order_url): report upload, lists, single reports and deletes.
package standin.server;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import standin.server.ReportServer.Reply;

/**
 * The report endpoints. Scope 0 = the user's open reports, 1 = all open, 2 = all; sort Nearby
 * (by distance from lat/lon), Newest, Oldest, Name(asc), Name(desc); search is a case-insensitive
 * substring of the counter, address or any detail value; off/qty page the list and the reply's
 * qty is the total before paging.
 */
final class ReportEndpoints {
	private final Store store;

	ReportEndpoints(Store store) {
		this.store = store;
	}

	Reply route(String path, Form f) throws Exception {
		switch (path) {
			case "report/wsUpload": return upload(f);
			case "report/getXmlList":
			case "report/getXmlListPlus": return list(f, f.get("userid"), f.get("reportTypeId"), scope(f.get("scope")), f.get("search"), f.get("op"), true);
			case "report/getXmlListAtLocation": return atLocation(f);
			case "report/getXmlRecords": return Reply.xml(page(f.get("reportTypeId"), select(f.get("reportTypeId"), null, 2, null, null), null, 0, Integer.MAX_VALUE, true));
			case "report/getXml": return report(f.get("id"));
			case "report/getXmlForCopyFrom": return copyFrom(f);
			case "ws/publicReports": return publicReports(f);
			case "ws/myReports": return myReports(f);
			case "ws/deleteReport": return delete(f);
			case "geocode/reverse": return reverse(f);
			default: return Reply.notFound("no such endpoint: /" + path);
		}
	}

	static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ROOT).format(new Date());
	}

	private static int scope(String s) {
		return s == null ? 2 : Integer.parseInt(s);
	}

	private static int number(String s, int fallback) {
		try {
			return s == null ? fallback : Integer.parseInt(s);
		} catch (NumberFormatException e) {
			return fallback;
		}
	}

	/** Great-circle distance in km. */
	static double km(double lat1, double lon1, double lat2, double lon2) {
		double dLat = Math.toRadians(lat2 - lat1);
		double dLon = Math.toRadians(lon2 - lon1);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
		return 6371.0 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}

	/** Distance of a report from a point, or MAX_VALUE when the report has no coordinates. */
	private static double km(Node report, double lat, double lon) {
		try {
			return km(Double.parseDouble(report.get("latitude")), Double.parseDouble(report.get("longitude")), lat, lon);
		} catch (Exception e) {
			return Double.MAX_VALUE;
		}
	}

	// ---- upload ----

	private Reply upload(Form f) throws Exception {
		String userId = f.get("userId");
		Node user = store.login(userId, f.get("pwd"));
		if (user == null) {
			return Reply.text("failed:wrong user id or password");
		}
		if (f.get("xml") == null) {
			return Reply.text("failed:no report xml");
		}
		Node xml;
		try {
			xml = Node.parse(f.get("xml"));
		} catch (Exception e) {
			return Reply.text("failed:bad report xml: " + e.getMessage());
		}
		String typeId = f.get("reportTypeId") != null ? f.get("reportTypeId") : xml.get("reportTypeId");
		Node type = typeId == null ? null : store.types.get(typeId);
		if (type == null) {
			return Reply.text("failed:unknown report type " + typeId);
		}
		synchronized (store) {
			String uuid = f.get("uuid");
			// An edited report sends its id: that stored report is replaced, else the one with this uuid.
			Node existing = f.get("reportId") != null ? stored(f.get("reportId")) : uuid == null ? null : byUuid(uuid);
			long id = existing != null ? Long.parseLong(existing.child("report").get("id")) : store.newReportId();

			Node report = new Node("report").add("uuid", uuid).add("reportType", typeId);
			String ownerPath = resolve(f.get("ownerPath"));
			String owner = f.get("owningReport");
			if (owner == null && ownerPath == null && existing != null) {
				// A replaced report keeps its owner.
				owner = existing.child("report").get("owningReport");
				ownerPath = existing.get("ownerPath");
			}
			String ownerUuid = null;
			if (owner == null && ownerPath != null) {
				String last = ownerPath.substring(ownerPath.lastIndexOf('/') + 1);
				if (last.startsWith("UUID:")) {
					ownerUuid = last.substring(5);
				} else {
					owner = last;
				}
			}
			if (owner != null && stored(owner) != null) {
				ownerUuid = stored(owner).child("report").get("uuid");
			}
			report.add("owningReport", owner).add("owningReportUuid", ownerUuid);
			report.add("latitude", f.get("latitude")).add("longitude", f.get("longitude"));

			Node details = new Node("details");
			List<Node> oneToMany = new ArrayList<>();
			for (Node d : xml.all("Detail")) {
				Node dt = Store.detailType(type, d.get("detailType"));
				if (dt != null && "oneToMany".equals(dt.get("type"))) {
					oneToMany.add(d);
				} else {
					details.add(detail(d, type, userId));
				}
			}
			report.add(details);
			reporter(report, type, user);
			String created = existing != null ? existing.child("report").get("created") : now();
			report.add("created", created);

			List<Form.Part> photos = new ArrayList<>();
			for (Form.Part p : f.files) {
				if ("photo".equals(p.name)) {
					photos.add(p);
				}
			}
			if (!photos.isEmpty()) {
				Node list = new Node("photos");
				List<String> orientations = f.getAll("photoOrientation");
				for (int i = 0; i < photos.size(); i++) {
					String name = id + "-" + i + ".jpg";
					Files.write(new File(store.state, "photos/" + name).toPath(), photos.get(i).bytes);
					list.add(new Node("photo").add("name", name).add("orientation", i < orientations.size() ? orientations.get(i) : null));
				}
				report.add(list);
			} else if (existing != null && existing.child("report").child("photos") != null) {
				report.add(existing.child("report").child("photos"));
			}
			for (Form.Part p : f.files) {
				if ("audio".equals(p.name)) {
					String dtId = p.fileName.replaceFirst("\\..*$", "");
					String clip = id + "-" + dtId;
					Files.write(new File(store.state, "audio/" + clip + ".caf").toPath(), p.bytes);
					attachAudio(report, type, dtId, clip);
				}
			}
			report.add(new Node("dateDetail").add("name", "created").add("date", created));
			if (f.get("taskXml") != null) {
				// The task added with the report (AddTask's <dateDetail>), read back as the report's date details.
				report.add(Node.parse(f.get("taskXml")));
			}
			store.complete(report, id);

			Node stored = new Node("stored").add("userId", userId).add("open", Boolean.toString(!"true".equals(f.get("close"))))
					.add("ownerPath", ownerPath).add("performBy", f.get("performBy")).add("startTime", f.get("startTime"))
					.add("parent", f.get("parent")).add(report);
			store.saveReport(stored);
			for (Node d : oneToMany) {
				entries(d, type, id, ownerPath, userId);
			}
			return Reply.text("success:" + id);
		}
	}

	/**
	 * The entries of a top-level oneToMany detail uploaded inline become the owner's child reports
	 * of the referred type, in order: they replace its children (which keep their ids and uuids),
	 * more entries add children, and children beyond the entries are deleted.
	 */
	private void entries(Node d, Node type, long id, String ownerPath, String userId) throws Exception {
		Node childType = store.types.get(Store.detailType(type, d.get("detailType")).get("refersTo"));
		List<Node> old = children(Long.toString(id), childType.get("id"));
		List<Node> entries = d.all("Detail");
		for (int i = 0; i < Math.max(entries.size(), old.size()); i++) {
			if (i >= entries.size()) {
				store.deleteReport(Long.parseLong(old.get(i).get("id")));
				continue;
			}
			long childId = i < old.size() ? Long.parseLong(old.get(i).get("id")) : store.newReportId();
			Node child = new Node("report").add("uuid", i < old.size() ? old.get(i).get("uuid") : UUID.randomUUID().toString())
					.add("reportType", childType.get("id")).add("owningReport", Long.toString(id));
			Node details = new Node("details");
			for (Node c : entries.get(i).all("Detail")) {
				details.add(detail(c, childType, userId));
			}
			child.add(details).add("created", now());
			store.complete(child, childId);
			store.saveReport(new Node("stored").add("userId", userId).add("open", "true")
					.add("ownerPath", (ownerPath == null ? "" : ownerPath + "/") + id).add(child));
		}
	}

	/** The stored reports of the type owned by the report, in id order. */
	private List<Node> children(String ownerId, String typeId) {
		List<Node> list = new ArrayList<>();
		synchronized (store) {
			for (Node stored : store.reports.values()) {
				Node r = stored.child("report");
				if (ownerId.equals(r.get("owningReport")) && typeId.equals(r.get("reportType"))) {
					list.add(r);
				}
			}
		}
		return list;
	}

	/**
	 * The report as answered: each top-level oneToMany detail lists the report's children of the
	 * referred type as entries, each with its placeholderReportId and the child's details.
	 */
	private Node withEntries(Node r) {
		Node type = store.types.get(r.get("reportType"));
		Node details = r.child("details");
		if (type == null || type.child("detailType") == null || details == null) {
			return r;
		}
		Node copy = r.without();
		Node answered = details.without();
		copy.children.set(copy.children.indexOf(details), answered);
		for (Node dt : type.child("detailType").all("detailType")) {
			List<Node> children = "oneToMany".equals(dt.get("type")) ? children(r.get("id"), dt.get("refersTo")) : List.of();
			if (!children.isEmpty()) {
				Node list = new Node("details");
				for (Node child : children) {
					list.add(new Node("detail").add("detailType", dt.get("id")).add("placeholderReportId", child.get("id")).add(child.child("details")));
				}
				answered.add(new Node("detail").add("detailType", dt.get("id")).add("name", dt.get("name")).add(list));
			}
		}
		return copy;
	}

	/**
	 * {@code <Detail detailType="…" refersTo="…">value<Detail…/></Detail>} to {@code <detail>}.
	 * refersTo "new" (a record created with this report and uploaded just before it) becomes the
	 * id of the user's newest record of the referred-to type.
	 */
	private Node detail(Node d, Node type, String userId) {
		Node out = new Node("detail");
		String dtId = d.get("detailType");
		Node dt = Store.detailType(type, dtId);
		out.add("detailType", dtId).add("name", dt == null ? null : dt.get("name"));
		out.add("value", d.text == null || d.text.isEmpty() ? null : d.text);
		Node children = new Node("details");
		for (Node c : d.children) {
			if (c.name.equals("Detail")) {
				children.add(detail(c, type, userId));
			} else if (c.name.equals("refersTo") && c.text.equals("new") && dt != null) {
				out.add(c.name, newestRecord(dt.get("refersTo"), userId));
			} else if (!c.name.equals("detailType") && c.children.isEmpty()) {
				out.add(c.name, c.text);
			}
		}
		if (!children.children.isEmpty()) {
			out.add(children);
		}
		if (out.get("value") == null && stored(out.get("refersTo")) != null) {
			// A linked record is shown by its name.
			out.set("value", stored(out.get("refersTo")).child("report").get("counter"));
		}
		return out;
	}

	/** Sets audioClip on the first detail of that type without one, or adds a detail for it. */
	private static void attachAudio(Node report, Node type, String dtId, String clip) {
		for (Node d : Store.details(report)) {
			if (dtId.equals(d.get("detailType")) && d.get("audioClip") == null) {
				d.set("audioClip", clip);
				return;
			}
		}
		Node dt = Store.detailType(type, dtId);
		report.child("details").add(new Node("detail").add("detailType", dtId)
				.add("name", dt == null ? null : dt.get("name")).add("audioClip", clip));
	}

	/** reporterName/Email/Phone from the userOutline fields, else from the registered user. */
	private static void reporter(Node report, Node type, Node user) {
		String[][] fields = {{"userName", "reporterName", "name"}, {"userEmail", "reporterEmail", "email"}, {"userPhone", "reporterPhone", "phone"}};
		for (String[] field : fields) {
			String value = null;
			for (Node d : Store.details(report)) {
				Node dt = Store.detailType(type, d.get("detailType"));
				if (dt != null && field[0].equals(dt.get("subType")) && d.get("value") != null && !d.get("value").trim().isEmpty()) {
					value = d.get("value").trim();
				}
			}
			if (value == null && "true".equals(user.get("registered"))) {
				value = user.get(field[2]);
			}
			report.add(field[1], value);
		}
	}

	private String newestRecord(String typeId, String userId) {
		String id = "new";
		for (Node stored : store.reports.values()) {
			if (userId.equals(stored.get("userId")) && stored.child("report").get("reportType").equals(typeId)) {
				id = stored.child("report").get("id");
			}
		}
		return id;
	}

	private Node byUuid(String uuid) {
		for (Node stored : store.reports.values()) {
			if (uuid.equals(stored.child("report").get("uuid"))) {
				return stored;
			}
		}
		return null;
	}

	/** An owner path with each "UUID:x" replaced by the id of the stored report x, when known. */
	private String resolve(String path) {
		if (path == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder();
		for (String part : path.split("/")) {
			Node stored = part.startsWith("UUID:") ? byUuid(part.substring(5)) : null;
			sb.append(sb.length() == 0 ? "" : "/").append(stored != null ? stored.child("report").get("id") : part);
		}
		return sb.toString();
	}

	// ---- lists ----

	/** Stored reports of the type within the scope, matching search and owner path. */
	private List<Node> select(String typeId, String userId, int scope, String search, String ownerPath) {
		List<Node> list = new ArrayList<>();
		String needle = search == null ? null : search.trim().toLowerCase(Locale.ROOT);
		String op = resolve(ownerPath);
		synchronized (store) {
			for (Node stored : store.reports.values()) {
				Node r = stored.child("report");
				boolean open = "true".equals(stored.get("open"));
				if ((typeId != null && !typeId.equals(r.get("reportType")))
						|| (scope == 0 && !(open && userId != null && userId.equals(stored.get("userId"))))
						|| (scope == 1 && !open)
						|| (op != null && !op.equals(stored.get("ownerPath")))
						|| (needle != null && !needle.isEmpty() && !matches(r, needle))) {
					continue;
				}
				list.add(r);
			}
		}
		return list;
	}

	private static boolean matches(Node r, String needle) {
		List<String> texts = new ArrayList<>();
		texts.add(r.get("counter"));
		texts.add(r.get("address"));
		for (Node d : Store.details(r)) {
			String v = d.get("value");
			if (v != null && !v.trim().startsWith("<")) {
				texts.add(v);
			}
		}
		for (String t : texts) {
			if (t != null && t.toLowerCase(Locale.ROOT).contains(needle)) {
				return true;
			}
		}
		return false;
	}

	private static void sort(List<Node> list, String sort, String lat, String lon) {
		Comparator<Node> byId = Comparator.comparingLong(r -> Long.parseLong(r.get("id")));
		Comparator<Node> byName = Comparator.comparing(r -> r.get("counter").toLowerCase(Locale.ROOT));
		if ((sort == null || sort.equalsIgnoreCase("Nearby")) && lat != null && lon != null) {
			double la = Double.parseDouble(lat);
			double lo = Double.parseDouble(lon);
			list.sort(Comparator.comparingDouble((Node r) -> km(r, la, lo)).thenComparing(byId));
		} else if ("Oldest".equalsIgnoreCase(sort)) {
			list.sort(byId);
		} else if ("Name(asc)".equalsIgnoreCase(sort)) {
			list.sort(byName.thenComparing(byId));
		} else if ("Name(desc)".equalsIgnoreCase(sort)) {
			list.sort(byName.reversed().thenComparing(byId));
		} else {
			list.sort(byId.reversed());
		}
	}

	/** {@code <reports>} with the total in qty and the page off..off+qty. */
	private Node page(String typeId, List<Node> list, String search, int off, int qty, boolean full) {
		Node reports = new Node("reports").add("reportTypeId", typeId).add("searchText", search).add("qty", Integer.toString(list.size()));
		for (int i = Math.max(off, 0); i < list.size() && i - off < qty; i++) {
			reports.add(full ? withEntries(list.get(i)) : list.get(i).without("details"));
		}
		return reports;
	}

	private Reply list(Form f, String userId, String typeId, int scope, String search, String op, boolean full) {
		List<Node> list = select(typeId, userId, scope, search, op);
		sort(list, f.get("sort"), f.get("lat"), f.get("lon"));
		return Reply.xml(page(typeId, list, search, number(f.get("off"), 0), number(f.get("qty"), 20), full));
	}

	private Reply atLocation(Form f) {
		String[] loc = f.get("loc") == null ? new String[0] : f.get("loc").split(",");
		if (loc.length != 3) {
			return Reply.notFound("failed:loc must be lat,lon,radius");
		}
		double lat = Double.parseDouble(loc[0]);
		double lon = Double.parseDouble(loc[1]);
		double radius = Double.parseDouble(loc[2]);
		List<Node> list = new ArrayList<>();
		for (Node r : select(f.get("rtId"), null, 2, null, null)) {
			if (km(r, lat, lon) <= radius) {
				list.add(r);
			}
		}
		sort(list, "Nearby", loc[0], loc[1]);
		return Reply.xml(page(f.get("rtId"), list, null, 0, Integer.MAX_VALUE, true));
	}

	/** Sort by "Nearby" (lat/lon), "Newest", "Oldest", "Name"/"counter" or "id"/"created", with order asc|desc. */
	private Reply publicReports(Form f) {
		List<Node> list = select(f.get("rid"), null, 2, f.get("filter"), null);
		String sort = f.get("sort");
		boolean desc = "desc".equalsIgnoreCase(f.get("order"));
		if (sort != null && (sort.equalsIgnoreCase("name") || sort.equalsIgnoreCase("counter"))) {
			sort = desc ? "Name(desc)" : "Name(asc)";
		} else if (sort != null && (sort.equalsIgnoreCase("id") || sort.equalsIgnoreCase("created"))) {
			sort = desc ? "Newest" : "Oldest";
		}
		sort(list, sort, f.get("lat"), f.get("lon"));
		return Reply.xml(page(f.get("rid"), list, f.get("filter"), number(f.get("off"), 0), number(f.get("qty"), 20), "true".equals(f.get("full"))));
	}

	private Reply myReports(Form f) {
		if (store.login(f.get("uid"), f.get("pwd")) == null) {
			return new Reply(403, ReportServer.TEXT, "failed:wrong user id or password".getBytes());
		}
		List<Node> list = new ArrayList<>();
		synchronized (store) {
			for (Node stored : store.reports.values()) {
				Node r = stored.child("report");
				if (f.get("uid").equals(stored.get("userId")) && (f.get("rid") == null || f.get("rid").equals(r.get("reportType")))) {
					list.add(r);
				}
			}
		}
		sort(list, "Newest", null, null);
		return Reply.xml(page(f.get("rid"), list, null, number(f.get("off"), 0), number(f.get("qty"), 20), true));
	}

	// ---- single reports ----

	private Node stored(String id) {
		try {
			synchronized (store) {
				return store.reports.get(Long.parseLong(id));
			}
		} catch (Exception e) {
			return null;
		}
	}

	private Reply report(String id) {
		Node stored = stored(id);
		return stored == null ? Reply.notFound("failed:no report " + id) : Reply.xml(withEntries(stored.child("report")));
	}

	/**
	 * The selected record (selId, of type rtId) as a report whose detail dtId holds the record's
	 * address, with copyFrom = the record id, followed by the record's own details.
	 */
	private Reply copyFrom(Form f) throws Exception {
		Node stored = stored(f.get("selId"));
		if (stored == null || !stored.child("report").get("reportType").equals(f.get("rtId")) || f.get("dtId") == null) {
			return Reply.notFound("failed:no record " + f.get("selId") + " of type " + f.get("rtId"));
		}
		Node record = stored.child("report");
		Node address = address(record);
		address.set("copyFrom", record.get("id"));
		Node details = new Node("details").add(new Node("detail").add("detailType", f.get("dtId")).add("value", address.toXml()));
		if (record.child("details") != null) {
			details.children.addAll(record.child("details").children);
		}
		Node copy = record.without("details", "photos", "dateDetail");
		copy.add(details);
		return Reply.xml(copy);
	}

	/** The Address XML of a report's location detail, else one made of its address and coordinates. */
	private Node address(Node report) throws Exception {
		Node type = store.types.get(report.get("reportType"));
		for (Node d : Store.details(report)) {
			Node dt = Store.detailType(type, d.get("detailType"));
			if (dt != null && "location".equals(dt.get("type")) && d.get("value") != null && d.get("value").trim().startsWith("<")) {
				return Node.parse(d.get("value"));
			}
		}
		return new Node("address").add("street", report.get("address"))
				.add("latitude", report.get("latitude")).add("longitude", report.get("longitude"));
	}

	/** The address of the nearest stored report or record with an address within 1 km; an empty body when none. */
	private Reply reverse(Form f) throws Exception {
		Node best = null;
		double bestKm = 1.0; // on a tie the first stored place (records come first) wins
		try {
			double lat = Double.parseDouble(f.get("lat"));
			double lon = Double.parseDouble(f.get("lon"));
			synchronized (store) {
				for (Node stored : store.reports.values()) {
					Node r = stored.child("report");
					if (r.get("address") != null && km(r, lat, lon) < bestKm) {
						best = r;
						bestKm = km(r, lat, lon);
					}
				}
			}
		} catch (Exception e) {
			return Reply.text("");
		}
		if (best == null) {
			return Reply.text("");
		}
		Node address = address(best);
		address.set("copyFrom", null);
		return Reply.xml(address);
	}

	private Reply delete(Form f) {
		synchronized (store) {
			if (store.login(f.get("uid"), f.get("pwd")) == null) {
				return Reply.text("failed:wrong user id or password");
			}
			Node stored = stored(f.get("reportId"));
			if (stored == null) {
				return Reply.text("failed:no report " + f.get("reportId"));
			}
			if (!f.get("uid").equals(stored.get("userId"))) {
				return Reply.text("failed:report " + f.get("reportId") + " belongs to another user");
			}
			store.deleteReport(Long.parseLong(f.get("reportId")));
			return Reply.text("success");
		}
	}
}
