/*
 * Registers the web application's request handlers and two servlets on a FaraJettyServer, then
 * runs it. The server is created with 80 and the command-line arguments. Each addHandler call
 * pairs a URL path with a new handler instance, and both servlets are added with the same "/Fara"
 * first argument and separate path specs. All registrations come before run, the last call in
 * main.
 */
package com.raldevio.http;

import com.raldevio.faranet.FaraJettyServer;
import com.raldevio.http.handlers.FaraCompletedHandler;
import com.raldevio.http.handlers.FaraContentHandler;
import com.raldevio.http.handlers.FaraControlHandler;
import com.raldevio.http.handlers.FaraEmptyHandler;
import com.raldevio.http.handlers.FaraErrorHandler;
import com.raldevio.http.handlers.FaraEventHandler;
import com.raldevio.http.handlers.FaraLogHandler;
import com.raldevio.http.handlers.FaraLoginHandler;
import com.raldevio.http.handlers.FaraRFIDHandler;
import com.raldevio.http.handlers.FaraResourceHandler;
import com.raldevio.http.handlers.FaraSMSRegisterHandler;
import com.raldevio.http.handlers.FaraSendSMSHandler;
import com.raldevio.http.handlers.FaraStartupStatusHandler;
import com.raldevio.http.handlers.FaraUnlistedHandler;
import com.raldevio.http.handlers.registry.FaraChargersHandler;
import com.raldevio.http.handlers.registry.FaraConfigHandler;
import com.raldevio.http.handlers.registry.FaraStodvaStadaRegistryHandler;
import com.raldevio.http.handlers.registry.FaraUserHandler;
import com.raldevio.http.handlers.views.FaraRFIDScansHandler;
import com.raldevio.http.handlers.views.FaraStodvaStadaViewHandler;
import com.raldevio.http.handlers.views.FaraUsageHandler;
import com.raldevio.http.servlets.FaraApiServlet;
import com.raldevio.http.servlets.FaraCmdServlet;

public class FaraWebServer 
{
    public static void main(String[] args) throws Exception 
    {
        // The first param is the servlet port.
        FaraJettyServer server = new FaraJettyServer(80, args);
                
        // Each path is bound to its own handler instance, created once here at startup and reused
        // for every request the server routes to it.
        server.addHandler("/log", new FaraLogHandler());  
        server.addHandler("/error", new FaraErrorHandler());  
        server.addHandler("/event", new FaraEventHandler());   
        server.addHandler("/rfid", new FaraRFIDHandler());
        server.addHandler("/control", new FaraControlHandler());
        server.addHandler("/status", new FaraStartupStatusHandler());        
        server.addHandler("/content", new FaraContentHandler());
        server.addHandler("/completed", new FaraCompletedHandler());  
        server.addHandler("/login", new FaraLoginHandler());
        server.addHandler("/unlisted", new FaraUnlistedHandler());
        server.addHandler("/sms", new FaraSMSRegisterHandler());
        server.addHandler("/sendsms", new FaraSendSMSHandler());
        server.addHandler("/registry/stillingar", new FaraConfigHandler());
        server.addHandler("/", new FaraEmptyHandler());
        
        server.addServlet("/Fara", "/direct/*", new FaraCmdServlet());     
        server.addServlet("/Fara", "/api/*", new FaraApiServlet());     
            
        //Registry
        server.addHandler("/registry/users", new FaraUserHandler());
        server.addHandler("/registry/chargers", new FaraChargersHandler());
        server.addHandler("/registry/stodvastada", new FaraStodvaStadaRegistryHandler());        
        
        //Views
        server.addHandler("/views/notkun", new FaraUsageHandler());
        server.addHandler("/views/stodvastada", new FaraStodvaStadaViewHandler());
        server.addHandler("/views/kortanotkun", new FaraRFIDScansHandler());        
        
        //Resources
        server.addHandler("/resource", new FaraResourceHandler());
        // run is called only after every handler and servlet above has been added, so adding a new
        // path means registering it above this line.
        server.run();

    }    
}
