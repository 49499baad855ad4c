package com.raldevio.http.farsyn.handlers;

import com.raldevio.http.handlers.FaraLoginHandler;

/**
 * The street-light site's login, which sends a good login to the given home page.
 */
public class FarsynLoginHandler extends FaraLoginHandler {

	public FarsynLoginHandler(String homePage) {
		super(homePage);
	}
}
