/*
 * Renders the completed-charging page. It fetches rows from FaraWebApi with a count of 500, then
 * prints a heading naming this host, a Refresh link back to the same page and each row with its
 * tags escaped. It ends with status 200 and marks the Jetty request handled, so no later handler
 * writes to it.
 */
package com.raldevio.http.handlers;

import com.raldevio.faranet.FaraHtml;
import com.raldevio.faranet.FaraWebApi;

import java.util.List;

import javax.servlet.http.HttpServletResponse;

public class FaraCompletedHandler extends FaraAccessHandler {
    static public final String name = "/completed"; 

    public FaraCompletedHandler() { 
        super(name);
    }

    @Override
    public void get() {
        List<String> lines = FaraWebApi.completedRows(500);
        output.print("<html>");
        output.print("<body>");
        output.print("<b>Charging completed on charger " + hostName() +"</b>");
        output.print("<br>");
        output.println("&nbsp<br>");
        output.println(FaraHtml.linkNoPrefix("Refresh", "../completed"));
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
