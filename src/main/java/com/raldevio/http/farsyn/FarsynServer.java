package com.raldevio.http.farsyn;

import com.raldevio.faranet.FaraJettyServer;
import com.raldevio.http.farsyn.handlers.FarsynEmptyHandler;
import com.raldevio.http.farsyn.handlers.FarsynLightHistoryHandler;
import com.raldevio.http.farsyn.handlers.FarsynLjosaStyringHandler;
import com.raldevio.http.farsyn.handlers.FarsynLoginHandler;
import com.raldevio.http.farsyn.handlers.FarsynMeasuresHandler;
import com.raldevio.http.farsyn.handlers.FarsynPostsHandler;
import com.raldevio.http.farsyn.handlers.FarsynSensorsHandler;
import com.raldevio.http.farsyn.handlers.FarsynStillingarHandler;
import com.raldevio.http.farsyn.handlers.FarsynUserHandler;
import com.raldevio.http.farsyn.servlets.FarsynApiServlet;

public class FarsynServer {

	// Web server with the api servlet and page handlers
	public static void main(String[] args) throws Exception { // NO_UCD
		// run server on specified port, default 80
		FaraJettyServer server = new FaraJettyServer(80, args);
		server.addServlet("/Farsyn", "/api/*", new FarsynApiServlet());
		server.addHandler("/login", new FarsynLoginHandler("/staurar"));
		server.addHandler("/", new FarsynEmptyHandler());
		server.addHandler("/staurar", new FarsynPostsHandler());
		server.addHandler("/maelar", new FarsynSensorsHandler());
		server.addHandler("/notendur", new FarsynUserHandler());
		server.addHandler("/ljosastyring", new FarsynLjosaStyringHandler());
		server.addHandler("/maelingar", new FarsynMeasuresHandler());
		server.addHandler("/stillingar", new FarsynStillingarHandler());
		server.addHandler("/ljosabreyting", new FarsynLightHistoryHandler());

		// All servlet and handler registrations happen above this call, so the server has its full
		// set of routes when run starts.
		server.run();
	}

}
