/*
 * Pairs a Jetty servlet holder with a name in two final public fields.
 */
package com.raldevio.faranet;

import org.eclipse.jetty.servlet.ServletHolder;

public class FaraServlet {

	public final ServletHolder servlet;
	public final String name;

	public FaraServlet(String cp, String name, ServletHolder servlet) {
		this.servlet = servlet;
		this.name = name;
	}

}
