// Stand-in for the reporting server (app_order_url): an XML element tree in the format the app's Parser reads.
package standin.server;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;

/**
 * One XML element: a name, text, and child elements. Written as {@code <name>text</name>} or
 * {@code <name><child>…</child></name>}, without declaration or whitespace.
 */
final class Node {
	final String name;
	String text;
	final List<Node> children = new ArrayList<>();

	Node(String name) {
		this.name = name;
	}

	Node(String name, String text) {
		this.name = name;
		this.text = text;
	}

	/** Adds a child element; returns this node. */
	Node add(Node child) {
		children.add(child);
		return this;
	}

	/** Adds a scalar child element unless the value is null; returns this node. */
	Node add(String childName, Object value) {
		if (value != null) {
			children.add(new Node(childName, value.toString()));
		}
		return this;
	}

	Node child(String childName) {
		for (Node c : children) {
			if (c.name.equals(childName)) {
				return c;
			}
		}
		return null;
	}

	List<Node> all(String childName) {
		List<Node> list = new ArrayList<>();
		for (Node c : children) {
			if (c.name.equals(childName)) {
				list.add(c);
			}
		}
		return list;
	}

	/** Text of the named child, or null. */
	String get(String childName) {
		Node c = child(childName);
		return c == null ? null : c.text;
	}

	/** Sets the text of the named child, adding it at the end when absent; null removes it. */
	void set(String childName, String value) {
		Node c = child(childName);
		if (value == null) {
			children.remove(c);
		} else if (c == null) {
			children.add(new Node(childName, value));
		} else {
			c.text = value;
		}
	}

	/** A copy of this node without the named children. */
	Node without(String... names) {
		Node copy = new Node(name, text);
		outer:
		for (Node c : children) {
			for (String n : names) {
				if (c.name.equals(n)) {
					continue outer;
				}
			}
			copy.children.add(c);
		}
		return copy;
	}

	String toXml() {
		StringBuilder sb = new StringBuilder();
		write(sb);
		return sb.toString();
	}

	void write(StringBuilder sb) {
		sb.append('<').append(name).append('>');
		if (children.isEmpty()) {
			escape(sb, text == null ? "" : text);
		} else {
			for (Node c : children) {
				c.write(sb);
			}
		}
		sb.append("</").append(name).append('>');
	}

	static void escape(StringBuilder sb, String s) {
		for (int i = 0; i < s.length(); i++) {
			char ch = s.charAt(i);
			if (ch == '&') {
				sb.append("&amp;");
			} else if (ch == '<') {
				sb.append("&lt;");
			} else if (ch == '>') {
				sb.append("&gt;");
			} else {
				sb.append(ch);
			}
		}
	}

	static Node parse(File file) throws Exception {
		return parse(Files.readAllBytes(file.toPath()));
	}

	static Node parse(String xml) throws Exception {
		return parse(xml.getBytes("UTF-8"));
	}

	/**
	 * Attributes become child elements (before the element children). An element's text is its
	 * own text and CDATA; with element children present it is trimmed (indentation).
	 */
	static Node parse(byte[] xml) throws Exception {
		DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
		f.setCoalescing(true);
		Element root = f.newDocumentBuilder().parse(new ByteArrayInputStream(xml)).getDocumentElement();
		return from(root);
	}

	private static Node from(Element e) {
		Node n = new Node(e.getTagName());
		NamedNodeMap attrs = e.getAttributes();
		for (int i = 0; i < attrs.getLength(); i++) {
			Attr a = (Attr) attrs.item(i);
			n.children.add(new Node(a.getName(), a.getValue()));
		}
		StringBuilder text = new StringBuilder();
		boolean elements = false;
		NodeList list = e.getChildNodes();
		for (int i = 0; i < list.getLength(); i++) {
			org.w3c.dom.Node c = list.item(i);
			if (c.getNodeType() == org.w3c.dom.Node.ELEMENT_NODE) {
				n.children.add(from((Element) c));
				elements = true;
			} else if (c.getNodeType() == org.w3c.dom.Node.TEXT_NODE
					|| c.getNodeType() == org.w3c.dom.Node.CDATA_SECTION_NODE) {
				text.append(c.getNodeValue());
			}
		}
		n.text = elements ? text.toString().trim() : text.toString();
		return n;
	}
}
