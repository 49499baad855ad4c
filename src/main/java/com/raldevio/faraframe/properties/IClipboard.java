/*
 * Declares the three clipboard actions, cut, copy and paste, taking no arguments.
 */
package com.raldevio.faraframe.properties;

public interface IClipboard {

	public void cut();

	public void copy();

	public void paste();

}
