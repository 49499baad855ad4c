/*
 * Drives SerialAPI against the GsmModem emulator, which socat puts behind a pseudo-terminal link,
 * and checks three things: a stored outgoing SMS is sent, an incoming one gets a reply, and
 * afterwards both are deleted. socat must be on the PATH. The emulator takes incoming messages
 * from lines appended to inbox.txt and writes each sent message to sent.txt.
 */
package com.raldevio.modem;

import static com.raldevio.TestSupport.read;
import static com.raldevio.TestSupport.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.raldevio.faraUtil.FaraFiles;

import java.io.File;

import org.junit.jupiter.api.Test;

import stubs.GsmModem;

/**
 * SerialAPI's SMS work against the stand-in modem on a pseudo-terminal made by socat.
 */
public class SerialAPITest {

	@Test
	public void sendAndAnswerReceivedSms() throws Exception {
		File dir = new File("modem").getAbsoluteFile();
		dir.mkdirs();
		File link = new File(dir, "ttyUSB14");
		String inbox = new File(dir, "inbox.txt").getPath(), sent = new File(dir, "sent.txt").getPath();
		// Old lines would satisfy the waits below before anything is sent.
		FaraFiles.deleteFile(inbox);
		FaraFiles.deleteFile(sent);
		// The classes directory holding GsmModem, so the JVM that socat starts can load it.
		String classes = new File(GsmModem.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
		// raw,echo=0 keeps the terminal from echoing commands or altering the modem's answers.
		Process socat = new ProcessBuilder("socat", "PTY,link=" + link + ",raw,echo=0", "EXEC:" + System.getProperty("java.home")
				+ "/bin/java -cp " + classes + " stubs.GsmModem " + inbox + " " + sent).inheritIO().start();
		try {
			waitFor("pseudo-terminal", link::exists);
			assertEquals("ok", SerialAPI.connect(19200, link.getPath()));
			assertTrue(SerialAPI.initSMS().contains("OK"));

			SerialAPI.sendSMS("5551234", "Hi there");
			// Appended after sendSMS; the emulator picks it up on its next command and lists it as
			// unread.
			FaraFiles.appendToFile(inbox, "5559999,Hello modem");
			SerialAPI.listenToReceivedSMS();
			waitFor("stored SMS sent", () -> read(sent).contains("5551234\tHi there"));
			waitFor("reply sent", () -> read(sent).contains("5559999\tThank you for sending me: Hello modem."));
			Thread.sleep(15000); // the loop pauses 9.5 s after a send before its next listing deletes it
			SerialAPI.stopListenToReceveidSMS();
			// The listening loop sets SMSReader to null when it ends.
			waitFor("loop stopped", () -> SerialAPI.SMSReader == null);
			// Drains leftover output so the next read holds only the listing.
			SerialAPI.read();
			SerialAPI.println("AT+CMGL=\"ALL\"");
			Thread.sleep(500);
			String left = SerialAPI.read();
			assertFalse(left.contains("CMGL:"), "sent and received messages are deleted: " + left);
			SerialAPI.closePort();
		} finally {
			// In finally, so socat and its JVM do not outlive a failed test.
			socat.destroy();
		}
	}
}
