package com.raldevio.faraframe.html;

import com.raldevio.faraUtil.Log;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Page frames and templates of the web sites. The templates are classpath resources.
 */
public class FaraWeb {
	/**
	 * "" for the charger site, "farsyn/" for the street-light site.
	 */
	private final String prefix;

	public FaraWeb() {
		this("");
	}

	public FaraWeb(String prefix) {
		this.prefix = prefix;
	}

	/**
	 * A resource of the classpath as UTF-8 text, or "" when it is missing.
	 */
	public static String loadFromCP(String name) {
		try (InputStream in = FaraWeb.class.getClassLoader().getResourceAsStream(name)) {
			if (in != null)
				return new String(in.readAllBytes(), StandardCharsets.UTF_8);
			Log.error("Resource not found: " + name);
		} catch (Exception ex) {
			Log.error(ex);
		}
		return "";
	}

	/**
	 * A whole page with the title, this site's header and the content.
	 */
	public String pageFrame(String title, String content) {
		String header = loadFromCP(prefix.isEmpty() ? "Header.Html" : prefix + "Header.html");
		return "<!DOCTYPE html>\n<html>\n<head><meta charset='UTF-8'><title>" + title + "</title></head>\n<body>\n"
				+ header + "\n<h2>" + title + "</h2>\n" + content + "\n</body>\n</html>\n";
	}

	/**
	 * The login form: it posts the password field and then the submit button named login.
	 */
	public static String loginPage(String msg, String logoUrl) {
		return "<!DOCTYPE html>\n<html>\n<head><meta charset='UTF-8'><title>Innskráning</title></head>\n<body>\n"
				+ "<img src='" + logoUrl + "' alt=''>\n<form method='post'>\n"
				+ "<label>Lykilorð: <input type='password' name='password' autofocus></label>\n"
				+ "<input type='submit' name='login' value='Innskrá'>\n</form>\n<p>" + msg + "</p>\n</body>\n</html>\n";
	}
}
