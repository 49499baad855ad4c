package com.raldevio.faranet;

import com.raldevio.faraUtil.FaraConfig;
import com.raldevio.faraUtil.Log;
import com.raldevio.http.FaraSMSServer;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.NetworkInterface;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

/**
 * HTTP helpers shared by the programs: addresses of this host, form lines, posts and SMS.
 */
public class FaraHttp {
	/**
	 * Config key whose value (host or host:port) replaces the SMS router address that callers give.
	 */
	public static final String ROUTER_IP = "RouterIP";
	private static final int TIMEOUT_MS = 5000;

	/**
	 * This host's IPv4 address, or 127.0.0.1 when it has none besides loopback.
	 */
	public static String ipAddress() {
		String ip = FaraSMSServer.ipAddress();
		return ip == null ? "127.0.0.1" : ip;
	}

	public static String hostName() {
		return FaraJettyServer.hostName();
	}

	/**
	 * The hardware address of the first interface that has one, in hex digits, or "".
	 */
	public static String getMacAddress() {
		try {
			for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				byte[] mac = ni.getHardwareAddress();
				if (mac != null && mac.length > 0 && !ni.isLoopback()) {
					StringBuilder sb = new StringBuilder();
					for (byte b : mac)
						sb.append(String.format("%02X", b));
					return sb.toString();
				}
			}
		} catch (Exception ex) {
			Log.error("Could not read mac address", ex);
		}
		return "";
	}

	/**
	 * The next line of a form post, URL-decoded, or null at the end of the input.
	 */
	public static String readHtmlInputLine(BufferedReader input) {
		try {
			String line = input == null ? null : input.readLine();
			return line == null ? null : decodeHtml(line);
		} catch (Exception ex) {
			Log.error(ex.getMessage(), ex);
			return null;
		}
	}

	/**
	 * The value of "parameter=" in a decoded form line, up to the next '&amp;'. The name is matched
	 * without regard to case. Null when absent.
	 */
	public static String valueOf(String parameter, String line) {
		if (parameter == null || line == null)
			return null;
		int start = line.toLowerCase().indexOf(parameter.toLowerCase() + "=");
		if (start < 0)
			return null;
		start += parameter.length() + 1;
		int end = line.indexOf('&', start);
		return end < 0 ? line.substring(start) : line.substring(start, end);
	}

	public static String encodeHtml(String line) {
		return URLEncoder.encode(line, StandardCharsets.UTF_8);
	}

	public static String decodeHtml(String line) {
		return URLDecoder.decode(line, StandardCharsets.UTF_8);
	}

	/**
	 * Posts the message as a form body and returns the HTTP status.
	 */
	public static int post(String url, String message) throws Exception {
		HttpURLConnection con = open(url);
		try {
			con.setRequestMethod("POST");
			con.setDoOutput(true);
			con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			try (OutputStream out = con.getOutputStream()) {
				out.write(message.getBytes(StandardCharsets.UTF_8));
			}
			return con.getResponseCode();
		} finally {
			con.disconnect();
		}
	}

	/**
	 * Loads the url with HTTP GET and returns the body; the caller closes it.
	 */
	public static InputStream streamFromUrl(String url) throws Exception {
		return open(url).getInputStream();
	}

	private static HttpURLConnection open(String url) throws Exception {
		HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
		con.setConnectTimeout(TIMEOUT_MS);
		con.setReadTimeout(TIMEOUT_MS);
		return con;
	}

	/**
	 * Sends an SMS through the router's HTTP interface: GET /cgi-bin/sms_send?number=..&amp;text=..
	 * The config key RouterIP, when present, takes the place of routerIP.
	 */
	public static int sendSMSUsingRouter(String routerIP, String gsm, String text) throws Exception {
		String router = FaraConfig.valueFromConfig(ROUTER_IP);
		String url = "http://" + (router != null ? router : routerIP) + "/cgi-bin/sms_send?number="
				+ encodeHtml(gsm) + "&text=" + encodeHtml(text);
		HttpURLConnection con = open(url);
		try {
			return con.getResponseCode();
		} finally {
			con.disconnect();
		}
	}

	/**
	 * Posts the form that FaraSMSHandler reads.
	 */
	public static int sendFaraSMS(String url, String gsm, String text) throws Exception {
		return post(url, "GSM=" + encodeHtml(gsm) + "&" + encodeHtml("Skilaboð") + "=" + encodeHtml(text) + "&send=SMS");
	}

	/**
	 * Sends an SMS through Nexmo's SMS API, with the key and secret of the config keys NexmoKey and
	 * NexmoSecret.
	 */
	public static int sendSMSUsingNexmo(String phone, String msg) throws Exception {
		return post("https://rest.nexmo.com/sms/json", "api_key=" + FaraConfig.valueFromConfig("NexmoKey")
				+ "&api_secret=" + FaraConfig.valueFromConfig("NexmoSecret") + "&from=Raldevio&to=" + encodeHtml(phone)
				+ "&text=" + encodeHtml(msg));
	}

	/**
	 * Loads the configuration web page of the DALI controller at ipAddress and prints its status.
	 */
	public static void testDaliConfigWeb(String ipAddress) {
		try (InputStream in = streamFromUrl("http://" + ipAddress + "/")) {
			System.out.println("DALI config web at " + ipAddress + " answered " + in.readAllBytes().length + " bytes");
		} catch (Exception ex) {
			Log.error("DALI config web at " + ipAddress + " failed", ex);
		}
	}
}
