/*
 * Serves the charger status page in the registry area. get builds the table from the
 * "/registry/stodvastada" ChargerStatusEntity and adds the header, then applyRenders attaches a
 * render callback to the status column before the page goes to ho.
 */
package com.raldevio.http.handlers.registry;

import com.raldevio.http.handlers.FaraAccessHandler;
import com.raldevio.http.servlets.FaraApiServlet;

import javax.servlet.http.HttpServletResponse;

public class FaraStodvaStadaRegistryHandler extends FaraAccessHandler {
	public static final String name = "/registry/stodvastada";


	public FaraStodvaStadaRegistryHandler() {
		super(name);
	}


	@Override
	public void get() {
		String tableControl = FaraApiServlet.createTableControl(name);
		String page = FaraApiServlet.applyHeader(tableControl);
		page = applyRenders(page);
		ho(page);
		response.setStatus(HttpServletResponse.SC_OK);
		baseRequest.setHandled(true);
	}
	

	// Appends a render function to the status column definition
	private String applyRenders(String html) {
		StringBuilder sb = new StringBuilder();
		
		sb.append(", render: function( data, type, full, meta) {");
		sb.append("return 'hi'");
		sb.append("}");
		
		String source 	= "{'data' : 'Staða', 'title':'Staða'";
		String target 	= source + sb;
		
		// replace edits every exact match of source, so the template must spell the column
		// definition with exactly these spaces and single quotes; otherwise the page comes back
		// unchanged.
		return html.replace(source, target);
	}

}
