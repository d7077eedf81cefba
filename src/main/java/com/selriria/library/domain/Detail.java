/*
 * A plain bean for one detail's value in a report. A detail can hold nested details, which makes a
 * tree; Report.findRefersTo walks that tree depth-first through getDetails.
 */
package com.selriria.library.domain;

import java.util.ArrayList;
import java.util.List;

/**
 * The value of one detail type in a report; nested details hold the instances of a Multiple.
 */
public class Detail {

	private String detailType;
	private String name;
	private String value;
	/**
	 * Holds the id of a record this detail points at; Report.findRefersTo compares it with equals
	 * against a report id.
	 */
	private String refersTo;
	private String audioClip;
	private String placeholderReportId;
	/**
	 * Starts as an empty list, so recursive walks can loop over it without a null check; passing
	 * null to setDetails would break those walks.
	 */
	private List<Detail> details = new ArrayList<Detail>();

	public Detail() {
	}

	public String getDetailType() {
		return detailType;
	}

	public void setDetailType(String detailType) {
		this.detailType = detailType;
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

	public String getRefersTo() {
		return refersTo;
	}

	public void setRefersTo(String refersTo) {
		this.refersTo = refersTo;
	}

	public String getAudioClip() {
		return audioClip;
	}

	public void setAudioClip(String audioClip) {
		this.audioClip = audioClip;
	}

	public String getPlaceholderReportId() {
		return placeholderReportId;
	}

	public void setPlaceholderReportId(String placeholderReportId) {
		this.placeholderReportId = placeholderReportId;
	}

	public List<Detail> getDetails() {
		return details;
	}

	public void setDetails(List<Detail> details) {
		this.details = details;
	}
}
