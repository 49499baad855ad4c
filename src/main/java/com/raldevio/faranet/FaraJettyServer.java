/*
 * Wraps an embedded Jetty server whose single top-level handler is one ContextHandlerCollection;
 * contexts, servlets and handlers are added to that collection, and run installs it, starts the
 * server and blocks. The port comes from the first program argument when one is given, otherwise
 * from the default. addContext records each context by path so addServlet can reuse it, creating a
 * sessionless servlet context on first use of a path.
 */
package com.raldevio.faranet;

import com.sun.istack.logging.Logger;

import java.net.Inet4Address;
import java.net.UnknownHostException;
import java.util.HashMap;

import javax.servlet.Servlet;

import org.eclipse.jetty.http.MimeTypes;
import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.handler.ContextHandler;
import org.eclipse.jetty.server.handler.ContextHandlerCollection;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

public class FaraJettyServer {
	private static final Logger log = Logger.getLogger(FaraJettyServer.class);
	public final Server server;
	/**
	 * Only contexts added through addContext or addServlet are recorded here; addHandler contexts
	 * are not, so addServlet on such a path creates a second context.
	 */
	public final HashMap<String, ContextHandler> contextsHandlers = new HashMap<>();
	public final ContextHandlerCollection contextCollection = new ContextHandlerCollection();

	public final int port;

	public FaraJettyServer(int port) {
		this(port, null);
	}

	public FaraJettyServer(int defaultPort, String args[]) {
		System.setProperty("file.encoding", "UTF-8");
		int thePort = defaultPort;
		if (args != null && args.length > 0) {
			// first argument for Raldevio is listening port
			String ps = args[0];
			System.out.println("Parsing Raldevio argument for HTTP listening port, this value must be a valid open port, like to be 80 or 8080 it is:" + ps);
			// A non-numeric first argument makes parseInt throw NumberFormatException out of the
			// constructor.
			thePort = Integer.parseInt(ps);
			System.out.println("Input port from program arguments is:" + thePort);
		}
		port = thePort;
		server = new Server(port);
		System.setProperty("file.encoding", "UTF-8");
		dumpErrors(false);
	}

	public void run() {
		try {
			server.setHandler(contextCollection);
			server.setStopAtShutdown(true);
			server.start();
			System.out.println("http://" + hostName() + ":" + port);
			// join blocks the calling thread until the server stops; startup failures are only
			// logged, after which run returns normally.
			server.join();
		} catch (Exception e) {
			log.severe(e.getMessage(), e);
		}
	}

	public void addContext(String path, ContextHandler ch) {
		contextCollection.addHandler(ch);
		contextsHandlers.put(path, ch);
	}

	/*
	 * This function throws Runtime exceptions the caller must precisely
	 * investigate the servlet to ensure it is properly initialized
	 */
	public void addServlet(String path, String name, Servlet servlet) throws RuntimeException {
		ContextHandler ch = contextsHandlers.get(path);
		if (ch == null) {
			ch = new ServletContextHandler(ServletContextHandler.NO_SESSIONS);
			ch.setContextPath(path);
			addContext(path, ch);
		}

		// A path first registered through addContext with a plain ContextHandler cannot take
		// servlets, so it throws here.
		if (!(ch instanceof ServletContextHandler))
			throw new RuntimeException(path + " is not defined as a serlet path");

		ServletContextHandler sch = (ServletContextHandler) ch;
		ServletHolder holder = new ServletHolder(servlet);
		// Jetty takes this second argument as the path spec inside the context, e.g. /list under
		// context /api serves /api/list.
		sch.addServlet(holder, name);
	}

	public void addHandler(String path, Handler handler) throws RuntimeException {
		ContextHandler ch = new ContextHandler(path);
		MimeTypes mimeTypes = ch.getMimeTypes();
		mimeTypes.addMimeMapping("txt", "text/plain; charset=UTF-8");
		ch.setHandler(handler);
		contextCollection.addHandler(ch);
	}

	public void dumpErrors(boolean dump) {
		server.setDumpAfterStart(dump);
		server.setDumpBeforeStop(dump);
	}

	public boolean isStarted() {
		return server.isStarted();
	}

	static public String ipAddress() {
		return FaraHttp.ipAddress();
	}

	static public String hostName() {
		String hostName = "Unknown";
		try {
			hostName = Inet4Address.getLocalHost().getHostName();
		} catch (UnknownHostException e) {
			hostName = "Unknown host";
		}
		return hostName;
	}

}
