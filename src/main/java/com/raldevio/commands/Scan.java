/*
 * Appends the card id and the current time in milliseconds as one line of "rfid.txt". A null id or
 * one shorter than two characters is replaced by a random id that starts with "77" and is padded
 * with "7" to at least ten characters.
 */
package com.raldevio.commands;

import com.raldevio.faraUtil.FaraFiles;

import java.util.Random;

public class Scan {
	
	public static void scan(String rfid) {
		if(rfid==null || rfid.length()<2) {
			int rnr = new Random().nextInt(100000) + 1;
			rfid = "77"+rnr+"12345";
			while(rfid.length()<10)
				rfid = rfid+"7";			
		}
		
		long now = System.currentTimeMillis();
		
		String fileName = "rfid.txt";
		String line = rfid + " " + now;
		FaraFiles.appendToFile(fileName, line);
	}

	public static void scan() {
		scan(null);
	}
	
	public static void main(String[] args) {
		String rfid = null;
		if(args.length>0)
			rfid = args[0];
		
		scan(rfid);
	}

}
