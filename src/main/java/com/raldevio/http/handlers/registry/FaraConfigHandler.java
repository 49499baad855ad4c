/*
 * Shows the configuration file in an editable form and saves it back. get prefills a text area
 * named ConfigArea with FaraConfig.loadConfigFile(). post writes the submitted ConfigArea value
 * with FaraConfig.writeConfigFile and then calls loadSubPage(name).
 */
package com.raldevio.http.handlers.registry;

import com.raldevio.faraUtil.FaraConfig;
import com.raldevio.faraframe.html.FaraWeb;
import com.raldevio.faranet.FaraHtml;
import com.raldevio.http.handlers.FaraAccessHandler;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletResponse;

public class FaraConfigHandler extends FaraAccessHandler {
	public static final String name = "/registry/stillingar";


	public FaraConfigHandler() {
		super(name);
	}


	@Override
	public void get() {
		var fh = new FaraHtml();
		
		String configText = FaraConfig.loadConfigFile();
		
		StringBuilder content = new StringBuilder();
		content.append("Acmevolt 3.7.7<p>");
		content.append("<form method=\"post\">");
		content.append("<p>");

		content.append(fh.createTextArea("ConfigArea", 20, 100, configText));
		content.append("<p>");
		content.append(fh.primaryButton("Staðfesta", "skra"));
		
		content.append("</form>");
		content.append("<p style='margin-bottom:2em'");
		var page = new FaraWeb().pageFrame("STILLINGAR", content.toString());
		
		ho(page);
		response.setStatus(HttpServletResponse.SC_OK);
		baseRequest.setHandled(true);
	}
	
	//=================================
	//Read post and process
	//=================================
	@Override
	public void post() throws IOException, ServletException {
		String line = readInputLine();
		// Only a form-encoded body that has a field named skra after another field is saved. Any
		// other body changes nothing, and this method then sets no status.
		if(line.contains("&skra=")) {
			String configText = valueOf("ConfigArea", line);
			// The file is written before loadSubPage, so a later get, which rereads the file,
			// shows the new text.
			FaraConfig.writeConfigFile(configText);
			loadSubPage(name);
		}
	}

}
