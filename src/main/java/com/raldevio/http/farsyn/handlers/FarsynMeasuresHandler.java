/*
 * Serves the measures page. The API servlet builds the table view for this path, and the shared
 * header is added. A renderer is then spliced into the status column so each status shows as an
 * icon, and the page is output with status 200.
 */
package com.raldevio.http.farsyn.handlers;

import com.raldevio.faranet.FaraWebBaseHandler;
import com.raldevio.http.farsyn.servlets.FarsynApiServlet;

import javax.servlet.http.HttpServletResponse;

public class FarsynMeasuresHandler extends FaraWebBaseHandler {

	public static final String name = "/maelingar";

	public FarsynMeasuresHandler() {
		super(name);
	}

	@Override
	public void get() {
		String html = FarsynApiServlet.createTableView(name);

		html = FarsynApiServlet.applyHeader(html);

		// add renderer to the status column
		html = applyRenders(html);

		ho(html);
		response.setStatus(HttpServletResponse.SC_OK);
		baseRequest.setHandled(true);
	}

	/**
	 * Example: a cell holding 'Tengd' renders the connected image and 'Lokið' the done image. An
	 * empty or unknown value gets the same unplugged image as 'Laus'.
	 */
	private String applyRenders(String html) {
		String chargingImage = "\"<img src='http://www.webicons.example/images/icons/Charging2TP.png' title = 'HLEÐUR' width='26' height='28'</img>\"";
		String connectedImage = "\"<img src='http://www.webicons.example/images/icons/Completed2TP.png' title = 'TENGD' width='26' height='28'</img>\"";
		String freeImage = "\"<img src='http://www.webicons.example/images/icons/UnpluggedTP.png' title = 'LAUS' width='34' height='30'</img>\"";
		String doneImage = "\"<img src='http://www.webicons.example/images/icons/Completed2TP.png' title = 'FULLHLAÐIN' width='26' height='28'</img>\"";
		String brokenImage = "\"<img src='http://www.webicons.example/images/icons/attention-md.png' title = 'BILUN' width='26' height='26'</img>\"";

		// render images for the status column
		StringBuilder sb = new StringBuilder();
		sb.append(", render: function( data, type, full, meta) {");
		sb.append("var img; ");
		sb.append("if (data === 'Laus') { img = " + freeImage + "}");
		sb.append("else if (data === 'Tengd') { img = " + connectedImage + ";} ");
		sb.append("else if (data === 'Hleður') { img = " + chargingImage + ";} ");
		sb.append("else if (data === 'Villa') { img = " + brokenImage + ";} ");
		sb.append("else if (data === 'Lokið') { img = " + doneImage + ";} ");
		sb.append("else { img = " + freeImage + ";} ");
		sb.append("return img");
		sb.append("}");

		// Only this exact text, with its spacing and single quotes, is matched; String.replace
		// edits every occurrence and returns the HTML unchanged when there is none.
		String matchName = "{'data' : 'Staða', 'title':'Staða'";
		// Appending right after the title keeps the render function inside the same column object,
		// so that object's closing brace still follows it.
		String replaceName = matchName + sb;

		return html.replace(matchName, replaceName);
	}

}
