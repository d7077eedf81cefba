package com.selriria.library.domain;

/**
 * A name/value setting of a detail type (e.g. minuteInterval, display, startBlank).
 */
public class Constraint {

	private String name;
	private String value;

	public Constraint() {
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
}
