package com.raldevio.firmware.pilot;

import com.raldevio.faraUtil.FaraFiles;
import com.raldevio.faraUtil.Log;

/**
 * Commands that the web site appends to a file as lines "Word n epochMillis". The file is
 * neither deleted nor truncated here.
 */
public class FileCommands {
	private final String fileName;
	private String lastLine = null;

	public FileCommands(String fileName) {
		this.fileName = fileName;
	}

	/**
	 * Returns the newest complete line once, or null while there is no new line. Each writer adds
	 * a unique timestamp, so a line equal to the last one returned is not new.
	 */
	public String received() {
		if (!FaraFiles.exists(fileName))
			return null;
		try {
			String line = FaraFiles.getLastLineInFile(fileName);
			if (line == null || line.isEmpty() || line.equals(lastLine))
				return null;
			lastLine = line;
			return line;
		} catch (Exception ex) {
			Log.error(ex);
			return null;
		}
	}
}
