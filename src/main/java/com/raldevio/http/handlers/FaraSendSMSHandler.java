/*
 * Sends an SMS either to a phone number or through Customer.sendSMSToRFID for an RFID. GET renders
 * a form with Sími, RFID and Skilaboð fields. POST reads those values from the body, calls one of
 * the two Customer send methods, and always reloads /sendsms.
 */
package com.raldevio.http.handlers;

import com.raldevio.faranet.FaraHtml;
import com.raldevio.firmware.rfid.Customer;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Request;

public class FaraSendSMSHandler extends FaraAccessHandler { // class FaraSendSMSHandler
	public static final String name = "/sendsms";
	
// ---------------------------------------------------------------------------------------------- //

	public FaraSendSMSHandler () {
		super (name);
	} // end - FaraSendSMSHandler

// ---------------------------------------------------------------------------------------------- //
	
	@Override public void handle (	
			String target,
			Request baseRequest,
			HttpServletRequest request,
			HttpServletResponse response
	) throws IOException, ServletException {
		// The four-argument entry point forwards to the inherited five-argument handle with true.
		handle (
			target,
			baseRequest,
			request,
			response,
			true
		);
	} // end - handle(...)
	
// ---------------------------------------------------------------------------------------------- //
	
	@Override public void post () throws IOException, ServletException {
		
		String line = readInputLine();
		String phone = null;
		String message = null;
		String rfid = null;
		
		// For each field the first line that yields a value wins, and later lines are ignored for
		// it.
		while ( line != null ) {
			if ( phone == null )
				phone = valueOf ("Sími", line);
			
			if ( rfid == null )
				rfid = valueOf ("RFID", line);
			
			if ( message == null )
				message = valueOf ("Skilaboð", line);
			
			line = readInputLine();
			
		} // for each input line
		
		// Nothing is sent when the message is missing or only whitespace.
		if (
			message != null
			&&
			message.trim().length() > 0
		) {
			// The phone takes precedence: more than two non-space characters select the phone
			// route, and the RFID is used only otherwise and only if it is not blank.
			if (phone.trim().length() > 2) {
				// A leading 354 is removed, so 3545551234 becomes 5551234; the RFID path gets no
				// such change.
				if (phone.startsWith("354"))
					phone = phone.substring(3);
				
				Customer.sendSMSToPhone (
					"192.168.1.1",
					phone,
					message
				);
				
			} else if (rfid.trim().length() > 0) {				
				Customer.sendSMSToRFID (
					"192.168.1.1",
					rfid,
					message
				);				
			} // if
		} // if
		
		// The page is reloaded whether or not a message was sent.
		loadSubPage ("/sendsms");
	} // end - post()
	
// ---------------------------------------------------------------------------------------------- //
		
	@Override public void get () throws IOException, ServletException {
    	ho ("<html>");
    	
        ho ("<body>");
        ho ("<p>");
        ho ("Senda SMS skilaboð");
        ho ("<p>");
        
        ho ("<form method=\"post\">");
        
        ho (FaraHtml.createField ("Sími", "100"));
        ho (" eða<br>");
        
        ho (FaraHtml.createField ("RFID", "50"));
        ho ("<br>");
        
        ho (FaraHtml.createField ("Skilaboð", "500"));
        ho ("<br>");
        
     	ho (FaraHtml.createButton ("Senda", "senda"));
     	
     	ho ("</form>");
        
        ho ("</body>");
        ho ("</html>");
         
        response.setStatus (HttpServletResponse.SC_OK);
        baseRequest.setHandled ( true );
	} // end - get()

// ---------------------------------------------------------------------------------------------- //
	
} // end - class FaraSendSMSHandler
