/*
 * Catch-all handler for the root path: a GET answers with status 200 and a short text saying the
 * page does not exist, then marks the request handled so Jetty passes it to no further handler.
 */
package com.raldevio.http.farsyn.handlers;

import com.raldevio.faranet.FaraWebBaseHandler;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Request;

public class FarsynEmptyHandler extends FaraWebBaseHandler { // NO_UCD

	public static final String name = "/";

	public FarsynEmptyHandler() {
		super(name);
	}
	
	@Override
	public void get() {
		ho("FARSÝN - Þessi síða er ekki til");
		response.setStatus(HttpServletResponse.SC_OK);
		baseRequest.setHandled(true);
	}

	@Override
	public void handle(String targ, Request baseReq, HttpServletRequest req,
			HttpServletResponse resp) throws IOException, ServletException {
		
		// Unlike the other page handlers, this one overrides handle to call the base version with
		// an extra false argument.
		super.handle(targ, baseReq, req, resp, false);
	}

}
