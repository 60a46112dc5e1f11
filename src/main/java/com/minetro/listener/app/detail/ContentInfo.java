/*
 * Holds one parsed item for the detail screen: header, title, body, target URL, an extra string, a
 * keep-read flag and, for weather, parallel lists of HTML blocks and icon names. It is a plain
 * bean filled by setters.
 */
package com.minetro.listener.app.detail;

import java.util.ArrayList;

public class ContentInfo {
	private String header;
	private String title;
	private String content;
	/**
	 * Used for weather: one HTML block per forecast, at the same index as its entry in icon.
	 */
	private ArrayList<String> content_wea;
	private String id;
	private String url;
	private String extra;
	private int keepRead;
	private ArrayList<String> icon;

	public String getHeader() {
		return header;
	}

	public void setHeader(String header) {
		this.header = header;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getContent() {
		// Both null and a literal "-" come out as "-", so callers always get a non-null body and
		// one marker for empty content.
		if(content != null && !content.equals("-"))
			return content;
		else
			return "-";
	}
	
	public ArrayList<String> getContentWeather() {
		return content_wea;
	}

	public void setContentWeather(ArrayList<String> content_wea) {
		this.content_wea = content_wea;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getID() {
		return id;
	}

	public void setID(String id) {
		this.id = id;
	}

	public String getURL() {
		return url;
	}

	public void setURL(String url) {
		this.url = url;
	}

	public String getExtra() {
		return extra;
	}

	public void setExtra(String extra) {
		this.extra = extra;
	}

	public int getKeepRead() {
		return keepRead;
	}

	public void setKeepRead(int keepRead) {
		this.keepRead = keepRead;
	}

	public ArrayList<String> getIcon() {
		return icon;
	}

	public void setIcon(ArrayList<String> icon) {
		this.icon = icon;
	}

}
