/*
 * Runs OcppProvider against OcppCentralSystem on a loopback port, first directly and then inside
 * the running firmware. The second test shows that a refused connection is logged once, and that
 * the next try then waits for the retry interval.
 */
package com.raldevio.firmware.ocpp;

import static com.raldevio.TestSupport.read;
import static com.raldevio.TestSupport.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.raldevio.TestSupport;
import com.raldevio.faraUtil.FaraFiles;
import com.raldevio.faranet.FaraWebApi;
import com.raldevio.firmware.rfid.Authentication;

import eu.chargetime.ocpp.model.core.StartTransactionRequest;
import eu.chargetime.ocpp.model.core.StopTransactionRequest;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import stubs.OcppCentralSystem;

/**
 * The firmware's OCPP charge point against the stand-in central system on a loopback port.
 */
public class OcppProviderTest {

	@Test
	public void cardsAndSessionReachTheCentralSystem() throws Exception {
		int port = TestSupport.freePort();
		TestSupport.freshWorkDir("PseudoPilot = true\nAuthentication = true\nUseOCPP = true\n"
				+ "EndPoint = 127.0.0.1\nPort = " + port + "\nServiceName = ocpp\n");
		FaraFiles.createFile("tags.txt", "4711\n");
		OcppCentralSystem central = new OcppCentralSystem(port, "tags.txt");

		OcppProvider ocpp = new OcppProvider();
		Authentication authentication = new Authentication();
		// Only 4711 is in the tags file given to the central system.
		assertTrue(authentication.hasAccess(ocpp, "4711"), "a listed card is accepted");
		// Unlike AuthenticationTest, where there is no EndPoint, an unlisted card gets no free
		// charge here.
		assertFalse(authentication.hasAccess(ocpp, "88888"), "another is refused, unlisted or not");
		// The first hasAccess connected the provider, and the accepted boot logged this event.
		assertTrue(read("./charger/Events.txt").contains("OCPP Bootup"));

		Thread firmware = TestSupport.startFirmware();
		waitFor("startup", () -> read("/tmp/log/Status.txt").contains("Startup time"));
		// A length above 2 means the text occurs at least twice: once from the provider made
		// above, and once more from the firmware.
		waitFor("firmware in its loop", () -> read("./charger/Events.txt").split("OCPP Bootup").length > 2);
		FaraWebApi.scan("4711");
		waitFor("session start", () -> central.requests.stream().anyMatch(r -> r instanceof StartTransactionRequest));
		Thread.sleep(2000);
		FaraWebApi.stopTransaction();
		waitFor("session stop", () -> central.requests.stream().anyMatch(r -> r instanceof StopTransactionRequest));
		FaraWebApi.stopCharger();
		firmware.join(30000);

		StartTransactionRequest start = (StartTransactionRequest) central.requests.stream()
				.filter(r -> r instanceof StartTransactionRequest).findFirst().get();
		StopTransactionRequest stop = (StopTransactionRequest) central.requests.stream()
				.filter(r -> r instanceof StopTransactionRequest).findFirst().get();
		assertEquals("4711", start.getIdTag());
		// OcppProvider keeps the id from the StartTransaction confirmation and sends it back in
		// StopTransaction.
		assertEquals(1, stop.getTransactionId(), "the transaction the central system numbered");
		Matcher wh = Pattern.compile("Completed.*, (\\d+)wh").matcher(read("./charger/Events.txt"));
		assertTrue(wh.find());
		// The watt hours the firmware passes to stopTransaction are sent as meterStop, so they
		// must equal the number in the Completed row.
		assertEquals(Integer.parseInt(wh.group(1)), stop.getMeterStop(), "the session's watt hours");
		central.close();
	}

	@Test
	public void failedBootIsAFault() throws Exception {
		TestSupport.freshWorkDir("UseOCPP = true\nEndPoint = 127.0.0.1\nPort = " + TestSupport.freePort() + "\nServiceName = ocpp\n");
		OcppProvider ocpp = new OcppProvider();
		// The interval is still 0, so this call connects at once. Nothing listens on the freed
		// port, so the boot fails.
		ocpp.heartbeat();
		assertTrue(read("./charger/Errors.txt").contains("OCPP Bootup failed"), "nothing listens on the port");
		long start = System.currentTimeMillis();
		// The failed connect set the interval to 60 s after lastHeartbeat had been set, so this
		// call returns without trying again.
		ocpp.heartbeat();
		assertTrue(System.currentTimeMillis() - start < 500, "the next try waits for the retry interval");
		// Pieces minus one counts the occurrences: exactly one failure row.
		assertEquals(1, read("./charger/Errors.txt").split("OCPP Bootup failed").length - 1);
	}
}
