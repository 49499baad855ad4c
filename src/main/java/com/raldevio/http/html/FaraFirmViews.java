/*
 * Builds the HTML for a user registration card of width 350 that holds a form of five empty
 * fields, with their labels, values and lengths given by three arrays in matching order.
 */
package com.raldevio.http.html;

import com.raldevio.faraframe.html.FaraWeb;

public class FaraFirmViews {
	/**
	 * @return HTML5 with forms etc
	 */
	public static String registerUser() {	
		String[] cols = {"Name", "GSM", "Email", "RFID", "Comment"};
		String[] vals = {"", "", "", "", ""};
		
		int[] len = {200,100,200,150,250};
		StringBuffer sb = new StringBuffer();
		sb.append(FaraWeb.beginCard(350));
		sb.append(FaraWeb.form(cols, vals, len)); 
		sb.append(FaraWeb.endCard()); 
		return sb.toString();
		}
	
	}
