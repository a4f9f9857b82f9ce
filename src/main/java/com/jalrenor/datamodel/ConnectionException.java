/*
 * Checked exception for connection failures, taking no detail, a message, or a message and a
 * cause.
 */
package com.jalrenor.datamodel;

public class ConnectionException extends Exception {
	private static final long serialVersionUID = -2837651264739421357L;

	public ConnectionException() { super(); }
	public ConnectionException(String msg) { super(msg); }
	public ConnectionException(String msg, Throwable e) { super(msg, e); }
}
