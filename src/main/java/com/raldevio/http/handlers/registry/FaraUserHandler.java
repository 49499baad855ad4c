/*
 * Serves the users registry page. get fills the table template from the "/registry/users"
 * RowEntity backed by Users.csv, inserts the shared header, passes the page to ho and marks the
 * request handled.
 */
package com.raldevio.http.handlers.registry;

import com.raldevio.http.handlers.FaraAccessHandler;
import com.raldevio.http.servlets.FaraApiServlet;

import javax.servlet.http.HttpServletResponse;

public class FaraUserHandler extends FaraAccessHandler {
	public static final String name = "/registry/users";


	public FaraUserHandler() {
		super(name);
	}


	@Override
	public void get() {
		String tableControl = FaraApiServlet.createTableControl(name);
		String page = FaraApiServlet.applyHeader(tableControl);

		ho(page);
		response.setStatus(HttpServletResponse.SC_OK);
		baseRequest.setHandled(true);;
	}

}
