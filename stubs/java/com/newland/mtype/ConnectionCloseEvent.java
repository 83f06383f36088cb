/* Stand-in for the Newland ME reader SDK (com.newland.*): the connection-closed event. */
package com.newland.mtype;

public class ConnectionCloseEvent {

	private final Throwable exception;

	public ConnectionCloseEvent(Throwable exception) {
		this.exception = exception;
	}

	public Throwable getException() {
		return exception;
	}
}
