/*
 * Answers the root path with an empty body, status 200, and marks the request handled. handle
 * passes false as the base handler's access-key flag, the same way the content handler does.
 */
package com.raldevio.http.handlers;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Request;

public class FaraEmptyHandler extends FaraAccessHandler {
    static public final String name = "/";

    public FaraEmptyHandler() { 
        super(name);
    }


    @Override
    public void get() {
        response.setStatus(HttpServletResponse.SC_OK);
        baseRequest.setHandled(true);
    }

    @Override
    public void handle(String targ, Request baseReq, HttpServletRequest req, HttpServletResponse resp) throws IOException, ServletException {
        boolean alwaysCheckAccessKey = false; //Set to true if this page must ALWAYS check access-keys.
        super.handle(targ,baseReq,req,resp, alwaysCheckAccessKey);
    }

}
