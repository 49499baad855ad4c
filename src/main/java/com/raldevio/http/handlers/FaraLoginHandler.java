/*
 * Shows the login page and checks a posted key. post reads the form body and pulls the key out of
 * it. If SystemUser.login accepts the key, it loads the configured home page; otherwise it loads
 * the login page again. The home page defaults to HomePage and can be replaced through the
 * one-argument constructor.
 */
package com.raldevio.http.handlers;

import com.raldevio.faraframe.html.FaraWeb;
import com.raldevio.faranet.FaraHttp;
import com.raldevio.faranet.SystemUser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Request;

public class FaraLoginHandler extends FaraAccessHandler {
    static public final String name = "/login";
    static public final String HomePage = "/views/stodvastada";


    private final String homePage;

    public FaraLoginHandler() {
        this(HomePage);
    }

    public FaraLoginHandler(String homePage) {
        super(name);
        this.homePage = homePage;
    }


    /**
     * Overrides the five-argument handle and ignores the checkAccess value it receives, always
     * passing false in its place.
     */
    @Override
    public void handle(String targ, Request baseReq, HttpServletRequest req, HttpServletResponse resp,
            boolean checkAccess) throws IOException, ServletException {
        boolean alwaysCheckAccessKey = false; //Set to true if this page must ALWAYS check access-keys.
        super.handle(targ,baseReq,req,resp, alwaysCheckAccessKey);
    }


    @Override
    public void post () throws IOException, ServletException {
        String key="";
        BufferedReader br = new BufferedReader(new InputStreamReader(request.getInputStream(), "UTF-8"));
        // Each line must contain '=' followed later by "&login="; the text between them is
        // decoded, so "key=abc123&login=Login" gives "abc123". key is reset for every line, so the
        // last line decides. A value of two characters or fewer leaves key empty, which skips the
        // login attempt.
        for(String line = br.readLine();line != null;line = br.readLine()){
            int startPos = line.indexOf("=");
            int endPos = line.indexOf("&login=",startPos+1);
            String loginLine = FaraHttp.decodeHtml(line.substring(startPos+1,endPos));
            key="";
            if (loginLine.length()>2) {
                key = loginLine;
            }
        }

        if (key.length() > 0 && SystemUser.login(response,key)){
            loadSubPage(homePage);
        }else {
            loadSubPage(FaraLoginHandler.name);
        }
    }

    @Override
    public void get() {
        ho(FaraWeb.loginPage("","https://www.company.example/images/logo.jpg"));
        response.setStatus(HttpServletResponse.SC_OK);
        baseRequest.setHandled(true);
    }
}
