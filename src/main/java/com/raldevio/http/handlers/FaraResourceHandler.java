/*
 * Streams a text file back to the caller on GET. The name request parameter chooses between the
 * charger event file and the log file, and the optional pos parameter is handed with the path to
 * FaraFiles.streamLinesFromFile. The resulting stream is copied byte for byte into the servlet
 * output, and the request is marked handled even when reading fails.
 */
package com.raldevio.http.handlers;

import com.raldevio.faraUtil.FaraFiles;
import com.raldevio.faraUtil.Log;

import java.io.IOException;
import java.io.InputStream;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Request;

public class FaraResourceHandler extends FaraAccessHandler { // Class FaraResourceHandler
	public static final String name = "/resource";
	
// ---------------------------------------------------------------------------------------------- //

	public FaraResourceHandler () {
		super( name );
	} // end - FaraResourceHandler
	
// ---------------------------------------------------------------------------------------------- //

	@Override public void get () {	  
		response.setStatus( HttpServletResponse.SC_OK );
		
		String requestedName = request.getParameter( "name" );
		String pos = request.getParameter( "pos" );
		String name;
		
		// A missing name, or one of only one character, falls back to event: name=L becomes event,
		// while name=Log is kept.
		if ( requestedName != null && requestedName.length() > 1 ) {
			name = requestedName;
		} else {
			name = "event";
		}
		
		// Without a pos parameter the value -1 is passed to streamLinesFromFile.
		int posFromEnd = -1;
		if ( pos != null ) {
			posFromEnd = Integer.parseInt( pos );
		}
		
		name = name.toLowerCase();
		String fileName = "./charger/Events.txt";
		// Matching is by substring on the lowercased name, and event is tested first, so eventlog
		// serves the event file; a name matching neither keeps the event file path.
		if ( name.contains( "event" ) ) {
			fileName = "./charger/Events.txt";
		} else if ( name.contains( "log" ) ) {
			fileName = "/tmp/log/Log.txt";
		}
		
		try ( InputStream input = FaraFiles.streamLinesFromFile( fileName, posFromEnd ) ) {
			ServletOutputStream outputStream = response.getOutputStream();
	    	
	    	byte[] buffer = new byte[ 16384 ];
	    	int len;
	    	// Copies in 16 KB chunks until read reports no more bytes.
	    	while ( (len = input.read( buffer, 0, buffer.length )) > 0 ) {
	    		outputStream.write( buffer, 0, len );
	    	} // while
		} catch ( Exception ex ) {
			Log.error( ex );
		} // catch
        
        response.setStatus( HttpServletResponse.SC_OK );
        baseRequest.setHandled( true );
	} // end - get()

// ---------------------------------------------------------------------------------------------- //

	@Override public void handle (
	        String target,
	        Request baseRequest,
	        HttpServletRequest request,
	        HttpServletResponse response
        ) throws IOException, ServletException {
		
		// Forwards to the parent handle with both extra flags set to false.
		super.handle( target, baseRequest, request, response, false, false );		
	} // end - handle(...)

// ---------------------------------------------------------------------------------------------- //

} // end - class FaraResourceHandler
