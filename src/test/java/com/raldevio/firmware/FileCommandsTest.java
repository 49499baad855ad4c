/*
 * Shows that FileCommands gives out only the newest line, gives each line once, and picks up a
 * file that was deleted and written again.
 */
package com.raldevio.firmware;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.raldevio.faraUtil.FaraFiles;
import com.raldevio.firmware.pilot.FileCommands;

import org.junit.jupiter.api.Test;

public class FileCommandsTest {

	@Test
	public void newestLineOnceAndFileComingBack() {
		String file = "commands-test.txt";
		FaraFiles.deleteFile(file);
		FileCommands commands = new FileCommands(file);
		assertNull(commands.received(), "a missing file has nothing new");
		FaraFiles.appendToFile(file, "SetAmp 16 1000");
		FaraFiles.appendToFile(file, "Enable 7 1001");
		// Only the last line counts, so the earlier SetAmp line is never returned.
		assertEquals("Enable 7 1001", commands.received());
		assertNull(commands.received(), "a line is returned once");
		FaraFiles.deleteFile(file);
		// lastLine survives the delete. The next line differs only because its timestamp is new.
		assertNull(commands.received());
		FaraFiles.appendToFile(file, "Stop 6 1002");
		assertEquals("Stop 6 1002", commands.received());
	}
}
