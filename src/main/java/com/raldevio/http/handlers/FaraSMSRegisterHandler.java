/*
 * Records phone registrations sent from the /sms form. GET renders a form with number and message
 * fields. POST reads the body, appends a timestamped line with the phone and message to
 * ./charger/smsRegistration.txt, calls Customer.addUnlistedCustomers and then reloads /sms.
 */
package com.raldevio.http.handlers;

import com.raldevio.faraUtil.FaraDates;
import com.raldevio.faraUtil.FaraFiles;
import com.raldevio.faranet.FaraHtml;
import com.raldevio.firmware.rfid.Customer;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Request;

public class FaraSMSRegisterHandler extends FaraAccessHandler { // class FaraSMSRegisterHandler
	public static final String name = "/sms";
	
// ---------------------------------------------------------------------------------------------- //

	public FaraSMSRegisterHandler () {
		super( name );
		
	} // end - FaraSMSRegisterHandler
	
// ---------------------------------------------------------------------------------------------- //

	@Override public void post () throws IOException, ServletException {
		// The timestamp is taken before the body is read, and the epoch milliseconds appended
		// later come from a separate clock read.
		String timestamp = FaraDates.getDateTimeNow();
		
		String line = readInputLine();
		String phone = null;
		String message = null;
		
		// For each field only the first line that gives a non-null value is kept; later lines
		// cannot overwrite it.
		while ( line != null ) {
			if ( phone == null )
				phone = valueOf( "number", line );
			
			if ( message == null )
				message = valueOf("message", line );

			line = readInputLine();
		} // for each input line
		
		// A leading 354 is removed, so 3545551234 is stored as 5551234.
		if ( phone.startsWith("354") )
			phone = phone.substring(3);
		
		// Each stored line has four comma-separated parts: the date string, the phone, the message
		// and System.currentTimeMillis.
		FaraFiles.appendToFile (
			"./charger/smsRegistration.txt",
			timestamp
			+
			", " + phone
			+
			", " + message
			+
			", " + System.currentTimeMillis()
		); // write			
		
		
		// Called only after the new line has been appended to the registration file.
		Customer.addUnlistedCustomers();
		
		loadSubPage ("/sms");
	} // end post()
	
// ---------------------------------------------------------------------------------------------- //

	@Override public void get () {	
    	output.println ("<html>");
    	    	
        output.println ("<body>");
        output.println ("<b>" + "Register Phone Number to Chargers" + "</b>" + "<p>");
        
        output.println (FaraHtml.seperator()
        	+
        	"<p>"
        );
        
        
        output.println ("<form method=\"post\">");
        
     	// These field names, number and message, match the keys that post looks up with valueOf.
     	output.println (FaraHtml.createField ("number", "100"));
     	output.println (FaraHtml.createField ("message", "300"));
     	output.println ("<p>");
     	output.println (FaraHtml.createButton ("OK", "send"));
     	
        output.println ("</form>");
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
		super.handle (
			target,
			baseRequest,
			request,
			response,
			false
		);		
    } // end - handle(...)

// ---------------------------------------------------------------------------------------------- //
	
	void register (String rfid, String phone) { // register
		// The last two customer fields are passed as empty strings.
		Customer.addCustomer (rfid, phone, "", "");
	} // register(...)
	
// ---------------------------------------------------------------------------------------------- //
	
} // end - class FaraSMSRegisterHandler
