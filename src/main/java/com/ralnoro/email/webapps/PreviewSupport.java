/*
 * Holds the string parameters of a preview request as bean properties, each with a plain getter
 * and setter. Every field is null until its setter is called, and none of the values are checked
 * or converted here.
 */
package com.ralnoro.email.webapps;

public class PreviewSupport  extends AbstractSupport {
	
	private String name;

	private String paddr;

	private String monum;

	private String htmlmail;

	private String textmail;

	private String mobile;

	private String aol;

	private String multipart;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPaddr() {
		return paddr;
	}

	public void setPaddr(String paddr) {
		this.paddr = paddr;
	}

	public String getMonum() {
		return monum;
	}

	public void setMonum(String monum) {
		this.monum = monum;
	}

	public String getHtmlmail() {
		return htmlmail;
	}

	public void setHtmlmail(String htmlmail) {
		this.htmlmail = htmlmail;
	}

	public String getTextmail() {
		return textmail;
	}

	public void setTextmail(String textmail) {
		this.textmail = textmail;
	}

	public String getMobile() {
		return mobile;
	}

	public void setMobile(String mobile) {
		this.mobile = mobile;
	}

	public String getAol() {
		return aol;
	}

	public void setAol(String aol) {
		this.aol = aol;
	}

	public String getMultipart() {
		return multipart;
	}

	public void setMultipart(String multipart) {
		this.multipart = multipart;
	}

	}
