/*
 * Offers a form for sending one SMS through the modem. GET renders the GSM and Skilaboð fields
 * plus any error left by the previous POST. POST parses the url-encoded form body line by line; if
 * it finds both a phone and a message, it opens a Modem, sends, closes it and loads an absolute
 * URL, and otherwise it stores an error and reloads /sms2.
 */
package com.raldevio.http.handlers;

import com.raldevio.faranet.FaraHtml;
import com.raldevio.firmware.modem.Modem;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Request;

public class FaraSMSHandler extends FaraAccessHandler { // FaraSMSHandler
	public static final String name = "/sms2";
	/**
	 * Static, so the value is shared by every instance: post sets it, the next get shows it once,
	 * and then it is cleared.
	 */
	private static String error = "";
	
// ---------------------------------------------------------------------------------------------- //

	public FaraSMSHandler () {
		super (name);
	} // end - FaraSMSHandler
	
// ---------------------------------------------------------------------------------------------- //

	@Override public void post () throws IOException, ServletException {
		String phone = "";
		String msg = "";
		
		for ( String line = readInputLine(); line != null; line = readInputLine() ) {
			String newLine = line;
			// [GSM=<number>&Skilaboð=Þetta+er+kannski+langaaaa&missed_send_interval=UserMinutes&send=SMS: ]
			
			newLine = newLine.replace ("GSM=", "");
			newLine = newLine.replace ("&Skilaboð=", ",");
			newLine = newLine.replace ("&send=SMS", ",");

			int endOfGSMPos = newLine.indexOf (",");
			
			// The phone needs at least seven characters. msgStartPos then finds that same first
			// comma and msgEndPos the next one, which gives Hello from indices 7 and 13 in the
			// example.
			if ( endOfGSMPos > 6) {
				phone = newLine.substring (0, endOfGSMPos);
				if ( phone.length() > 6 ) {
					int msgStartPos = newLine.indexOf (",", 2);
					int msgEndPos = newLine.indexOf (",", msgStartPos + 2);
					
					if ( msgStartPos > 2 && msgEndPos > msgStartPos)
						msg = newLine.substring (msgStartPos + 1, msgEndPos);					
				} // if
			} // if
			
			if (
				phone.length() > 2
				&&
				msg.length() > 1
			) {
				// A line that yields both values clears an older error before the final check.
				error = "";
			}
		} // for
		
		// Here the message must be longer than two characters, which is stricter than the check
		// inside the loop.
		if (
			phone.length() > 2
			&&
			msg.length() > 2
		) {			
			Modem modem = new Modem (false);
			modem.open();
			try {
				modem.sendMsg (phone, msg);
			} finally {
				modem.close();
			}
			loadAbsoluteUrl ("http://www.charger-vendor.example");
		} else {
			error = "Fyllið út GSM og skilaboð";
			loadSubPage ("/sms2");
		} // else
	} // end - post()
	
// ---------------------------------------------------------------------------------------------- //
	
	@Override public void get () {
    	
    	output.println ("<html>");
    	
        output.println ("<body>");
        output.println ("<p>");
        output.println ("Senda SMS");
        output.println ("<p>");
        
        output.println ("<form method=\"post\">");
        output.println (FaraHtml.createField ("GSM", "300"));
        output.println ("<p>");
        output.println (FaraHtml.createField ("Skilaboð", "300"));
        output.println ("<p>");
        output.println (FaraHtml.createButton ("SMS", "send"));
        output.println ("</form>");
        
        // The error is printed only when longer than three characters, and it is cleared whether
        // shown or not.
        if (error.length() > 3) {
        	output.println ("<p style=\"color:red;\">");
	        output.println (error);
	        error = "";
        }
        
        error = "";
        output.println ("</body>");
        output.println ("</html>");
        
        response.setStatus (HttpServletResponse.SC_OK);
        baseRequest.setHandled ( true );
    } // end - get()

// ---------------------------------------------------------------------------------------------- //

    @Override public void handle (	
			String target,
			Request baseRequest,
			HttpServletRequest request,
			HttpServletResponse response,
			boolean checkAccess
		) throws IOException, ServletException {
		// The checkAccess argument is ignored, and false is always passed up.
		super.handle ( target, baseRequest, request, response, false );        
    } // end - handle(...)

// ---------------------------------------------------------------------------------------------- //
		
} // end - class FaraSMSHandler
