/*
 * Immutable pair of a card label and an int resource id.
 */
package com.zalraria.model;

/** 首页功能卡片：名称和图片 */
public class HomeCardBean {
	private String name;
	/**
	 * An Android resource id for the card's image.
	 */
	private int resId;

	public HomeCardBean(String name, int resId) {
		this.name = name;
		this.resId = resId;
	}

	public String getName() {
		return name;
	}
	public int getResId() {
		return resId;
	}
}
