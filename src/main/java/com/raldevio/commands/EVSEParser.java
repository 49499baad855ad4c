/*
 * Pulls values out of text replies that carry a command word followed by space-separated tokens,
 * such as "OK 30". Each method looks for the last occurrence of the word plus a space, so earlier
 * text in the same line is ignored. parseOKNumber and parseOKString read only the first token
 * after it, while parseOKNumbers collects every numeric token up to the end of the line.
 */
package com.raldevio.commands;

import java.util.ArrayList;

public class EVSEParser {
	 // ------------ OK parser functions -------------
	
	public static long parseOKNumber(String txt) {
		return parseCommandNumber(txt, "OK");
	}

	
	/**
	 * Returns -1 when the word is missing or the token is not a whole number; for "OK 42 x",
	 * begOfNr is 2 and the next space is at 5, so substring(3,5) gives 42.
	 */
	public static long parseCommandNumber(String line, String cmd) {
		line = line.trim();
		long result = -1;
		int startPos = line.lastIndexOf(cmd+" ");
		if(startPos>=0) {
			int begOfNr = startPos + cmd.length();				
			int endOfNr = line.indexOf(" ", begOfNr+1);
			if(endOfNr<begOfNr)
				endOfNr = line.length();
			
			String nr = line.substring(begOfNr+1, endOfNr);
			nr = nr.trim();
			try {
				result = Long.parseLong(nr);
			} catch (Throwable e) {
			}
		}
		
		return result;
	}

	// Parse OK xxx "yyy" zzz
	public static String parseOKString(String txt) {
		txt = txt.trim();
		String result = "";
		int startPos = txt.lastIndexOf("OK ");
		if(startPos>=0) {
			int begOfS = startPos + "OK".length();				
			int endOfS = txt.indexOf(" ", begOfS+1);
			if(endOfS<begOfS)
				endOfS = txt.length();
			
			// Only the first token is returned, so "OK abc 5" gives "abc"; without "OK " the
			// result is the empty string.
			result = txt.substring(begOfS+1, endOfS);
			result = result.trim();					
		}
		
		return result;
	}	
	
	public static Long[] parseOKNumbers(String txt) {
		ArrayList<Long> longA = new ArrayList<>();
		txt = txt.trim();
		int startPos = txt.lastIndexOf("OK ");
		if(startPos<0)
			return new Long[0]; // Nothing to do if not found
		int begOfS = startPos + "OK ".length();				
		int endOfS = txt.indexOf(" ", begOfS+1);
		if(endOfS==-1)
			endOfS = txt.length();
				
		// Each pass parses one token, then moves past the next space; after the last token indexOf
		// returns -1 and the loop stops, so "OK 1 a 3" yields [1, 3].
		while(begOfS>=0 && endOfS>begOfS) {				
			String value = txt.substring(begOfS, endOfS);
			value = value.trim();
			try {
				long nr = Long.parseLong(value);
				longA.add(nr);
			} catch (Throwable e) { // Not number, skip it
			}

			begOfS = txt.indexOf(" ", endOfS);				
			if(begOfS>0) {
				begOfS++;
				endOfS = txt.indexOf(" ", begOfS);
				if(endOfS<begOfS)
					endOfS = txt.length();
			}
		}
		
		return longA.toArray(new Long[0]);
	}	
}
