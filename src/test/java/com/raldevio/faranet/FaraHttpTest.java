/*
 * Checks the form helpers on two encoded lines: decoding, lookup of values and the end of input.
 * It also checks the format of the MAC address.
 */
package com.raldevio.faranet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.BufferedReader;
import java.io.StringReader;

import org.junit.jupiter.api.Test;

public class FaraHttpTest {

	@Test
	public void formLinesAreDecodedAndValuesFound() {
		BufferedReader body = new BufferedReader(new StringReader(
				"S%C3%ADmi=&RFID=12345&Skilabo%C3%B0=Til+J%C3%B3ns+%26+co&senda=Senda\nConfigArea=MaxI+%3D+20&skra=x"));
		String line = FaraHttp.readHtmlInputLine(body);
		// %26 decodes to a real '&', so valueOf would end the Skilaboð value at "Til Jóns ".
		assertEquals("Sími=&RFID=12345&Skilaboð=Til Jóns & co&senda=Senda", line);
		assertEquals("", FaraHttp.valueOf("Sími", line), "empty value");
		assertEquals("12345", FaraHttp.valueOf("rfid", line), "name without regard to case");
		assertNull(FaraHttp.valueOf("GSM", line), "absent");
		assertEquals("MaxI = 20", FaraHttp.valueOf("configArea", FaraHttp.readHtmlInputLine(body)));
		assertNull(FaraHttp.readHtmlInputLine(body), "end of input");
		// The address is hex digits without separators, or "" when no interface has one; neither
		// contains ':'.
		assertEquals(-1, FaraHttp.getMacAddress().indexOf(':'));
	}
}
