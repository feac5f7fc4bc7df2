/*
 * Stand-in for the MagicWindow SDK's share item (not served here): title, text, image path and
 * url of what is shared.
 */
package com.lorvirex.share.domain;

public class b {
	private final String title;
	private final String text;
	private final String imagePath;
	private final String url;

	public b(String title, String text, String imagePath, String url) {
		this.title = title;
		this.text = text;
		this.imagePath = imagePath;
		this.url = url;
	}

	public String a() {
		return title;
	}

	public String b() {
		return text;
	}

	public String c() {
		return imagePath;
	}

	public String e() {
		return url;
	}
}
