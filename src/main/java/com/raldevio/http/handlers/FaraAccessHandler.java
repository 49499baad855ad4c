/*
 * Base class for the page handlers; it only passes each handler's path up to FaraWebBaseHandler.
 */
package com.raldevio.http.handlers;

import com.raldevio.faranet.FaraWebBaseHandler;

public class FaraAccessHandler extends FaraWebBaseHandler {
    
    
    public FaraAccessHandler(String myPath) { 
        super(myPath);
    }
}
