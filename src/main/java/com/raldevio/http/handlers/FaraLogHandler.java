/*
 * Renders the charging log page with a host-named heading and a Refresh link to ../log. Unlike the
 * other list pages, it fetches rows only after the heading is written and asks FaraWebApi for
 * 2000. Each row is escaped before printing, then the handler sets 200 and marks the request
 * handled.
 */
package com.raldevio.http.handlers;

import com.raldevio.faranet.FaraHtml;
import com.raldevio.faranet.FaraWebApi;

import java.util.List;

import javax.servlet.http.HttpServletResponse;

public class FaraLogHandler extends FaraAccessHandler {
    static public final String name = "/log";

    public FaraLogHandler() { 
        super(name);
    }


    @Override
    public void get() {
        output.println("<html>");
        output.println("<body>");
        output.print("<b>Charging log of charger " + hostName() +"</b>");
        output.print("<br>");
        output.println("&nbsp<br>");
        output.println(FaraHtml.linkNoPrefix("Refresh", "../log"));
        output.println("<br>");
        output.print(FaraHtml.seperator());
        output.print("<p>");
        List<String> lines = FaraWebApi.logRows(2000);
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
