/*
 * Serializable wrapper around one image file path, so a list of them fits in a Bundle.
 */
package com.zalraria.photoselector.model;

import java.io.Serializable;

/**
 * 选中的一张图片
 */
public class PhotoModel implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Final and set once; the path is stored exactly as given.
	 */
	private final String originalPath;

	public PhotoModel(String originalPath) {
		this.originalPath = originalPath;
	}

	public String getOriginalPath() {
		return originalPath;
	}
}
