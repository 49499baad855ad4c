/*
 * Groups charger helpers: running system commands (restart, setting the clock, starting the
 * firmware), reading yes/no words and integers from text, joining and splitting comma lists, and
 * replacing Icelandic letters with plain ones. The command helpers block the caller for seconds
 * and report failures only as stack traces.
 */
package com.raldevio.faraUtil;

import java.io.IOException;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FaraUtil {
	/**
	 * isl and eng are paired by index, and each isl letter is replaced by the eng entry at the
	 * same position, so both arrays must keep the same length and order.
	 */
	static final String[] isl = {"á","æ","þ","ú","ö","ó","Ð","Æ","Ö","Á","Ú","í","Í","Ý","ý","ð","Þ","é","É","Ó"};
	static final String[] eng = {"a","e","t","u","o","o","D","A","O","A","U","i","I","Y","y","d","T","e","E","O"};
	
	public static void restartCharger() {
		try {
			Thread.sleep(5000);
			
			// exec(String) splits on spaces without a shell, so this runs sudo with the argument
			// "restart".
			Process p = Runtime.getRuntime().exec("sudo restart");
			
			Thread.sleep(1000);
			
			p.waitFor();
			
			Thread.sleep(1000);
						
		} catch (IOException | InterruptedException e) {
			e.printStackTrace();
		}
	}
	
	// MMddHHmm	
	public static void setSystemTime(long timemillis) {
		try {
			// Only month, day, hour and minute in the default zone are passed to date; the year
			// and seconds are not set.
			SimpleDateFormat sdf = new SimpleDateFormat("MMddHHmm");
			String dateVal = sdf.format(new Date(timemillis));
			String dateCmd = "sudo date "+dateVal;
			Process p = Runtime.getRuntime().exec(dateCmd);
			
			Thread.sleep(200);
			
			p.waitFor();
			
			Thread.sleep(200);
						
		} catch (IOException | InterruptedException e) {
			e.printStackTrace();
		}
	}	
	
	public static void startFirmware() {
		try {
			Thread.sleep(5000);
			
			// No shell runs here: FaraFirm.sh starts the firmware in the background itself
			Process p = Runtime.getRuntime().exec(new String[] { "./FaraFirm.sh" });
			
			Thread.sleep(1000);
			
			p.waitFor();
			
			Thread.sleep(1000);
						
		} catch (IOException | InterruptedException e) {
			e.printStackTrace();
		}
	}
	
	public static String yesNo(boolean b) {
		return b ? "yes" : "no";
	}
	
	public static boolean isTrue(String value) {
		if(value==null)
			return false;
		
		value = value.toLowerCase().trim();
		if(value.equals("true") || value.equals("yes") || value.equals("on") || value.equals("sure") || value.equals("ok"))
			return true;
		else
			return false;
	}
				
	/**
	 * Returns null for null, blank, decimal or surrounding-space input and for values outside int
	 * range, since parseInt accepts none of these.
	 */
	public static Integer getInteger(String numberStr) {
		Integer result = null;
		try {
			result = Integer.parseInt(numberStr);
		} catch (Exception ex) { // It's not a number
			result = null;
		}
		return result;
	}
	
	public static String listToString(List<String> l) {
		if(l==null)
			return "";
		
		StringBuffer sb = new StringBuffer();
		for(int i=0;i<l.size();i++) {
			sb.append(l.get(i));
			if(i<l.size()-1)
				sb.append(", ");
		}
		return sb.toString();
	}
	
	public static String arrayToCsv(String ...array) {
		return listToString(Arrays.asList(array));
	}
	
	public static List<String> csvToList(String csv){
		// Split drops trailing empty fields ("a,b,," gives [a, b]) but keeps inner ones. Each item
		// is trimmed, and an empty string gives one empty item.
		String[] cols = csv.split(",");
		ArrayList<String> result = new ArrayList<String>();
		for (int i =0; i<cols.length; i++) {
			result.add(cols[i].trim());
		}		
		return result;
	}
	
	public static String[] csvToArray(String csv) {
		return csvToList(csv).toArray(new String[0]);
	}	
	
	public static String toIsl(String msg) {
		String res = msg;
		
		for(int i=0;i<isl.length;i++) {
			res = res.replace(isl[i], eng[i]);
		}
		return res;
	}
	
	public static void delay(int time) {
		try {
			Thread.sleep(time);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
}
