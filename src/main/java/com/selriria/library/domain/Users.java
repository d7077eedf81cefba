package com.selriria.library.domain;

import java.util.ArrayList;
import java.util.List;

/**
 * The users of a report type; the performers are offered when a report is assigned.
 */
public class Users {

	private List<User> performers = new ArrayList<User>();

	public Users() {
	}

	public List<User> getPerformers() {
		return performers;
	}

	public void setPerformers(List<User> performers) {
		this.performers = performers;
	}
}
