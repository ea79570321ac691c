package com.fenlefen.common.apiserver.model;

import java.util.Map;

import org.codehaus.jackson.annotate.JsonAnySetter;

/**
 * The JSON body of a request to create an application. Other string properties
 * become the application's tags; other properties (such as the "apis" that API
 * management takes) are not used here.
 */
public class ApplicationRequest {
	private String name;
	private String description;
	private String organizationId;
	private String phone;
	private String email;
	private final Tags tags = new Tags();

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

	public String getOrganizationId() {
		return organizationId;
	}

	public void setOrganizationId(String organizationId) {
		this.organizationId = organizationId;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public Map<String, String> getTags() {
		return tags;
	}

	@JsonAnySetter
	public void setTag(String key, Object value) {
		if (value instanceof String) {
			tags.put(key, (String) value);
		}
	}
}
