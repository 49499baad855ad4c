/*
 * Serves the sensors page: a GET takes the table control the API servlet builds for this path,
 * adds the shared header, outputs it with status 200 and marks the request handled.
 */
package com.raldevio.http.farsyn.handlers;

import com.raldevio.faranet.FaraWebBaseHandler;
import com.raldevio.http.farsyn.servlets.FarsynApiServlet;

import javax.servlet.http.HttpServletResponse;

public class FarsynSensorsHandler extends FaraWebBaseHandler {

	public static final String name = "/maelar";

	public FarsynSensorsHandler() {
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
