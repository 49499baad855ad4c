package com.raldevio.faraUtil;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.text.similarity.LevenshteinDistance;

public class FaraFiles {
	// Here are file/folder names
	public static final String CHARGER_FILE_ROOT = "./charger/";
	/**
	 * This root is absolute, while the others resolve against the working directory.
	 */
	public static final String LOG_FILE_ROOT = "/tmp/log/";
	public static final String FARSYN_FILE_ROOT = "./farsyn/";
	public static final String REGISTRY_FILE_ROOT = "./charger/registry/";
	public static final String CHARGER_STATUS_FILE = LOG_FILE_ROOT
			+ "Status.txt";
	public static final String EVENT_FILE = "./charger/Events.txt";
	public static final String LOG_FILE = LOG_FILE_ROOT + "Log.txt";
	public static final String ERROR_FILE = "./charger/Errors.txt";
	public static final String CHARGERS_IN_USE_FILE = CHARGER_FILE_ROOT
			+ "ChargersInUse.txt";
	public static final String LOCATION_FILE = CHARGER_FILE_ROOT
			+ "location.txt";
	/**
	 * With no folder, this name resolves against the working directory.
	 */
	public static final String RFID_REQUEST_CHARGING_FILE = "rfid.txt";
	public static final String USER_ACCESS_FILE = REGISTRY_FILE_ROOT
			+ "Users.csv";
	public static final String TEST_FILE = REGISTRY_FILE_ROOT + "RegTest.csv";
	public static final String ACCESS_FILE_IP = "./charger/AuthenticationIP.txt";
	public static final String UNLISTED_RFID_FILE = LOG_FILE_ROOT
			+ "unlisted.txt";
	public static final String SMS_REGISTRATION_FILE = "./charger/smsRegistration.txt";
	public static final String SMS_SENDINGS_FILE = LOG_FILE_ROOT + "sms.txt";
	public static final String COMMAND_FILE = LOG_FILE_ROOT + "Command.txt";
	public static final String REFRESH_LOG_FILE_NAME = LOG_FILE_ROOT
			+ "Refresh.txt";
	public static final String RFID_CHARGING_FILE = LOG_FILE_ROOT
			+ "ChargingIds.txt";
	public static final String CHARGING_START_FILE = "./charger/ChargingStartTime.txt";
	public static final String LOGIN_FILE = CHARGER_FILE_ROOT + "Lykill.txt";
	public static final String PROCESSED_CARDS = LOG_FILE_ROOT
			+ "ProcessedCard.txt";
	public static final String SMS_COMUNICATION = "./charger/SMSCommunication.txt";
	public static final String ALL_CHARGERS = "./charger/chargers.csv";

	public static void deleteFile(String fileName) {
		File file = new File(fileName);
		file.delete(); // Don't care when file does not exist
	}

	/**
	 * Any method touching this buffer must be static synchronized so that concurrent callers don't
	 * overwrite each other's bytes.
	 */
	private static final byte[] buffer = new byte[1024];// Shared by appendToFile and getLastLineInFile

	// Appends to a file given in an InputStream
	public static synchronized void appendToFile(String fileName,
			InputStream stream) {
		if (stream == null)
			return;
		initFile(fileName);
		try (FileOutputStream out = new FileOutputStream(fileName, true)) {
			int len = 0;
			while ((len = stream.read(buffer)) > 0) {
				out.write(buffer, 0, len);
			}
			out.close();
		} catch (Exception ex) {
			Log.error(ex.getMessage(), ex);
		}
	}

