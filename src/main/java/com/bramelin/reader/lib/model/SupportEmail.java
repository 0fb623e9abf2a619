package com.bramelin.reader.lib.model;

/**
 * One support contact from the dynamic config file: the label shown in settings and its address.
 */
public class SupportEmail {

	private String label;
	private String email;

	public SupportEmail(String label, String email) {
		this.label = label;
		this.email = email;
	}

	public String getLabel() { return label; }
	public String getEmail() { return email; }
}
