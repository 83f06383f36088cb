/*
 * One-method callback carrying an int code and an arbitrary payload object.
 */
package com.zalraria.ui;

public interface FragmentHandlerListener {
	public void handler(int what , Object object);
}
