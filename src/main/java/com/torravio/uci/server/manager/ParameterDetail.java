/*
 * Holds one parameter's name, description, value, expected Java class and mandatory flag, plus a
 * domain list of allowed values. Each domain entry is a map with keys VALUE and DESCRIPTION, added
 * through addDomainValue.
 */
package com.torravio.uci.server.manager;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ParameterDetail implements Serializable {
	private String name;
	private String description;
	private String value;
	private List<Map<String, String>> domain;
	private Class dataType;
	private boolean mandatory;

	private static final long serialVersionUID = 1L;

	public ParameterDetail(String pName, String pDescription, Class pDataType, boolean pMandatory) {
		// The shorter constructor delegates with an empty string as the value.
		this(pName, pDescription, "", pDataType, pMandatory);
	}

	public ParameterDetail(String pName, String pDescription, String pValue, Class pDataType, boolean pMandatory) {
		this.mandatory = pMandatory;
		this.name = pName;
		this.description = pDescription;
		this.value = pValue;
		// The domain starts as an empty list so addDomainValue works without calling setDomain
		// first.
		this.domain = new ArrayList<Map<String, String>>();
		this.dataType = pDataType;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setValue(String value) {
		this.value = value;
	}

	/**
	 * Replaces the list; later addDomainValue calls append to the given list, which must accept
	 * additions.
	 */
	public void setDomain(List<Map<String, String>> domain) {
		this.domain = domain;
	}

	public void setDataType(Class dataType) {
		this.dataType = dataType;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setMandatory(boolean mandatory) {
		this.mandatory = mandatory;
	}

	public String getDescription() {
		return description;
	}

	public String getValue() {
		return value;
	}

	/**
	 * Returns the stored list itself with a raw type, so changes made through it alter this
	 * object's domain.
	 */
	public List getDomain() {
		return domain;
	}

	public Class getDataType() {
		return dataType;
	}

	public String getName() {
		return name;
	}

	public boolean isMandatory() {
		return mandatory;
	}

	/**
	 * Each call appends a new map; values are not checked for duplicates, so adding the same value
	 * twice gives two entries.
	 */
	public void addDomainValue(String pValue, String pDescription) throws Exception {
		Map<String, String> m = new HashMap<String, String>();
		m.put("DESCRIPTION", pDescription);
		m.put("VALUE", pValue);
		this.domain.add(m);
	}
}
