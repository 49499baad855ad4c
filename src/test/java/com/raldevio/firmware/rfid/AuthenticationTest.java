/*
 * Checks free charges for unlisted cards when OCPP is off, and checks that a new FileRFID still
 * receives scans.
 */
package com.raldevio.firmware.rfid;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.raldevio.TestSupport;
import com.raldevio.commands.Scan;
import com.raldevio.faraUtil.FaraFiles;
import com.raldevio.firmware.ocpp.OcppProvider;

import org.junit.jupiter.api.Test;

public class AuthenticationTest {

	@Test
	public void unlistedCardGetsTenFreeChargesListedCardAlways() throws Exception {
		TestSupport.freshWorkDir("Authentication = true\n");
		FaraFiles.createFile("./charger/registry/Users.csv", "12345, Skráning, Jon, x, 5551234, jon@example.com\n");
		Authentication authentication = new Authentication();
		OcppProvider ocpp = new OcppProvider();
		// The config has no EndPoint, so access is decided without the central system.
		assertFalse(ocpp.isEnabled(), "no EndPoint in the config");
		for (int i = 1; i <= 10; i++)
			assertTrue(authentication.hasAccess(ocpp, "88888"), "free charge " + i);
		assertFalse(authentication.hasAccess(ocpp, "88888"), "the eleventh is refused");
		// Ten scans of one card keep a single row in unlisted.txt.
		assertEquals(1, FaraFiles.loadRows("/tmp/log/unlisted.txt").size(), "one row per card");
		// The card listed in Users.csv is not limited to ten.
		for (int i = 0; i < 12; i++)
			assertTrue(authentication.hasAccess(ocpp, "12345"));
	}

	@Test
	public void scansAfterTheReaderStartsAgain() throws Exception {
		FileRFID reader = new FileRFID();
		Scan.scan("4455667788");
		TestSupport.waitFor("first scan", () -> reader.received().equals("4455667788"));
		// A second reader made after the first has scanned must still receive the next scan.
		FileRFID again = new FileRFID();
		Scan.scan("12345");
		TestSupport.waitFor("scan in the new file", () -> again.received().equals("12345"));
	}
}
