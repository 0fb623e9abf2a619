package com.bramelin.reader.lib.model;

/**
 * Website link button of the issue list, read from the dynamic config file. labelColor is a colour
 * string for Color.parseColor and image the key of a DynamicImage.
 */
public class WebsiteButton {

	private String title;
	private String image;
	private String url;
	private String labelColor;

	public String getTitle() { return title; }
	public String getImage() { return image; }
	public String getUrl() { return url; }
	public String getLabelColor() { return labelColor; }

	public void setTitle(String title) { this.title = title; }
	public void setImage(String image) { this.image = image; }
	public void setUrl(String url) { this.url = url; }
	public void setLabelColor(String labelColor) { this.labelColor = labelColor; }
}
