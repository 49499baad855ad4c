package com.raldevio.faranet;

import com.raldevio.faraUtil.FaraFiles;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class SystemUser 
{
	public static final String KEY_FILE = "./charger/Lykill.txt";
	
	/**
	 * Name of the cookie used to check access to the charger
	 */
	private static String ACCESS_COOKIE = "FARA_ACCESS" + FaraHttp.getMacAddress();
	
	/**
	 * How much time in seconds the regular user has access to the website
	 * after validating a key
	 */
	private static int REGULAR_ACCESS_TIME_SEC = 1800; 
	
	/**
	 * How much time in seconds the admin user has access to the website
	 * after validating a key
	 */
	private static int ADMIN_ACCESS_TIME_SEC = 7200; 
	
	
	private static String adminPass = "<ADMIN_PASSWORD>"; 
	
	/**
	 * The cookie values this server has issued, each with whether it is the admin's.
	 */
	private static final Map<String, Boolean> issuedValues = new ConcurrentHashMap<>();
	private static final SecureRandom random = new SecureRandom();
	
	public static boolean login(HttpServletResponse response, String password)
	{
	    if (password.equals(adminPass)) 
	    { 
	        createAccessCookie(response, true);
	        return true; 
	    }   
	    if (keyIsCorrect(password))
		{
		    createAccessCookie(response, false);
			return true;
		}
		return false;
	}
	
	/**
	 * Creates a cookie with the name FARA_ACCESS<mac-address> and a random
	 * value, and stores whether the user is administrator or not under it.
	 * 
	 * @param response
	 * @param isAdmin
	 */
	private static void createAccessCookie(HttpServletResponse response, boolean isAdmin)
	{
		String cookieVal = new BigInteger(130, random).toString(32);
		issuedValues.put(cookieVal, isAdmin);
		Cookie cookie = new Cookie(ACCESS_COOKIE, cookieVal);
		cookie.setPath("/");
		int maxAge = isAdmin ?  ADMIN_ACCESS_TIME_SEC : REGULAR_ACCESS_TIME_SEC;
		cookie.setMaxAge(maxAge); 
		response.addCookie(cookie);
	}
	
	/**
	 * Returns true if the request carries the access cookie with a value
	 * this server issued, and renews the cookie's lifetime.
	 * 
	 * @param request
	 * @param response
	 * @return
	 */
	public static boolean checkAccess(HttpServletRequest request, HttpServletResponse response)
	{
		boolean hasAccess = false;
		Cookie[] cookies = request.getCookies();
		if (cookies == null) return false;
		for (Cookie c: cookies)
		{
			Boolean isAdmin = c.getName().equals(ACCESS_COOKIE) ? issuedValues.get(c.getValue()) : null;
			if (isAdmin != null)
			{
				if (isAdmin)
				{
					c.setMaxAge(ADMIN_ACCESS_TIME_SEC);
				}
				else
				{
					c.setMaxAge(REGULAR_ACCESS_TIME_SEC);	
				}
				response.addCookie(c);
				return true;
			}
		}
		
		return hasAccess;
	}
	
	/**
	 * Loads the first line of the key file and compares it to the
	 * supplied key and returns true if they match.  
	 * 
	 * @param key
	 * @return
	 */
	private static boolean keyIsCorrect(String key)
	{
		List<String> rows = FaraFiles.loadRows(KEY_FILE);
		String accessKey = rows.get(0);
		return accessKey.equals(key);
	}
}
