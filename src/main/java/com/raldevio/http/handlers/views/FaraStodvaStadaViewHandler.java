/*
 * Serves the charger status view. get fills the TableView.Html template, not the TableControl.Html
 * one used by the registry pages, from a ChargerStatusEntity and adds the header; applyRenders
 * then makes the status column draw an icon for each status before the page goes to ho.
 */
package com.raldevio.http.handlers.views;

import com.raldevio.http.handlers.FaraAccessHandler;
import com.raldevio.http.servlets.FaraApiServlet;

import javax.servlet.http.HttpServletResponse;

public class FaraStodvaStadaViewHandler extends FaraAccessHandler {
	public static final String name = "/views/stodvastada";


	public FaraStodvaStadaViewHandler() {
		super(name);
	}


	@Override
	public void get() {
		String tableControl = FaraApiServlet.createTableView(name);
		String page = FaraApiServlet.applyHeader(tableControl);
		page = applyRenders(page);
		ho(page);
		response.setStatus(HttpServletResponse.SC_OK);
		baseRequest.setHandled(true);
	}
	

	// Appends a render function that maps each status to an icon
	private String applyRenders(String html) {
		// Each image string keeps its own double quotes, so once spliced into the script it
		// becomes a JavaScript string literal that is assigned to img.
		String imgCharging 		= "\"<img src='http://www.vendor.example/images/icons/Charging2TP.png' title = 'HLEÐUR' width='26' height='28'</img>\"";
		String imgConnected		= "\"<img src='http://www.vendor.example/images/icons/Completed2TP.png' title = 'TENGD' width='26' height='28'</img>\"";
		String imgFree 			= "\"<img src='http://www.vendor.example/images/icons/UnpluggedTP.png' title = 'LAUS' width='34' height='30'</img>\"";
		String imgDone 			= "\"<img src='http://www.vendor.example/images/icons/Completed2TP.png' title = 'FULLHLAÐIN' width='26' height='28'</img>\"";
		String imgBroken 		= "\"<img src='http://www.vendor.example/images/icons/attention-md.png' title = 'BILUN' width='26' height='26'</img>\"";

		StringBuilder sb = new StringBuilder();
		sb.append(", render: function( data, type, full, meta) {");
		sb.append("var img; ");
		// Matching is exact and case-sensitive. For example, a cell whose data is 'Hleður' gets
		// imgCharging, while 'Laus' and any value not listed both end with imgFree. 'Tengd' and
		// 'Lokið' use the same image file but have different titles.
		sb.append("if (data === 'Laus') { img = "    + imgFree   + "}");
		sb.append("else if (data === 'Tengd') { img = " + imgConnected + ";} ");
		sb.append("else if (data === 'Hleður') { img = "   + imgCharging+ ";} ");
		sb.append("else if (data === 'Villa') { img = "   + imgBroken+ ";} ");
		sb.append("else if (data === 'Lokið') { img = "   + imgDone + ";} ");
		sb.append("else { img = "   + imgFree   + ";} ");
		
		sb.append("return img");
		sb.append("}");
		
		String source 	= "{'data' : 'Staða', 'title':'Staða'";
		String target 	= source + sb;
		
		return html.replace(source, target);
	}

}
