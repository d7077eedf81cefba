/*
 * Describes one field of a report type as a tree node: its type, its flags, its child detail types
 * and a list of name/value constraints looked up by name. findConstraint scans the constraints,
 * and constraintEquals builds on it, so both follow the same first-match and null-name rules.
 */
package com.selriria.library.domain;

import java.util.ArrayList;
import java.util.List;

/**
 * A field of a report type. The root of a report type is of type "outline"; child detail types
 * are its fields (or the options of a select/menu).
 */
public class DetailType {

	private Long id;
	private String name;
	private String description;
	private String type;
	private String subType;
	private String refersTo;
	private String filterFrom;
	private String suggested;
	private String value;
	/**
	 * Boxed, so it stays null until set, unlike the primitive flags below, which start as false.
	 */
	private Boolean required;
	/**
	 * Starts as FALSE rather than null, so callers unboxing it get false until it is set;
	 * setFilterFollowing(null) removes that guarantee.
	 */
	private Boolean filterFollowing = Boolean.FALSE;
	private boolean phone;
	private boolean displayOnly;
	private boolean fromOwner;
	private boolean hideInCreate;
	private boolean hideInEdit;
	/**
	 * Both lists start empty, so tree walks and findConstraint work on a freshly built node.
	 */
	private List<DetailType> detailTypes = new ArrayList<DetailType>();
	private List<Constraint> constraints = new ArrayList<Constraint>();

	public DetailType() {
	}

	/**
	 * The value of the named constraint, or null.
	 */
	public String findConstraint(String name) {
		// Linear scan in list order, so with duplicate names the first match wins. A null name
		// throws a NullPointerException, because equals is called on it. A constraint whose own
		// name is null simply never matches.
		for (Constraint c : constraints) {
			if (name.equals(c.getName())) {
				return c.getValue();
			}
		}
		return null;
	}

	/**
	 * True only when the constraint exists and its value equals the given one. A missing
	 * constraint gives false even for a null value: constraintEquals("display", null) is false
	 * when there is no display constraint.
	 */
	public boolean constraintEquals(String name, String value) {
		String v = findConstraint(name);
		return v != null && v.equals(value);
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getSubType() {
		return subType;
	}

	public void setSubType(String subType) {
		this.subType = subType;
	}

	public String getRefersTo() {
		return refersTo;
	}

	public void setRefersTo(String refersTo) {
		this.refersTo = refersTo;
	}

	public String getFilterFrom() {
		return filterFrom;
	}

	public void setFilterFrom(String filterFrom) {
		this.filterFrom = filterFrom;
	}

	public String getSuggested() {
		return suggested;
	}

	public void setSuggested(String suggested) {
		this.suggested = suggested;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public Boolean getRequired() {
		return required;
	}

	public void setRequired(Boolean required) {
		this.required = required;
	}

	public Boolean getFilterFollowing() {
		return filterFollowing;
	}

	public void setFilterFollowing(Boolean filterFollowing) {
		this.filterFollowing = filterFollowing;
	}

	public boolean getPhone() {
		return phone;
	}

	public void setPhone(boolean phone) {
		this.phone = phone;
	}

	public boolean getDisplayOnly() {
		return displayOnly;
	}

	public void setDisplayOnly(boolean displayOnly) {
		this.displayOnly = displayOnly;
	}

	public boolean getFromOwner() {
		return fromOwner;
	}

	public void setFromOwner(boolean fromOwner) {
		this.fromOwner = fromOwner;
	}

	public boolean isHideInCreate() {
		return hideInCreate;
	}

	public void setHideInCreate(boolean hideInCreate) {
		this.hideInCreate = hideInCreate;
	}

	public boolean isHideInEdit() {
		return hideInEdit;
	}

	public void setHideInEdit(boolean hideInEdit) {
		this.hideInEdit = hideInEdit;
	}

	public List<DetailType> getDetailTypes() {
		return detailTypes;
	}

	public void setDetailTypes(List<DetailType> detailTypes) {
		this.detailTypes = detailTypes;
	}

	public List<Constraint> getConstraints() {
		return constraints;
	}

	public void setConstraints(List<Constraint> constraints) {
		this.constraints = constraints;
	}
}
