/*
 * Callback pair for a zoom animation, reporting a scale with an x, y point and then completion.
 */
package com.zalraria.polites;

public interface ZoomAnimationListener {
	public void onZoom(float scale, float x, float y);
	
	public void onComplete();
}
