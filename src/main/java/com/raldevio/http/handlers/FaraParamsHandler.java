/*
 * Exposes one setting, the maximum charging current, as a JSON endpoint. get() reads the value
 * through FaraWebApi, puts it in a Parameters object and prints it with Gson. post() reads a JSON
 * body, takes its maxChargingCurrent field, truncates it to an int and stores it through
 * FaraWebApi. On failure both reply with a ServerMessage as JSON: status 400 for a value that is
 * not a number, and 500 for any other error.
 */
package com.raldevio.http.handlers;

import com.raldevio.faranet.FaraWebApi;
import com.raldevio.http.rest.entities.Parameters;
import com.raldevio.http.rest.entities.ServerMessage;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import javax.servlet.http.HttpServletResponse;

public class FaraParamsHandler extends FaraAccessHandler {
	
	/** Def name for this handler
	 * 
	 */
	public static final String name = "/static/params";
	
	/**Construct the handler with the right root
	 * 
	 */
	public FaraParamsHandler() {
		super(FaraParamsHandler.name);
	}
	
    /**
     * Returns the current parameters as JSON.
     */
    @Override
    public void get() {
    	Gson gson = new Gson();
    	String message = null;
    	
    	// The content type is set before the body is printed; the status stays at its default
    	// unless the lookup throws.
    	response.setContentType("application/json;charset=UTF-8");
    	
    	try {
	    	Parameters parameters = new Parameters();
	    	
	    	parameters.setMaxChargingCurrent(FaraWebApi.getMaxAmps());
	    	
	    	message = gson.toJson(parameters);
    	} catch (Exception e) {
    		response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
    		ServerMessage error = new ServerMessage("Failed to return the parameters object",false);
    		message = gson.toJson(error);
    	}
    	
    	output.print(message);
    	
        baseRequest.setHandled(true);
    }
    
    @Override
    public void post() {
    	// This stays null when readJsonLine returns null, and Gson then writes the JSON literal
    	// null as the reply body.
    	ServerMessage serverMessage = null;
    	Gson gson = new Gson();
    	// It is declared outside the try so the number-format handler can echo the raw value back
    	// in its message.
    	String value = "";
    	
    	try{
			// Read incomming string
	    	String jsonStr = readJsonLine();
	    	
	    	// Parse JSON string and read parameters
	    	if (jsonStr!= null) {
	    		System.out.println(jsonStr);
	    		
		    	JsonElement jelement = new JsonParser().parse(jsonStr);
		    	
				JsonObject  jobject = jelement.getAsJsonObject();
				
				// A body without this field makes jeValue null, so getAsString throws and the
				// request ends in the generic 500 branch.
				JsonElement jeValue = jobject.get("maxChargingCurrent");
	
		    	value = jeValue.getAsString();
		    	
				// Parsing as a float accepts decimal input, and the cast truncates toward zero, so
				// "16.7" becomes 16 and "-0.5" becomes 0.
				int maxChargingCurrent = (int)Float.parseFloat(value);
				
				// Store current
				FaraWebApi.setMaxAmps(maxChargingCurrent);
		    	
				// return success message
				serverMessage = new ServerMessage(String.format("Updated the maximum allowed charging current to %d amperes", 
						maxChargingCurrent), true);
	    	}
    	} catch (NumberFormatException nfe){
    		response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
    		serverMessage = new ServerMessage(String.format("The charging current value '%s' is not a  number. Please enter a valid number and try again." 
    				, value), false); 
    	}  catch (Exception e) {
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
