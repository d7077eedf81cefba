package com.selriria.library.domain;

/**
 * A photo of a report: its file name on the server and the orientation it was taken in.
 */
public class Photo {

	private String name;
	private String orientation;

	public Photo() {
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getOrientation() {
		return orientation;
	}

	public void setOrientation(String orientation) {
		this.orientation = orientation;
	}
}
