/*
 * Accepts a JSON command over POST and runs it. Only "simulate_rfid" is recognised, and it
 * triggers Scan.scan(). The reply is always a ServerMessage printed as JSON. It reports success
 * for the known command and failure for an unknown command or a null body. When parsing or the
 * scan throws, it sets status 500 and includes the exception text.
 */
package com.raldevio.http.handlers;

import com.raldevio.commands.Scan;
import com.raldevio.http.rest.entities.ServerMessage;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import javax.servlet.http.HttpServletResponse;

public class FaraRemoteControlHandler extends FaraAccessHandler {

	/** Def name for this handler
	 * 
	 */
	public static final String name = "/static/controller";
	
	/**Construct the handler with the right root
	 * 
	 */
	public FaraRemoteControlHandler() {
		super(FaraRemoteControlHandler.name);
	}
	
    @Override
    public void post() {
    	ServerMessage serverMessage = null;
    	Gson gson = new Gson();
    	String remoteCommand = "";
    	
    	try{
			// Read incomming string
	    	String jsonStr = readJsonLine();
	    	
	    	// Parse JSON string and read parameters
	    	if (jsonStr != null) {
	    		System.out.println(jsonStr); 		
		    	JsonElement jelement = new JsonParser().parse(jsonStr);
				JsonObject  jobject = jelement.getAsJsonObject();
				// A body without a "command" field gives null here, so the next call throws and
				// the request ends in the 500 branch.
				JsonElement jecommand = jobject.get("command");
				remoteCommand = jecommand.getAsString();
			
				// simulate RFID scan
				if ("simulate_rfid".equals(remoteCommand)) {
					Scan.scan();
					serverMessage = new ServerMessage("Successfully simulated a RFID scan", true);
				} else {
					serverMessage = new ServerMessage("Unknown command: " + remoteCommand, false);
				}
	    	} else {
	    		serverMessage = new ServerMessage("Failed to read JSON message", false);
	    	}
    	} catch (Exception e) {
    		response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
    		String msg = String.valueOf(e.getMessage());
    		// remove special characteres that crash server response
    		msg = msg.replaceAll("[\":{}]", "");
    		serverMessage = new ServerMessage("Could not update the parameter due to internal error : " +msg, false);
    	}
    
    	// print message to post response
		output.print(gson.toJson(serverMessage));
    	
    	response.setContentType("application/json;charset=UTF-8");
        baseRequest.setHandled(true);
    }

}
