/*
 * Serves a settings page that shows one text file in an editable form and writes the submitted
 * text back to that file. get() loads the file, wraps its text in a form with a text area and a
 * submit button inside a page frame, and returns the page with status 200. post() reads the form
 * body and, only when it carries the button's field, saves the area's value and reloads the same
 * page.
 */
package com.raldevio.http.farsyn.handlers;

import com.raldevio.faraUtil.FaraFiles;
import com.raldevio.faraframe.html.FaraWeb;
import com.raldevio.faranet.FaraHtml;
import com.raldevio.faranet.FaraWebBaseHandler;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletResponse;

public class StillingarHandler extends FaraWebBaseHandler {

    public static final String name = "/stillingar";
    /**
     * The path is relative, so it is resolved against the process working directory; get() and
     * post() both use this one file.
     */
    public static final String ConfigFile = "./farsyn/config.txt";

    public StillingarHandler() {
        super(StillingarHandler.name);
    }

    @Override
    public void get() {
        FaraHtml fh = new FaraHtml();
        String content = FaraFiles.loadFile(ConfigFile);

        StringBuilder sb = new StringBuilder();

        sb.append("<form method=\"post\">");
        sb.append("<p>");
        sb.append(fh.createTextArea("ConfigArea", 20, 100, content));
        sb.append("<p>");
        sb.append(fh.primaryButton("Staðfesta", "skra"));
        sb.append("</form>");
        sb.append("<p style='margin-bottom:2em'");

        String c = sb.toString();

        FaraWeb fw = new FaraWeb("farsyn/");
        String page = fw.pageFrame("STILLINGAR", c);
        
        ho(page);
        response.setStatus(HttpServletResponse.SC_OK);
        baseRequest.setHandled(true);
    }

    @Override
    public void post() throws IOException , ServletException {
        String line = readInputLine();

        // Only a body with the button's "skra" field counts as a submit; any other post does
        // nothing and leaves the file untouched.
        if (line.contains("&skra=")) {
            // vista stillingar og hlaða þessari síðu aftur
            String content = valueOf("configArea", line);
            FaraFiles.saveToFile(ConfigFile, content);
            loadSubPage(StillingarHandler.name);
        }
    }
}
