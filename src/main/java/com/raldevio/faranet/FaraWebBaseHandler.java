/*
 * Serves as the base for Jetty request handlers: each request is stored in instance fields, the
 * response is set to UTF-8 HTML with status 200, and a UTF-8 reader over the request body is
 * opened. Unless the path is exempt, access is checked through the cookie that SystemUser issues,
 * and a request without it is redirected to /login. Otherwise control goes to get() or post(),
 * which subclasses override, writing through output and reading through input. The remaining
 * helpers delegate to FaraHttp and FaraWebApi.
 */
package com.raldevio.faranet;

import com.raldevio.faraUtil.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.handler.AbstractHandler;

/**
 * Base class for Jetty Web Handlers. Most Handlers should extend this class
 */
public class FaraWebBaseHandler extends AbstractHandler 
{   
    public final String path;
    /**
     * These fields describe the request being handled and each call to handle overwrites them, so
     * they are only meaningful inside get() or post() while the synchronized handle runs.
     */
    public PrintWriter output = null;
    public String target = null;
    public Request baseRequest = null;
    public HttpServletRequest request = null;
    public HttpServletResponse response = null;
    public String currentURL;
    public BufferedReader input = null;
    
    public FaraWebBaseHandler(String path)
    { this.path = path; }

    public void handle(String targ, Request baseReq, HttpServletRequest req, HttpServletResponse resp, boolean checkAccess) throws IOException, ServletException
    { handle(targ, baseReq, req, resp, checkAccess, true);  }
    
    /**
     * One request at a time per handler: the request, response and writer fields are shared.
     */
    public synchronized void handle(String targ, Request baseReq, HttpServletRequest req, HttpServletResponse resp, boolean checkAccess, boolean openWriter) throws IOException, ServletException
    {
        this.target = targ;
        this.baseRequest = baseReq;
        this.request = req;
        this.response = resp;
        
        response.setContentType("text/html; charset=UTF-8");
        response.setStatus(HttpServletResponse.SC_OK);
        // Pass false for a subclass that writes through response.getOutputStream(), since the
        // servlet API lets a response use only one of the writer and the stream; output then keeps
        // its previous value.
        if (openWriter) this.output = response.getWriter();
        
        
        this.input = new BufferedReader(new InputStreamReader(request.getInputStream(), "UTF-8"));  

        // /content is exempt because other chargers fetch files through FaraWebApi.getContent
        // without any cookie; favicon requests are exempt so they do not trigger a redirect.
        if (checkAccess && !req.getRequestURI().startsWith("/content") && !req.getRequestURI().equals("/favicon.ico"))
        {
	        // The /login path is let through, because otherwise an unauthenticated user could
	        // never reach the login form and would be redirected in a loop.
	        if (!SystemUser.checkAccess(req, resp) && !req.getPathInfo().equalsIgnoreCase("/login"))
	        {
	        	loadSubPage("/login");
	        	return;	
	        }
        }
        
        String method = request.getMethod();
        // Every method other than POST, such as HEAD or PUT, is routed to get().
        if (method.equalsIgnoreCase("POST")) post();
        else get();
    }

    /**
     * Jetty's entry point: it always checks access and opens the writer by going through the
     * overloads above.
     */
    public synchronized void handle(String targ, Request baseReq, HttpServletRequest req, HttpServletResponse resp) throws IOException, ServletException
    {
        this.target = targ;
        this.baseRequest = baseReq;
        this.request = req;
        this.response = resp;
        
        response.setContentType("text/html; charset=UTF-8");
        response.setStatus(HttpServletResponse.SC_OK);
        this.output = response.getWriter();
       
        this.input = new BufferedReader(new InputStreamReader(request.getInputStream(), "UTF-8"));  
        handle(targ, baseReq, req, resp, true);
    }
    
    /**
     * A subclass that overrides neither method answers with an empty 200 HTML page.
     */
    public void get() throws IOException, ServletException
    { }
    
    public void post() throws IOException, ServletException
    {  }
    
    /**
     * Redirects the response to the given absolute url.
     * 
     * @param url
     */
    public void loadAbsoluteUrl(String url)
    { 
    	try
        { response.sendRedirect(url); }
        catch (Exception e)
        {
           Log.error(e);
        }
    }
    
    /**
     * Redirects the response to a page on this host, e.g. /login.
     * 
     * @param name
     */
    public void loadSubPage(String name)
    {
        try
        { response.sendRedirect(name); }
        catch (Exception e)
        {
           Log.error(e);
        }
    }
       
    
    /**
     * Returns the next body line, or null at the end of the body, when no reader is open, or after
     * a read error, which is logged.
     */
    public String readJsonLine()
    {
        try
        { return input == null ? null : input.readLine();  }
        catch (Exception ex)
        {
            Log.error(ex.getMessage(), ex);
            return null;
        }
    }

    public String readInputLine()
    {
       return FaraHttp.readHtmlInputLine(input); 
    }
    
    public String encodeHtml(String line)
    { return  FaraHttp.encodeHtml(line); }
    
    public String decodeHtml(String line)
    { return  FaraHttp.decodeHtml(line); }

    public static String valueOf(String parameter, String line)
    {  return FaraHttp.valueOf(parameter, line); }
    
    /**
     * Prints without a newline and needs a handle call that opened the writer.
     */
    public void ho(String s)
    { output.print(s); }
   

    
    public String hostName() { return FaraHttp.hostName(); }
   
    /**
     * Call method to receive a content file even from another charger
     * 
     * @param ipAddress the ip address to load from
     * @param name the file to load
     * @param maxLines max lines to load
     * @param newestFirst true if load newest first
     * @return
     */
    public String getContent(String ipAddress, String name, int maxLines, boolean newestFirst)
    { return FaraWebApi.getContent(ipAddress, name, maxLines, newestFirst); }

    public String ipAddress() { return FaraHttp.ipAddress(); }
    
    /**
     * Prints valueOf results for sample query strings, including one where the key's case differs
     * from the line's.
     */
    public static void main(String[] args) 
    {
        new FaraWebBaseHandler("test");
        
        System.out.println(valueOf("name", "this is name= Hallo Dude&Man=Joe"));
        System.out.println(valueOf("name", "name=Hallo Dude&Man=Joe"));
        System.out.println(valueOf("man", "name= Hallo Dude&Man=Joe"));
    }

}
