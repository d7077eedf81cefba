/*
 * Holds the parts of an address as strings and converts them to and from a small XML form. factory
 * parses the root's child elements into fields by name, and toXML writes the fields back in FIELDS
 * order, leaving out null ones. get and set map a field name onto its field, so FIELDS, get and
 * set must list the same names. toString builds a one-line display form, blank tells whether there
 * is a street or a full pair of coordinates, and getLatLng turns the coordinates into a map point.
 */
package com.selriria.library.domain;

import android.util.Log;

import com.google.android.gms.maps.model.LatLng;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.ByteArrayInputStream;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * The address of a Location detail, kept in the detail's value as
 * &lt;address&gt;&lt;streetNumber/&gt;&lt;streetName/&gt;...&lt;/address&gt;.
 */
public class Address {
	private static final String TAG = Address.class.toString();

	/**
	 * Every name here must also be handled in get, which returns copyFrom for any name it does not
	 * match.
	 */
	private static final String[] FIELDS = { "streetNumber", "streetName", "street", "city", "state", "zipCode",
			"latitude", "longitude", "copyFrom" };

	private String streetNumber;
	private String streetName;
	private String street;
	private String city;
	private String state;
	private String zipCode;
	private String latitude;
	private String longitude;
	private String copyFrom;

	public Address() {
	}

	/**
	 * Reads the XML form written by toXML. A null, blank or unreadable value gives a blank
	 * Address.
	 */
	public static Address factory(String xml) {
		Address address = new Address();
		// No parse is tried on null or blank input, so every field stays null.
		if (xml == null || xml.trim().equals("")) {
			return address;
		}
		try {
			// The whole document is parsed before any field is set, so a parse failure leaves
			// every field null.
			Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(new ByteArrayInputStream(xml.trim().getBytes("UTF-8"))).getDocumentElement();
			NodeList children = root.getChildNodes();
			for (int i = 0; i < children.getLength(); i++) {
				Node n = children.item(i);
				// Text and other non-element nodes are skipped. A name that set does not know is
				// ignored, and a repeated element overwrites the earlier one; for example, two
				// city elements keep the second.
				if (n.getNodeType() == Node.ELEMENT_NODE) {
					address.set(n.getNodeName(), n.getTextContent());
				}
			}
		} catch (Exception e) {
			// The failure is only logged; the caller still gets an Address and cannot tell it
			// apart from an empty one.
			Log.e(TAG, "unreadable address: " + e.toString());
		}
		return address;
	}

	public String toXML() {
		StringBuilder sb = new StringBuilder("<address>");
		for (String field : FIELDS) {
			String v = get(field);
			// Empty strings are still written, as empty elements, and factory reads them back as
			// empty strings.
			if (v != null) {
				sb.append('<').append(field).append('>').append(escape(v)).append("</").append(field).append('>');
			}
		}
		sb.append("</address>");
		return sb.toString();
	}

	/**
	 * One line: "number streetName" (or street), then ",city,state zip" with a space before each
	 * part present, e.g. "12 Main St, Tucson, AZ 85701"; an address with only a street name
	 * "unknown" gives "unknown,,".
	 */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		// streetName wins over street, and streetNumber is used only with streetName; for example,
		// number "12" and street "Main St" with no streetName gives "Main St,,".
		if (!empty(streetName)) {
			if (!empty(streetNumber)) {
				sb.append(streetNumber).append(' ');
			}
			sb.append(streetName);
		} else if (!empty(street)) {
			sb.append(street);
		}
		// Both commas are always written, so an address with every field empty gives ",,".
		sb.append(',');
		if (!empty(city)) {
			sb.append(' ').append(city);
		}
		sb.append(',');
		// Missing parts become empty strings and trim drops the space between them; for example,
		// state "AZ" with no zip gives "AZ".
		String stateZip = ((empty(state) ? "" : state) + " " + (empty(zipCode) ? "" : zipCode)).trim();
		if (stateZip.length() > 0) {
			sb.append(' ').append(stateZip);
		}
		return sb.toString();
	}

	/**
	 * No street and no coordinates.
	 */
	public boolean blank() {
		// Coordinates count only as a pair, so a latitude without a longitude still leaves the
		// address blank.
		return empty(street) && empty(streetName) && (empty(latitude) || empty(longitude));
	}

	/**
	 * The coordinates, or null when they are missing or not numbers.
	 */
	public LatLng getLatLng() {
		try {
			// A null coordinate makes parseDouble throw, just as text that is not a number does,
			// and both cases end in null.
			return new LatLng(Double.parseDouble(latitude), Double.parseDouble(longitude));
		} catch (Exception e) {
			return null;
		}
	}

	private static boolean empty(String s) {
		return s == null || s.trim().equals("");
	}

	private static String escape(String s) {
		// & is replaced first so that the entities added for < and > are not escaped a second
		// time.
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	private String get(String field) {
		if (field.equals("streetNumber")) return streetNumber;
		if (field.equals("streetName")) return streetName;
		if (field.equals("street")) return street;
		if (field.equals("city")) return city;
		if (field.equals("state")) return state;
		if (field.equals("zipCode")) return zipCode;
		if (field.equals("latitude")) return latitude;
		if (field.equals("longitude")) return longitude;
		return copyFrom;
	}

	private void set(String field, String value) {
		// Names not listed here change nothing.
		if (field.equals("streetNumber")) streetNumber = value;
		else if (field.equals("streetName")) streetName = value;
		else if (field.equals("street")) street = value;
		else if (field.equals("city")) city = value;
		else if (field.equals("state")) state = value;
		else if (field.equals("zipCode")) zipCode = value;
		else if (field.equals("latitude")) latitude = value;
		else if (field.equals("longitude")) longitude = value;
		else if (field.equals("copyFrom")) copyFrom = value;
	}

	public String getStreetNumber() {
		return streetNumber;
	}

	public void setStreetNumber(String streetNumber) {
		this.streetNumber = streetNumber;
	}

	public String getStreetName() {
		return streetName;
	}

	public void setStreetName(String streetName) {
		this.streetName = streetName;
	}

	public String getStreet() {
		return street;
	}

	public void setStreet(String street) {
		this.street = street;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public String getState() {
		return state;
	}

	public void setState(String state) {
		this.state = state;
	}

	public String getZipCode() {
		return zipCode;
	}

	public void setZipCode(String zipCode) {
		this.zipCode = zipCode;
	}

	public String getLatitude() {
		return latitude;
	}

	public void setLatitude(String latitude) {
		this.latitude = latitude;
	}

	public String getLongitude() {
		return longitude;
	}

	public void setLongitude(String longitude) {
		this.longitude = longitude;
	}

	public String getCopyFrom() {
		return copyFrom;
	}

	public void setCopyFrom(String copyFrom) {
		this.copyFrom = copyFrom;
	}
}
