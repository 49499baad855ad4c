/*
 * Renders the event page. It fetches event rows from FaraWebApi with a count of 500, then writes a
 * heading with the host name and a Refresh link to ../event. Each row is printed with its tags
 * escaped, followed by a break. It ends by setting 200 and marking the Jetty request handled.
 */
package com.raldevio.http.handlers;

import com.raldevio.faranet.FaraHtml;
import com.raldevio.faranet.FaraWebApi;

import java.util.List;

import javax.servlet.http.HttpServletResponse;

public class FaraEventHandler extends FaraAccessHandler {
    static public final String name = "/event";

    public FaraEventHandler() { 
        super(name);
    }


    @Override
    public void get() {
        List<String> lines = FaraWebApi.eventRows(500);
        output.print("<html>");
        output.print("<body>");
        output.print("<b>Events on charger " + hostName() + "</b>");
        output.print("<br>");
        output.println("&nbsp<br>");
        output.println(FaraHtml.linkNoPrefix("Refresh", "../event"));
        output.println("<br>");
        output.print(FaraHtml.seperator());
        output.print("<br>");
        for (String s : lines) {
            output.print(FaraHtml.escapeTags(s));
            output.print("<br>");
        }
        output.print("<p>");
        output.print("</body>");
        output.print("</html>");
        response.setStatus(HttpServletResponse.SC_OK);
        baseRequest.setHandled(true);
    }
}
