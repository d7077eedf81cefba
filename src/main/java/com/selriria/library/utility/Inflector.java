package com.selriria.library.utility;

import java.util.Locale;

/**
 * Plural forms of English nouns.
 */
public class Inflector {

	private static final Inflector INSTANCE = new Inflector();

	private Inflector() {
	}

	public static Inflector getInstance() {
		return INSTANCE;
	}

	/**
	 * "city" gives "cities", "box" gives "boxes", "day" gives "days", "Report" gives "Reports".
	 */
	public String pluralize(String word) {
		if (word == null || word.trim().length() == 0) {
			return word;
		}
		String lower = word.toLowerCase(Locale.US);
		if (lower.endsWith("y") && lower.length() > 1 && "aeiou".indexOf(lower.charAt(lower.length() - 2)) < 0) {
			return word.substring(0, word.length() - 1) + "ies";
		}
		if (lower.endsWith("s") || lower.endsWith("x") || lower.endsWith("z") || lower.endsWith("ch") || lower.endsWith("sh")) {
			return word + "es";
		}
		return word + "s";
	}
}
