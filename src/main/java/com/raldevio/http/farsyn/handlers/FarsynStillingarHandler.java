/*
 * Lets the settings text file be viewed and edited through a form. A GET loads the whole file into
 * a text area inside a posting form, framed as the settings page. A POST writes the submitted text
 * back to the file and reloads the page. Saving depends on the form's submit button field, skra,
 * appearing in the posted body.
 */
package com.raldevio.http.farsyn.handlers;

import com.raldevio.faraUtil.FaraFiles;
import com.raldevio.faraframe.html.FaraWeb;
import com.raldevio.faranet.FaraHtml;
import com.raldevio.faranet.FaraWebBaseHandler;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletResponse;

public class FarsynStillingarHandler extends FaraWebBaseHandler {
 
	public static final String name = "/stillingar";
	
	public static final String ConfigFile = "./farsyn/config.txt";
	
	public FarsynStillingarHandler() {
		super(name);
	}
	

	@Override
	public void get() {
		
		FaraHtml fh = new FaraHtml();
		String configText = FaraFiles.loadFile(ConfigFile);
		StringBuilder sb = new StringBuilder();
		sb.append("<form method=\"post\">");
		sb.append("<p>");
		sb.append(fh.createTextArea("ConfigArea",20, 100, configText));
		sb.append("<p>");
		sb.append(fh.primaryButton("Staðfesta", "skra"));
		sb.append("</form>");
		sb.append("<p style='margin-bottom:2em'");
		
		FaraWeb fw = new FaraWeb("farsyn/");
		String frame = fw.pageFrame("STILLINGAR", sb.toString());
		
		ho(frame);
		response.setStatus(HttpServletResponse.SC_OK);
		baseRequest.setHandled(true);
	}


	@Override
	public void post() throws IOException, ServletException {

		// The body is read as one line of form fields; a post without the skra field leaves the
		// file untouched.
		String post = readInputLine();
		if (post.contains("&skra=")) {
			String configText = valueOf("configArea", post);
			FaraFiles.saveToFile(ConfigFile, configText);
			loadSubPage("/stillingar");
		}
		
	}

	
}
