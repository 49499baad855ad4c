/*
 * Receives progress numbers with messages, a nested path of steps, and operation names.
 */
package com.raldevio.faraframe.util;

public interface StatusListener {
	public void update(int progress, String msg);

	public void pushPath(String msg);

	public void popPath();

	public void setOperationName(String name);
}
