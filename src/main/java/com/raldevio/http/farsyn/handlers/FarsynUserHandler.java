/*
 * Serves the users page the same way as the other table pages, but extends the access handler base
 * class rather than the plain web base handler.
 */
package com.raldevio.http.farsyn.handlers;

import com.raldevio.http.farsyn.servlets.FarsynApiServlet;
import com.raldevio.http.handlers.FaraAccessHandler;

import javax.servlet.http.HttpServletResponse;

public class FarsynUserHandler extends FaraAccessHandler {

	public static final String name = "/notendur";

	public FarsynUserHandler() {
		super(name);
	}

	@Override
	public void get() {

		String html = FarsynApiServlet.createTableControl(name);

		html = FarsynApiServlet.applyHeader(html);

		ho(html);
		response.setStatus(HttpServletResponse.SC_OK);
		baseRequest.setHandled(true);
	}

}
