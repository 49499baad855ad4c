/*
 * Sends single form-style command strings, such as "ServiceName=CentralSystemService", by HTTP
 * POST to the fixed url through FaraHttp.post. Each test method posts its argument unchanged, so
 * the methods differ only in name, and each prints and swallows any exception.
 */
package com.raldevio.http.servlets;

import com.raldevio.faranet.FaraHttp;

public class TestRaldevioCmdServlet {	
	/**
	 * Public and not final, so a caller can point the tests at another host before calling them.
	 */
	static public String url = "http://charger-host.example:8080/Fara/direct";
	
	/**
	 * Test -cmd endpoint
	 */
	static public void testNewEndpoint(String newEndPoint) {
		try {
			FaraHttp.post(url, newEndPoint);
		} catch (Exception e) {e.printStackTrace();}
	}

	static public void testSetImax(String newIMax) {
		try {
			FaraHttp.post(url, newIMax);
		} catch (Exception e) {e.printStackTrace();}
	}

	static public void testSetPort(String newPort) {
		try {
			FaraHttp.post(url, newPort);
		} catch (Exception e) {e.printStackTrace();}
	}


	static public void testSetServiceName(String newServiceName) {
		try {
			FaraHttp.post(url, newServiceName);
		} catch (Exception e) {e.printStackTrace();}
	}


	/**
	 * 
	 * @param authenticate - "Authenticate=12345678"
	 */
	static public void testAuthentication(String authenticate) {
		try {
			FaraHttp.post(url, authenticate);
		} catch (Exception e) {e.printStackTrace();}
	}


	public static void main(String[] args) {
		testSetServiceName("ServiceName=CentralSystemService");
	}


}
