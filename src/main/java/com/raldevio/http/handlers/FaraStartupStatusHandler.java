/*
 * Builds the /status page: a heading with the host name, then the lines from
 * FaraWebApi.chargerStartupStatus, each escaped with FaraHtml.escapeTags, then the current JVM
 * memory figures and links to the control, completed, events, log, errors and RFID scans pages.
 * The four-argument handle forwards to the parent with the flag set to true.
 */
package com.raldevio.http.handlers;

import com.raldevio.faranet.FaraHtml;
import com.raldevio.faranet.FaraWebApi;

import java.io.IOException;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Request;

public class FaraStartupStatusHandler extends FaraAccessHandler { // Class FaraStartupStatusHandler
	public static final String name = "/status";
	
// ---------------------------------------------------------------------------------------------- //
	
	public FaraStartupStatusHandler () {
		super (name);
	} // FaraStartupStatusHandler

// ---------------------------------------------------------------------------------------------- //
	
	@Override public void get () {		
		// Asking for garbage collection first brings the free-memory figure printed below closer
		// to what remains after unreferenced objects are dropped, though the JVM may ignore the
		// request.
		Runtime.getRuntime().gc();
		
		output.println ("<html>");		
		output.println ("<body>");
		output.println ("&nbsp" + "<br>");
		
		output.println ("<b>" + "Voltpost 3.7.7" + "</b>" + "<p>");
		
		output.print (
	        "<b>Startup status of charger "
	        +
	        hostName()
	        +
	        "</b>"
		);
	    
	    output.print ("<br>");	    
	    output.print (FaraHtml.seperator());
	    
	    output.print ("<p>");
	    // The argument 9999 is passed through unchanged.
	    List<String> lines = FaraWebApi.chargerStartupStatus (9999);
	    
	    for (String s : lines) {
	            output.print (FaraHtml.escapeTags(s));
	            output.print ("<br>");
	    } // for
	    
	    // Bytes are divided by 1,000,000 with integer division, so 67,108,864 bytes prints as 67
	    // MB and any fraction is dropped.
	    output.print ("Total Memory: " + Runtime.getRuntime().totalMemory() / 1000000 + " MB. ");
		output.print ("Free Memory: " + Runtime.getRuntime().freeMemory() / 1000000 + " MB.");
	    output.print ("<br>");
	    output.println ("<p>");
	    
	    // The links are relative with a ../ prefix, so they resolve against the parent of this
	    // page's path.
	    output.println (FaraHtml.linkNoPrefix ("Control", "../control"));
	    output.println ("<br>");
	    
	    output.println (FaraHtml.linkNoPrefix ("Completed", "../completed"));
	    output.println ("<br>");
	    
	    output.println (FaraHtml.linkNoPrefix ("Events", "../event"));
	    output.println ("<br>");
	    
	    output.println (FaraHtml.linkNoPrefix ("Log", "../log"));
	    output.println ("<br>");
	    
	    output.println (FaraHtml.linkNoPrefix ("Errors", "../error"));
	    output.println ("<br>");
	    
	    
	    
	    output.println (FaraHtml.linkNoPrefix ("RFID scans", "../rfid"));
	    
	    output.println ("<p>");
	    output.println ("</body>");
	    output.println ("</html>");
	         
	    // Status and the handled flag are set after the page body has been written.
	    response.setStatus (HttpServletResponse.SC_OK);
	    baseRequest.setHandled ( true );
	} // end - get()
		
// ---------------------------------------------------------------------------------------------- //

	@Override public void handle (	
			String target,
	        Request baseRequest,
	        HttpServletRequest request,
	        HttpServletResponse response
    ) throws IOException, ServletException {
		// Unlike the SMS and resource handlers, this one passes true as the last flag.
		super.handle (
			target,
			baseRequest,
			request,
			response,
			true
		);        
    } // end - handle(...)

// ---------------------------------------------------------------------------------------------- //
	
} // end - Class FaraStartupStatusHandler
