/*
 * Returns the content of a named file through FaraWebApi.fileContent, driven by the name, rows and
 * order query parameters. get checks the name with isPlainName and falls back to defaults for
 * missing or unusable values, then prints the result as the body. handle passes false as the
 * access-key flag of the base handler.
 */
package com.raldevio.http.handlers;

import com.raldevio.faraUtil.Log;
import com.raldevio.faranet.FaraWebApi;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Request;

public class FaraContentHandler extends FaraAccessHandler {
    static public final String name = "/content";

    public FaraContentHandler() { 
        super(name);
    }


    @Override
    public void get() {
        response.setStatus(HttpServletResponse.SC_OK);
        boolean newestFirst = true;
        int maxRows = 500;
        String name = "";
        
        String requestedName = request.getParameter("name");
        // A missing name means "event". A name of one character, or one that fails isPlainName,
        // leaves name empty: "../log" contains '/' and gives "", while "log" is used as given.
        if (requestedName == null) {
            name = "event";
        } else if (requestedName.length() > 1 && isPlainName(requestedName)) {
            name = requestedName;
        }
        
        String requestedRows = request.getParameter("rows");
        if (requestedRows != null && requestedRows.length() > 0) {
            // A non-numeric value such as "abc" is logged, and maxRows stays 500.
            try {maxRows = Integer.parseInt(requestedRows); } 
            catch (Exception e) {Log.error("Could not parse requested row number:" + requestedRows,e);}
        }

        //Default ordering is newest first; an "order" value containing rev, old or first reverses it.
        String requestedOrder = request.getParameter("order"); 
        if (requestedOrder != null) {
            String ro = requestedOrder.toLowerCase();
            if (ro.contains("rev") || ro.contains("old") || ro.contains("first")) {
                newestFirst=false;
            }
        }
        
        String result = FaraWebApi.fileContent(name,maxRows,newestFirst).toString();
        output.print(result);
        response.setStatus(HttpServletResponse.SC_OK);
        baseRequest.setHandled(true);
    }
    
    /**
     * Rejects any name containing '/', '\\', ':' or NUL, and the exact name ".."; a name like
     * "a..b" still passes.
     */
    private static boolean isPlainName(String n) {
        return n.indexOf('/') < 0 && n.indexOf('\\') < 0 && n.indexOf(':') < 0
                && n.indexOf('\0') < 0 && !n.equals("..");
    }

    @Override
    public void handle(String targ, Request baseReq, HttpServletRequest req, HttpServletResponse resp) throws IOException, ServletException {
        boolean alwaysCheckAccessKey = false; //Set to true if this page must ALWAYS check access-keys.
        super.handle(targ,baseReq,req,resp, alwaysCheckAccessKey);
    }

}
