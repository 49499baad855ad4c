/*
 * Runs the whole firmware on a daemon thread against an SMS router and an OCPP central system on
 * loopback ports. It drives the firmware step by step: a listed card's scan, SetAmp, stop, enable,
 * disable and pilot restart. Turning authentication off comes last and ends the loop. The firmware
 * acts on commands in its own cycle, so each step waits, up to 60 s, for its row in an output
 * file.
 */
package com.raldevio.firmware;

import static com.raldevio.TestSupport.read;
import static com.raldevio.TestSupport.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.raldevio.TestSupport;
import com.raldevio.faraUtil.FaraFiles;
import com.raldevio.faranet.FaraWebApi;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import stubs.OcppCentralSystem;
import stubs.SmsRouter;

/**
 * The firmware with the PseudoPilot, driven as the web site drives it: scans in ./rfid.txt and
 * commands in /tmp/log/Command.txt and Refresh.txt.
 */
public class FirmwareTest {
	static final String EVENTS = "./charger/Events.txt";

	/**
	 * Counts whole rows that begin with the prefix. This lets a wait tell the second Charging or
	 * Completed row from the first.
	 */
	static long rows(String prefix) {
		return Arrays.stream(read(EVENTS).split("\n")).filter(r -> r.startsWith(prefix)).count();
	}

	@Test
	public void chargeLoopCommandsAndWelcomeSms() throws Exception {
		// freePort closes its socket before returning, so the servers bind ports that were free a
		// moment ago.
		int routerPort = TestSupport.freePort(), ocppPort = TestSupport.freePort();
		TestSupport.freshWorkDir("PseudoPilot = true\nAuthentication = true\nUseOCPP = false\n"
				+ "EndPoint = 127.0.0.1\nPort = " + ocppPort + "\nServiceName = ocpp\n"
				+ "RouterIP = 127.0.0.1:" + routerPort + "\n");
		FaraFiles.createFile("./charger/registry/Users.csv", "12345, Skráning, Jon, x, 5551234, jon@example.com\n");
		SmsRouter router = new SmsRouter(routerPort, "sms-out.txt");
		// Cleared so the welcome check sees only messages from this run.
		FaraFiles.deleteFile("sms-out.txt");
		OcppCentralSystem ocpp = new OcppCentralSystem(ocppPort, "tags.txt");
		Thread firmware = TestSupport.startFirmware();
		waitFor("startup", () -> read(EVENTS).contains("Initializing") && read("/tmp/log/Status.txt").contains("Startup time"));

		FaraWebApi.flushLogFile();
		waitFor("log flushed", () -> read("/tmp/log/Log.txt").contains("Initializing"));

		FaraWebApi.scan("12345");
		waitFor("session of a listed card", () -> rows("Charging") == 1);
		// The row holds the phone number and the user's name from the Users.csv row, with a tab
		// between number and text.
		waitFor("welcome SMS", () -> read("sms-out.txt").contains("5551234\tVelkomin(n) í Hlöðuna Jon"));
		assertTrue(read("/tmp/log/Log.txt").contains("Authentated yes"), "session rows reach Log.txt");

		FaraWebApi.setMaxAmps(16);
		waitFor("SetAmp", () -> read(EVENTS).contains("Imax changed, Imax:16A"));

		FaraWebApi.stopTransaction();
		waitFor("StopTransaction", () -> rows("Completed") == 1);

		FaraWebApi.enableCharger();
		waitFor("Enable starts a session", () -> rows("Charging") == 2);
		Thread.sleep(2000); // a cycle past the session's start, where the status is the pilot's own

		FaraWebApi.disableCharger();
		waitFor("Disable ends it", () -> rows("Completed") == 2);

		FaraWebApi.restartPilot();
		waitFor("PilotReboot", () -> read(EVENTS).contains("Pilot will restart") && read(EVENTS).contains("Restarting pilot"));
		assertFalse(read("./charger/Errors.txt").contains("Restarting pilot"), "a restart is no fault");

		FaraWebApi.setAuthenticate(false);
		// Waits up to 60 s for the firmware thread to leave its loop.
		firmware.join(60000);
		assertTrue(!firmware.isAlive(), "NoAuthentication ends the loop for a restart");
		assertTrue(read("./charger/FaraFirm.config").contains("Authentication = false"));
		// The central system still runs, so any request sent despite UseOCPP = false would be
		// recorded.
		assertEquals(0, ocpp.requests.size(), "nothing goes to the central system when UseOCPP is false");
		router.stop();
		ocpp.close();
	}
}