	public static synchronized void appendToFile(String fileName,
			String charString) {
		if (charString == null || charString.length() < 1)
			return;
		File fil = initFile(fileName);
		// Removing \r keeps stored rows in Unix line format.
		charString = charString.replace("\r", "");
		// Every row must end with \n, otherwise the next row gets appended to it.
		if (!charString.endsWith("\n")) {
			charString += "\n";
		}
		
		// Collapse empty fields
		charString = charString.replace(", ,",",");
		charString = charString.replace(",,",",");
		
		try (BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(
				new FileOutputStream(fil, true), Charset.forName("UTF-8")
						.newEncoder()))) {
			bw.write(charString);
			bw.flush();
			bw.close();
		} catch (Exception ex) {
			Log.error(ex.getMessage(), ex);
		}
	}

	public static void createFile(String fileName, String content) {
		deleteFile(fileName);
		initFile(fileName);
		try (FileOutputStream out = new FileOutputStream(fileName, false)) {
			out.write(content.getBytes());
			out.close();
		} catch (Exception ex) {
			Log.error(ex.getMessage(), ex);
		}
	}

	/**
	 * len must not exceed content.length.
	 */
	public static void appendToFile(String fileName, byte[] content, int len) {
		if (content == null || len < 1)
			return;
		initFile(fileName);
		try (FileOutputStream out = new FileOutputStream(fileName, true)) {
			out.write(content, 0, len);
			out.close();
		} catch (Exception ex) {
			Log.error(ex.getMessage(), ex);
		}
	}

	public static void backupAndDel(String fileName) {
		String backupFileName = fileName + "_"
				+ FaraDates.getDateTimeNowForFileName() + ".bak";
		// Each row goes through appendToFile, so its comma collapsing also applies to the backup.
		List<String> rows = loadRows(fileName);
		for (String s : rows) {
			appendToFile(backupFileName, s);
		}
		File f = new File(fileName);
		f.delete();
	}

	public static String getRow(String fileName, String containing) {
		return getRow(fileName, containing, false);
	}

	public static String getRow(String fileName, String containing,
			boolean startsWith) {
		if (containing == null || containing.trim().length() < 1)
			return null;
		File fil = initFile(fileName);
		if (!fil.exists())
			return null;
		String row = null;
		// The match ignores case. A blank search string returns null rather than matching every
		// row.
		containing = containing.toLowerCase();
		try (BufferedReader br = new BufferedReader(new InputStreamReader(
				new FileInputStream(fil), StandardCharsets.UTF_8))) {
			while ((row = br.readLine()) != null) {
				if (startsWith) {
					if (row.toLowerCase().startsWith(containing)) {
						return row;
					}
				} else {
					if (row.toLowerCase().contains(containing)) {
						return row;
					}
				}
			}
			br.close();
		} catch (Exception ex) {
			Log.error(ex.getMessage(), ex);
		}
		return null;
	}

	// Searches for partOfRow first. Replaces it or adds it last. Returns 0 if
	// no row replaced and >0 if replaced. The return value has the amount of
	// rows replaced
	public static int addOrReplaceRowContaining(String fileName, String newRow,
			String partOfRow, boolean mustStartWith) {
		if (partOfRow == null || partOfRow.trim().length() < 1)
			return 0;
		int replaceCount = 0;
		List<String> rows = loadRows(fileName);
		partOfRow = partOfRow.toLowerCase().trim();
		ArrayList<String> newRows = new ArrayList<>();
		for (String row : rows) {
			String rowLC = row.trim().toLowerCase();
			if (rowLC.startsWith("#")) { // Comment lines are just copied as is.
				newRows.add(row);
			} else {
				if (rowLC.trim().length() < 1) {
					newRows.add(row); // Just white space
				} else {
					if (mustStartWith && rowLC.startsWith(partOfRow)) { // Here
																		// we
																		// have
																		// a
																		// match
						newRows.add(newRow);
						replaceCount++;
					} else if (!mustStartWith
							&& rowLC.contains(partOfRow.toLowerCase())) { // Here
																			// we
																			// have
																			// a
																			// match
																			// without
																			// having
																			// to
																			// start
																			// with
																			// the
																			// string
						newRows.add(newRow);
						replaceCount++;
					} else {
						newRows.add(row);
					}
				}
			}
		}
		// newRow is appended only when nothing matched, so calling again with the same key
		// replaces rather than duplicates.
		if (replaceCount < 1) { // The row was not found - thus will be added
								// last
			newRows.add(newRow);
		}
		deleteFile(fileName);
		File fil = initFile(fileName);
		try (BufferedWriter bw = new BufferedWriter(new FileWriter(fil))) {
			for (String row : newRows) {
				row = row.replace("\r", "");
				if (!row.endsWith("\n"))
					row += "\n";
				bw.write(row);
			}
		} catch (Exception ex) {
			Log.error(ex.getMessage(), ex);
		}
		return replaceCount;
	}

	public static void deleteRowFromFile(String fileName, String partOfRow) {
		List<String> rows = loadRows(fileName);
		ArrayList<String> newRows = new ArrayList<>();
		for (String row : rows) {
			// Only rows whose first character is '#' are kept here. Indented comments still go
			// through the fuzzy compare.
			if (row.startsWith("#")) { // Comment lines are just copied as is.
				newRows.add(row);
			} else {
				// partOfRow is passed as source, so the row is removed when it holds the normalized
				// partOfRow or is within two edits of it.
				if (!fuzzyCompare(partOfRow, row)) { // Here we compare two
														// strings, and if
														// similar we discard
														// it. It is NOT added
														// to the new array
					newRows.add(row);
				}
			}
		}
		deleteFile(fileName);
		File fil = initFile(fileName);
		try (BufferedWriter bw = new BufferedWriter(new FileWriter(fil))) {
			for (String row : newRows) {
				row = row.replace("\r", "");
				if (!row.endsWith("\n"))
					row += "\n";
				bw.write(row);
			}
		} catch (Exception ex) {
			Log.error(ex.getMessage(), ex);
		}
	}

	/**
	 * Drops matches only one way: the normalized source must occur inside the normalized target.
	 * Example: "Jon Doe, 12" and "jondoe12" match.
	 */
	public static boolean fuzzyCompare(String source, String target) {
		boolean almostTheSame = false;
		String searchStr = toCompare(source);
		String targetStr = toCompare(target);
		almostTheSame = targetStr.contains(searchStr);
		if (!almostTheSame) {
			// Otherwise accept a small edit distance
			int levenDist = LevenshteinDistance.getDefaultInstance().apply(searchStr, targetStr);
			// Strings two or fewer edits apart also count as the same.
			almostTheSame = levenDist < 3;
		}
		return almostTheSame;
	}

	// Special for the fuzzy compare
	public static String toCompare(String source) {
		String searchStr = source.replace(",", "");
		searchStr = searchStr.replace(" ", "");
		searchStr = searchStr.toLowerCase();
		return searchStr;
	}

	public static synchronized byte[] loadFileContent(String fileName) {
		if (!exists(fileName))
			return new byte[0];
		try (RandomAccessFile raf = new RandomAccessFile(fileName, "r")) {
			long fileSize = raf.length();
			// Cap the length at Integer.MAX_VALUE
			int len = fileSize > Integer.MAX_VALUE ? Integer.MAX_VALUE
					: (int) raf.length();
			byte[] content = new byte[len];
			raf.read(content);
			return content;
		} catch (Exception ex) {
			Log.error(ex);
			return new byte[0];
		}
	}

	public static synchronized String loadFile(String filename) {
		File file = initFile(filename);
		if (!file.exists())
			return "";
		StringBuilder build = new StringBuilder();
		try (BufferedReader br = new BufferedReader(new InputStreamReader(
				new FileInputStream(file), StandardCharsets.UTF_8))) {
			String row = null;
			while ((row = br.readLine()) != null) {
				build.append(row);
				build.append("\n");
			}
			br.close();
		} catch (Exception ex) {
			Log.error(ex.getMessage(), ex);
		}
		return build.toString();
	}

	public static synchronized List<String> loadRows(String filename) {
		return loadRows(filename, Integer.MAX_VALUE);
	}

	public static synchronized List<String> loadRows(String filename,
			int maxRows) {
		ArrayList<String> reads = new ArrayList<String>();
		File file = initFile(filename);
		if (!file.exists()) {
			return reads;
		}
		// A limit of 0 or less means no limit.
		if (maxRows < 1)
			maxRows = Integer.MAX_VALUE;
		try (BufferedReader br = new BufferedReader(new InputStreamReader(
				new FileInputStream(file), StandardCharsets.UTF_8))) {
			String row = null;
			// The limit is checked after readLine, so reading stops one line past the limit
			// without adding that line.
			for (int counter = 0; (row = br.readLine()) != null
					&& counter < maxRows; counter++) {
				reads.add(row);
			}
			br.close();
		} catch (Exception ex) {
			Log.error(ex.getMessage(), ex);
		}
		return reads;
	}

	public static synchronized String getLastLineInFile(String fileName)
			throws IOException {
		File file = new File(fileName);
		if (!file.exists()) {
			Log.info("File not found: " + file.getAbsolutePath());
			return "";
		}
		long fileSizeNow = file.length();
		String result = "";
		try (RandomAccessFile input = new RandomAccessFile(file, "r")) {
			// Reads at most the last 1020 bytes. Example: a 5000 byte file is read from offset
			// 3980. Any line longer than this comes back cut at its start.
			long seekPos = Math.max(0, fileSizeNow
					- (buffer.length - 4));
			input.seek(seekPos);
			int len = input.read(buffer);

			// Extract the last complete line from the tail of the file
			result = getLastCompleteLineInBuffer(buffer, len);
		}
		return result;
	}

	public static boolean exists(String fileName) {
		File file = new File(fileName);
		return file.exists();
	}

	/**
	 * Returns only the last line that ends in \r or \n, or "" when the buffer is shorter than 5
	 * bytes or ends mid-line. Each byte is cast to char, so multi-byte UTF-8 is not decoded and
	 * zero bytes are dropped. Example: "ab\ncdef\n" with length 8 gives "cdef".
	 */
	public static synchronized String getLastCompleteLineInBuffer(byte[] buf,
			int length) {
		if (length < 5)
			return "";
		// Start EOL control at end of line
		int eol = length - 1;
		byte b = buf[eol];

		// The last line is only complete if the buffer ends with an EOL
		if (!isEOLChar(b)) {
			return "";
		}

		// We are in a eol zone. Decrement to find a valid character
		while (isEOLChar(b = buf[eol])) {// Skip eol bytes
			eol--;
		}
		// Here we are NOT in a eol zone
		int sol = eol - 1;// One back, so a one-character line still finds the EOL before it
		b = 0;
		while (sol > 0 && !isEOLChar(b)) {// Decrement down to last
											// found Line Feed in
											// buf
			b = buf[sol];
			sol--;
		}
		// The walk stops one byte past the EOL. Moving sol forward lands back on the EOL byte,
		// which the copy loop skips.
		if (sol != 0)
			sol++;// Because we need to adjust sol to the next character after
					// eol skip chars
		StringBuilder sb = new StringBuilder();
		for (int i = sol; i <= eol; i++) {
			if (buf[i] != 0 && !isEOLChar(buf[i]))
				sb.append((char) buf[i]);
		}
		return sb.toString();
	}

	public static boolean isEOLChar(byte b) {
		if (b == '\n' || b == '\r')
			return true;
		else
			return false;
	}

	public static void saveToFile(String fileName, String row) {
		try (PrintWriter bw = new PrintWriter(new OutputStreamWriter(
				new FileOutputStream(fileName),
				Charset.forName("UTF-8").newEncoder()))) {
			bw.write(row);
		} catch (Exception ex) {
			Log.error(ex.getMessage(), ex);
		}

	}

	/**
	 * Any read through this method also creates a missing file and its parent folders. The File is
	 * returned even if creation failed.
	 */
	public static File initFile(String fileName) {
		File file = new File(fileName);
		if (file.exists()) {
			return file;
		}
		File parent = file.getParentFile();
		if (parent != null) {
			parent.mkdirs();
		}
		try {
			if (!file.exists()) {
				File newFile = new File(fileName);
				newFile.setReadable(true, false);
				newFile.setWritable(true, false);
				newFile.createNewFile();
				return newFile;
			}
		} catch (Exception ex) {
			Log.error(ex.getMessage(), ex);
			ex.printStackTrace();
		}
		return file;
	}

	public static boolean deleteFileLargerThan(String fileName, long maxSize) {
		File file = new File(fileName);
		if (!file.exists()) {
			return false;
		}
		// Deletes only when strictly larger, so a file of exactly maxSize is kept.
		if (file.length() > maxSize) {
			return file.delete();
		}
		return false;
	}

	public static boolean throwOldRows(String fileName) {
		return throwOldRows(fileName, null);
	}

	// Throws old rows if the file is larger than 10 000000 bytes. If
	// keepContaining is given, up to 100 rows containing it are kept
	// instead of discarding them
	public static boolean throwOldRows(String fileName, String keepContaining) {
		// Filters shorter than 3 characters are ignored, so every early row counts toward the
		// 5000.
		if (keepContaining != null && keepContaining.length() < 3)
			keepContaining = null;
		File file = new File(fileName);
		if (!file.exists()) {
			Log.info("File not found: " + file.getAbsolutePath());
			return false;
		}
		long maxBytesAllowed = 10000000;
		if (file.length() < maxBytesAllowed)
			return false;
		int maxOldRowsToThrow = 5000; // Limits the number of rows removed in
										// one action
		File newFile = new File(fileName + ".NEW");
		String row = null;
		int rowsKept = 0;
		try (BufferedReader br = new BufferedReader(new FileReader(file));
				PrintWriter pw = new PrintWriter(new OutputStreamWriter(
						new FileOutputStream(newFile),
						Charset.forName("UTF-8").newEncoder()));) {
			int oldRowCount = 0;
			while ((row = br.readLine()) != null) {
				if (oldRowCount >= maxOldRowsToThrow) { // Enough old rows
														// thrown - just copy
														// the remaining
					pw.println(row); // this row was read but not thrown
					break;
				}
				if (rowsKept < 100 && keepContaining != null
						&& row.toLowerCase().contains(keepContaining.toLowerCase())) { // here
																			// we
																			// keep
																			// up
																			// to
																			// 100
																			// rows
																			// of
																			// this
																			// type
					pw.println(row);
					rowsKept++;
				} else {
					oldRowCount++;
				}
			}
			while ((row = br.readLine()) != null) { // Here just rewrite the rest
													// of the file
				pw.println(row);
			}
			br.close();
			pw.close();
			// Replace the old file with the new one
			file.delete();
			newFile.renameTo(file);
			return true;
		} catch (Exception ex) {
			Log.error(ex.getMessage(), ex);
		}
		return false;
	}

	public static List<String> readRowsNewestFirst(String fileName,
			int maxLines, String filter) {
		ArrayList<String> rows = new ArrayList<>();
		List<String> lines = loadRows(fileName);
		int count = 0;
		if (filter != null) {
			filter = filter.toLowerCase();
		}
		// Lines are returned last-line-first, and the filter ignores case. A limit of 0 or less
		// returns all matching lines.
		if (maxLines < 1)
			maxLines = Integer.MAX_VALUE;
		for (int i = lines.size() - 1; i >= 0; i--) {
			String line = lines.get(i);
			if (filter == null || line.toLowerCase().contains(filter)) {
				rows.add(line);
				count++;
				if (count >= maxLines)
					return rows;
			}
		}
		return rows;
	}

	public static List<String> readRowsNewestFirst(String fileName, int maxLines) {
		return readRowsNewestFirst(fileName, maxLines, null);
	}

	public static List<String> readRowsOldestFirst(String fileName, int maxLines) {
		if (maxLines < 1)
			maxLines = Integer.MAX_VALUE;
		ArrayList<String> rows = new ArrayList<>();
		List<String> lines = loadRows(fileName);
		for (int i = 0; i < lines.size(); i++) {
			if (i >= maxLines)
				break;
			rows.add(lines.get(i));
		}
		return rows;
	}

	public static String toHtmlRows(List<String> rows) {
		StringBuilder sb = new StringBuilder();
		for (String r : rows) {
			r = r.replace("\r", "");// Unix format for eols
			sb.append(r);
			sb.append("<br>");
		}
		return sb.toString();
	}

	
	/**
	 * The caller owns and must close the returned stream. After an exception inside the try, the
	 * stream may be null or already closed.
	 */
	public static InputStream streamLinesFromFile(String filePath, int bytesTrueOffsetFromEnd) {
		  File file = new File(filePath);
		  if (!file.exists()) {
			  Log.debug("File not found: " + file.getAbsolutePath());
		      throw new RuntimeException(filePath +" dees not exist");
		  }
		  long fileSizeNow = file.length();
		  BufferedInputStream stream = null;
		  RandomAccessFile raf = null;
		  try {
		      raf = new RandomAccessFile(file, "r");
		      long copyStartPos = 0; 
		      if (bytesTrueOffsetFromEnd > 0) {
		          copyStartPos = Math.max(0, fileSizeNow - bytesTrueOffsetFromEnd);  // Ensure we don’t go negative
		      }
		      // One byte back, so a start exactly at a line's start skips only the EOL before it
		      raf.seek(Math.max(0, copyStartPos - 1));
		      FileChannel channel = raf.getChannel();
		      stream = new BufferedInputStream(Channels.newInputStream(channel));
		      byte b = -1;
		      if (copyStartPos > 0)
		          while ((b = (byte)stream.read()) != -1 && !isEOLChar(b));//We move position forward to EOL
		  } 
		  catch (Exception ex) {
			  try {
				  if (stream != null) stream.close();
				  if (raf != null) raf.close();
			  }
			  catch (Exception exc) {
				  throw new RuntimeException(ex);
			  }
		  }
		  return stream;
	}

}
