/*
 * Shows the /unlisted page: a heading with the host name, a Refresh link back to this page and a
 * separator, followed by the rows that FaraFiles.readRowsNewestFirst returns for
 * /tmp/log/unlisted.txt.
 */
package com.raldevio.http.handlers;

import com.raldevio.faraUtil.FaraFiles;
import com.raldevio.faranet.FaraHtml;

import java.util.List;

import javax.servlet.http.HttpServletResponse;

public class FaraUnlistedHandler extends FaraAccessHandler { // class FaraUnlistedHandler
	public static final String name = "/unlisted";
	
// ---------------------------------------------------------------------------------------------- //

	public FaraUnlistedHandler () {
		super( name );
	} // end - FaraUnlistedHandler
	
// ---------------------------------------------------------------------------------------------- //

	@Override public void get () {
    	output.println ("<html>");
        
        output.println ("<body>");
        output.print (
	       "<b>Unlisted Users "
	       +
	       hostName()
	       +
	       "</b>"
        );
        
        output.print ("<br>");
        
        output.println ("&nbsp" + "<br>");
	         
        output.println (
	       	FaraHtml.linkNoPrefix(
	   			"Refresh", "../unlisted"
	   		)
	       );
	       
	       output.println ("<br>");
	       
	       output.print (
	      		FaraHtml.seperator()
	      	);

	       output.print ("<p>");
        
		// The file is read only after the header has been written, with 2000 passed as the row
		// argument.
		List<String> lines = FaraFiles.readRowsNewestFirst ("/tmp/log/unlisted.txt", 2000);
		
        // Each row is escaped with FaraHtml.escapeTags and ended with a break, so no rows yields
        // an empty paragraph.
        for (String s : lines) {
            output.print (FaraHtml.escapeTags(s));
            output.print ("<br>");
        } // for
        
        output.println ("<p>");
        output.println ("</body>");
        output.println ("</html>");
         
        // The Jetty request is marked as handled once the page is complete.
        response.setStatus (HttpServletResponse.SC_OK);
        baseRequest.setHandled ( true );
	} // end - get()
	
// ---------------------------------------------------------------------------------------------- //

} // end - FaraUnlistedHandler
