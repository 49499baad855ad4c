/*
 * Renders the error page. It fetches error rows from FaraWebApi with a count of 500, then writes a
 * heading with the host name and a Refresh link to ../error. Each row is printed with its tags
 * escaped, followed by a line break. It finishes with status 200 and marks the Jetty request
 * handled.
 */
package com.raldevio.http.handlers;

import com.raldevio.faranet.FaraHtml;
import com.raldevio.faranet.FaraWebApi;

import java.util.List;

import javax.servlet.http.HttpServletResponse;

public class FaraErrorHandler extends FaraAccessHandler {
    static public final String name = "/error"; 

    public FaraErrorHandler() { 
        super(name);
    }


    @Override
    public void get() {
        List<String> lines = FaraWebApi.errorRows(500);
        output.println("<html>");
        output.println("<body>");
        output.print("<b>Errors on charger " + hostName() + "</b>");
        output.print("<br>");
        output.println("&nbsp<br>");
        output.println(FaraHtml.linkNoPrefix("Refresh", "../error"));
        output.println("<br>");
        output.print(FaraHtml.seperator());
        output.print("<p>");
        for (String s : lines) {
            output.print(FaraHtml.escapeTags(s));
            output.print("<br>");
        }
        output.println("<p>");
        output.println("</body>");
        output.println("</html>");
        response.setStatus(HttpServletResponse.SC_OK);
        baseRequest.setHandled(true);
    }
}
