/*
 * Serves the charging usage view. get fills the ChargerTransactions.Html template from the
 * "/views/notkun" TransactionEntity instead of the generic table template, inserts the header and
 * passes the page to ho.
 */
package com.raldevio.http.handlers.views;

import com.raldevio.http.handlers.FaraAccessHandler;
import com.raldevio.http.servlets.FaraApiServlet;

import javax.servlet.http.HttpServletResponse;

public class FaraUsageHandler extends FaraAccessHandler {
	public static final String name = "/views/notkun";


	public FaraUsageHandler() {
		super(name);
	}


	@Override
	public void get() {
		String tableControl = FaraApiServlet.createChargerUsageControl(name);
		String page = FaraApiServlet.applyHeader(tableControl);
		ho(page);
		response.setStatus(HttpServletResponse.SC_OK);
		baseRequest.setHandled(true);;
	}

}
