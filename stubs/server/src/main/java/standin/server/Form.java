// Stand-in for the reporting server (app_order_url): the parameters of one request (query string, form body, multipart parts).
package standin.server;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;

/**
 * Query parameters (empty pairs such as the "&&" of xmlCreateUser are skipped), then the fields of
 * an application/x-www-form-urlencoded or multipart/form-data body. File parts are kept in order.
 */
final class Form {
	static final class Part {
		final String name;
		final String fileName;
		final byte[] bytes;

		Part(String name, String fileName, byte[] bytes) {
			this.name = name;
			this.fileName = fileName;
			this.bytes = bytes;
		}
	}

	final Map<String, List<String>> fields = new LinkedHashMap<>();
	final List<Part> files = new ArrayList<>();

	Form(HttpExchange exchange) throws Exception {
		parseQuery(exchange.getRequestURI().getRawQuery());
		byte[] body = readAll(exchange.getRequestBody());
		String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
		if (body.length == 0 || contentType == null) {
			return;
		}
		if (contentType.toLowerCase().startsWith("multipart/form-data")) {
			String boundary = contentType.substring(contentType.indexOf("boundary=") + 9).replace("\"", "").trim();
			parseMultipart(body, boundary);
		} else if (contentType.toLowerCase().startsWith("application/x-www-form-urlencoded")) {
			parseQuery(new String(body, StandardCharsets.UTF_8));
		}
	}

	/** The first value of a field; null when absent, empty or the text "null". */
	String get(String name) {
		List<String> values = fields.get(name);
		if (values == null || values.isEmpty()) {
			return null;
		}
		String v = values.get(0);
		return v.isEmpty() || v.equals("null") ? null : v;
	}

	List<String> getAll(String name) {
		List<String> values = fields.get(name);
		return values == null ? new ArrayList<String>() : values;
	}

	private void put(String name, String value) {
		fields.computeIfAbsent(name, k -> new ArrayList<>()).add(value);
	}

	private void parseQuery(String query) {
		if (query == null) {
			return;
		}
		for (String pair : query.split("&")) {
			if (pair.isEmpty()) {
				continue;
			}
			int eq = pair.indexOf('=');
			String name = eq < 0 ? pair : pair.substring(0, eq);
			String value = eq < 0 ? "" : pair.substring(eq + 1);
			put(decode(name), decode(value));
		}
	}

	private static String decode(String s) {
		try {
			return URLDecoder.decode(s, "UTF-8");
		} catch (Exception e) {
			return s;
		}
	}

	private void parseMultipart(byte[] body, String boundary) {
		byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		int pos = indexOf(body, delimiter, 0);
		while (pos >= 0) {
			int start = pos + delimiter.length;
			if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
				break;
			}
			start += 2; // CRLF after the delimiter
			int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
			int next = indexOf(body, ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1), headersEnd);
			if (headersEnd < 0 || next < 0) {
				break;
			}
			String headers = new String(body, start, headersEnd - start, StandardCharsets.UTF_8);
			byte[] content = Arrays.copyOfRange(body, headersEnd + 4, next);
			String name = attribute(headers, "name");
			String fileName = attribute(headers, "filename");
			if (fileName != null) {
				files.add(new Part(name, fileName, content));
			} else if (name != null) {
				put(name, new String(content, StandardCharsets.UTF_8));
			}
			pos = next + 2;
		}
	}

	/** The value of name="…" in the Content-Disposition header of a part. */
	private static String attribute(String headers, String attr) {
		for (String line : headers.split("\r\n")) {
			if (!line.toLowerCase().startsWith("content-disposition")) {
				continue;
			}
			for (String item : line.split(";")) {
				item = item.trim();
				if (item.startsWith(attr + "=")) {
					return item.substring(attr.length() + 1).replace("\"", "");
				}
			}
		}
		return null;
	}

	private static int indexOf(byte[] data, byte[] pattern, int from) {
		if (from < 0) {
			return -1;
		}
		outer:
		for (int i = from; i <= data.length - pattern.length; i++) {
			for (int j = 0; j < pattern.length; j++) {
				if (data[i + j] != pattern[j]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}

	static byte[] readAll(InputStream in) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int n;
		while ((n = in.read(buffer)) > 0) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}
}
