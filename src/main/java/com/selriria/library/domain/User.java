package com.selriria.library.domain;

/**
 * A user who may perform reports of a type; shown by name in the performer spinner.
 */
public class User {

	private String id;
	private String name;

	public User() {
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	@Override
	public String toString() {
		return name;
	}
}
