/*
 * Serves the /rfid page: a GET builds an HTML page headed with the charger's host name, a Refresh
 * link back to the same page and a separator, then lists the rows returned by
 * FaraWebApi.rfidChargingdRows, one per line.
 */
package com.raldevio.http.handlers;

import com.raldevio.faranet.FaraHtml;
import com.raldevio.faranet.FaraWebApi;

import java.util.List;

import javax.servlet.http.HttpServletResponse;

public class FaraRFIDHandler extends FaraAccessHandler { // class FaraRFIDHandler
	public static final String name = "/rfid";
	
// ---------------------------------------------------------------------------------------------- //

	public FaraRFIDHandler () {
		super( name );
		
	} // end - FaraRFIDHandler
	
// ---------------------------------------------------------------------------------------------- //

	@Override public void get () {

		// The rows are fetched before any HTML is written, and the argument 50 is passed straight
		// through.
		List<String> lines = FaraWebApi.rfidChargingdRows(50);

        
    	output.println ("<html>");        
        output.println ("<body>");
        output.print (
        	"<b>RFIDs scanned on charger "
        	+
        	hostName()
        	+
        	"</b>"
        );
        
        output.print (
        	"<br>"
        );
        
        output.println ("&nbsp" + "<br>");
         
        output.println (
        	FaraHtml.linkNoPrefix(
    			"Refresh", "../rfid"
    		)
        );
        
        output.println ("<br>");
        
        output.print (
       		FaraHtml.seperator()
       	);

        output.print ("<p>");
        // Each row goes through FaraHtml.escapeTags before printing and ends with a break, so an
        // empty list leaves an empty paragraph.
        for (String row : lines) {
            output.print (FaraHtml.escapeTags(row));
            output.print ("<br>");
        } // for
        
        output.println ("<p>");
        output.println ("</body>");
        output.println ("</html>");
         
        // Status and the handled flag are set only after the whole page has been printed, and the
        // Jetty request is then marked as answered by this handler.
        response.setStatus (HttpServletResponse.SC_OK);
        baseRequest.setHandled ( true );
        
	} // end - get()
	
// ---------------------------------------------------------------------------------------------- //
	
} // end - class FaraRFIDHandler
