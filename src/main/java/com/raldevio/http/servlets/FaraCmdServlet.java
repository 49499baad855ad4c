/*
 * Reads only the first line of the posted body and splits it at the first '=' into a trimmed key
 * and value. It then dispatches on the key without regard to case. An empty body, a line without
 * '=', or any unknown key gets 400; the others get 200 with no body.
 */
package com.raldevio.http.servlets;

import com.raldevio.faraUtil.FaraConfig;
import com.raldevio.faranet.FaraWebApi;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Takes one setting or command posted as "Key=Value" (see TestRaldevioCmdServlet): EndPoint, Port
 * and ServiceName go to the config, Imax sets the max current and Authenticate scans a card.
 */
@SuppressWarnings("serial")
public class FaraCmdServlet extends HttpServlet {

	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
		BufferedReader input = new BufferedReader(new InputStreamReader(request.getInputStream(), "UTF-8"));
		String line = input.readLine();
		// The limit of 2 keeps later '=' in the value: "EndPoint=a=b" gives the value "a=b". The
		// value is used as sent, not URL-decoded.
		String[] keyValue = line == null ? new String[0] : line.split("=", 2);
		response.setStatus(HttpServletResponse.SC_OK);
		if (keyValue.length < 2) {
			response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
			return;
		}
		String key = keyValue[0].trim();
		String value = keyValue[1].trim();
		// Only digits are accepted. "Imax=20A" or "Imax=-5" matches no branch and ends in 400.
		if (key.equalsIgnoreCase("Imax") && value.matches("\\d+"))
			FaraWebApi.setMaxAmps(Integer.parseInt(value));
		else if (key.equalsIgnoreCase("Authenticate"))
			FaraWebApi.scan(value);
		else if (key.equalsIgnoreCase(FaraConfig.END_POINT))
			FaraConfig.setConfigValue(FaraConfig.END_POINT, value);
		else if (key.equalsIgnoreCase(FaraConfig.PORT))
			FaraConfig.setConfigValue(FaraConfig.PORT, value);
		else if (key.equalsIgnoreCase(FaraConfig.SERVICE_NAME))
			FaraConfig.setConfigValue(FaraConfig.SERVICE_NAME, value);
		else
			response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
	}
}
