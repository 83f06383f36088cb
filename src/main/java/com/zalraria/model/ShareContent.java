/*
 * Bean holding a title, text and image address for sharing, all strings set through setters.
 */
package com.zalraria.model;

/** 分享内容 */
public class ShareContent {
	private String title;
	private String content;
	/**
	 * Stored as a string; nothing here checks that it is a valid URL.
	 */
	private String imageUrl;

	public String getTitle() {
		return title;
	}
	public String getContent() {
		return content;
	}
	public String getImageUrl() {
		return imageUrl;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public void setContent(String content) {
		this.content = content;
	}
	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}
}
