/*
 * Runs an embedded Jetty server that serves a single FaraSMSHandler under that handler's own path.
 * The constructor wraps the handler in a context with a UTF-8 text MIME mapping and installs the
 * collected contexts as the server's handler. main picks the port, publishes it in
 * FaraWebApi.HTTP_PORT, prints the host name and an IPv4 address, then constructs and starts the
 * server.
 */
package com.raldevio.http;

import com.raldevio.faraUtil.Log;
import com.raldevio.faranet.FaraHttp;
import com.raldevio.faranet.FaraWebApi;
import com.raldevio.http.handlers.FaraAccessHandler;
import com.raldevio.http.handlers.FaraSMSHandler;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import org.eclipse.jetty.http.MimeTypes;
import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.handler.ContextHandler;
import org.eclipse.jetty.server.handler.ContextHandlerCollection;

public class FaraSMSServer 
{
    public final Server server;    
    public final List<Handler> handlers = new ArrayList<>();

    public FaraSMSServer(int port)
    {
        server = new Server(port);
        
        addHandler(new FaraSMSHandler());        
        ContextHandlerCollection contexts = new ContextHandlerCollection();        
        // The array is a snapshot of handlers at this point, so contexts added to the list later
        // would not be routed.
        contexts.setHandlers(handlers.toArray(new Handler[0]));        
        server.setHandler(contexts);
    }    
       
    private void addHandler(FaraAccessHandler ah)   
    {
        ContextHandler handler = new ContextHandler(ah.path);    
        final MimeTypes mimeTypes = handler.getMimeTypes();
        // Files ending in .txt are served as UTF-8 plain text within this context.
        mimeTypes.addMimeMapping("txt", "text/plain; charset=UTF-8");

        handler.setHandler(ah);           
        handlers.add(handler);        
    }
    
    /**
     * dumpStdErr prints the server's component tree, and join then blocks the caller until the
     * server stops, so main does not return while it runs.
     */
    private void start() throws Exception 
    {
        server.start();
        server.dumpStdErr();
        server.join();
    }
   
    /**
     * Each IPv4 address on a non-loopback interface overwrites the previous one, so the last one
     * enumerated wins; the result is null when there is none, and the loopback address when
     * enumeration throws.
     */
    public static String ipAddress()
    {
        String ipAddress = null;
        try
        {
            //Last IPv4 address found on a non-loopback interface
            for (Enumeration en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) 
            {
                NetworkInterface cur = (NetworkInterface) en.nextElement();

                if (cur.isLoopback()) 
                {
                    continue;
                }

                for (InterfaceAddress addr : cur.getInterfaceAddresses()) 
                {
                    InetAddress inet_addr = addr.getAddress();

                    if (!(inet_addr instanceof Inet4Address)) 
                    {
                        continue;
                    }
                    ipAddress = inet_addr.getHostAddress();
                }
            }
        }
        catch (Exception ex)
        {
            Log.error("Could not read ip address from host", ex);
            ipAddress = "127.0.0.1";
        }
        return ipAddress;       
    }
    public static void main(String[] args) throws Exception
    {
        int port = 80; 
        System.setProperty("file.encoding","UTF-8");
        
        if(args.length > 0)
        {
            String ps = args[0];
            System.out.println("Parsing Raldevio argument for HTTP listening port, this value must be a valid open port, and expected to be 80 or 8080 it is:" + ps);
            // A non-numeric argument makes parseInt throw NumberFormatException, ending main
            // before any server is built.
            port = Integer.parseInt(ps);
            System.out.println("Raldevio parsed input port successfully. Port is:" + port);
        }
        FaraWebApi.HTTP_PORT = "" + port;
        
        System.out.println("HostName: " + FaraHttp.hostName());
        System.out.println("Raldevio SMS Server will service requests on URL: " + ipAddress() + ":" + port);
        
        FaraSMSServer server = new FaraSMSServer(port);
        server.start();
        
    }
}
