/*
 * Serves the light change history page: a GET builds the table view for this path with the API
 * servlet's helpers, adds the shared header, outputs it with status 200 and marks the request
 * handled.
 */
package com.raldevio.http.farsyn.handlers;

import com.raldevio.faranet.FaraWebBaseHandler;
import com.raldevio.http.farsyn.servlets.FarsynApiServlet;

import javax.servlet.http.HttpServletResponse;

public class FarsynLightHistoryHandler extends FaraWebBaseHandler {

	public static final String name = "/ljosabreyting";

	public FarsynLightHistoryHandler() {
		super(name);
	}

	@Override
	public void get() {
		String html = FarsynApiServlet.createTableView(name);

		html = FarsynApiServlet.applyHeader(html);

		ho(html);
		response.setStatus(HttpServletResponse.SC_OK);
		baseRequest.setHandled(true);
	}

}
