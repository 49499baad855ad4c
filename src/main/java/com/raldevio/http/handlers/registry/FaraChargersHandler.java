/*
 * Serves the chargers registry page. get fills the table template from the "/registry/chargers"
 * entry of FaraApiServlet's EntityMap, inserts the shared header, passes the page to ho and marks
 * the request handled.
 */
package com.raldevio.http.handlers.registry;

import com.raldevio.http.handlers.FaraAccessHandler;
import com.raldevio.http.servlets.FaraApiServlet;

import javax.servlet.http.HttpServletResponse;

public class FaraChargersHandler extends FaraAccessHandler {
	public static final String name = "/registry/chargers";


	public FaraChargersHandler() {
		super(name);
	}


	@Override
	public void get() {
		String tableControl = FaraApiServlet.createTableControl(name);
		String page = FaraApiServlet.applyHeader(tableControl);

		ho(page);
		System.out.println(page);
		response.setStatus(HttpServletResponse.SC_OK);
		baseRequest.setHandled(true);
	}

}
