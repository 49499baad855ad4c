package com.raldevio.faraUtil;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

/*
 * JSON related stuff
 */
public class FaraJson {
    /**
     * Dates in serialised objects use this pattern.
     */
    public static final Gson gson = new GsonBuilder().setDateFormat("d -MM yyyy HH:mm:ss").create();
    
    // CSV to Json: header row gives the field names, values row gives the values
    public static String csvToJson(String header, String values) {
		if(header==null || header.length()<1)
			return "";
		if(values==null || values.length()<1)
			return "";
		// split drops trailing empty strings, so "1,2," gives only two values.
		String[] cols = header.split(",");
		String[] vals = values.split(",");
		return toJson(cols, vals);
    }
    
    
    // header = 127,155,156,160,162,204,205,206,207,255
    // data = 51,3183,240200,2503,8,0,0,4100,2478,0
    public static String toJson(String[] fields, String[] vals) {
    	StringBuilder sb = new StringBuilder("{");
    	for(int i=0;i<fields.length;i++) {
    		String fld = fields[i];
    		String val = "";
    		if(vals.length>i) {
    			val = vals[i].trim();
    		}
    		sb.append("\""+fld+"\":\""+val+"\"");
    		
    		if(i<(fields.length-1)) // To all except last add comma
    			sb.append(",");
    	}
    	sb.append("}");
    	return sb.toString();
    }    
}
