/*
 * STAND-IN for a GSM modem (a device is not rebuilt): it reads AT commands from standard input and
 * answers on standard output, so that socat can put it on a pseudo-terminal:
 *   socat PTY,link=/dev/ttyUSB14,raw,echo=0 EXEC:'java -cp target/test-classes stubs.GsmModem INBOX [SENT]'
 * Spaces in a command line are ignored, as a modem does. It answers OK to setting commands, +CSQ
 * to AT+CSQ, the '> ' prompt to AT+CMGS and AT+CMGW (the text then runs up to Ctrl-Z), lists the
 * stored and received messages to AT+CMGL, sends a stored message on AT+CMSS and deletes on AT+CMGD.
 * Each line "number,text" appended to INBOX arrives as an incoming SMS; each SMS sent is written as
 * "number<TAB>text" to SENT, or to standard error.
 */
package stubs;

import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class GsmModem {
	private static final String OK = "\r\nOK\r\n";
	private final Map<Integer, String[]> messages = new TreeMap<>(); // index -> status, number, text
	private final Path inbox;
	private final String sentFile;
	private final PrintStream out = System.out;
	private int nextIndex = 1;
	private int inboxLines = 0;

	GsmModem(String inbox, String sentFile) {
		this.inbox = inbox == null ? null : Paths.get(inbox);
		this.sentFile = sentFile;
	}

	void run(InputStream in) throws IOException {
		StringBuilder line = new StringBuilder();
		for (int b = in.read(); b >= 0; b = in.read()) {
			if (b == '\r' || b == '\n') {
				if (line.length() > 0)
					answer(line.toString().trim(), in);
				line.setLength(0);
			} else {
				line.append((char) b);
			}
		}
	}

	private synchronized void answer(String cmd, InputStream in) throws IOException {
		cmd = cmd.replace(" ", "");
		String upper = cmd.toUpperCase();
		readInbox();
		if (upper.startsWith("AT+CMGS=") || upper.startsWith("AT+CMGW=")) {
			String number = cmd.substring(8).replace("\"", "").split(",")[0];
			reply("\r\n> ");
			StringBuilder text = new StringBuilder();
			for (int b = in.read(); b >= 0 && b != 26; b = in.read())
				text.append((char) b);
			if (upper.startsWith("AT+CMGS=")) {
				sent(number, text.toString());
				reply("\r\n+CMGS: " + nextIndex++ + "\r\n" + OK);
			} else {
				messages.put(nextIndex, new String[] { "STO UNSENT", number, text.toString() });
				reply("\r\n+CMGW: " + nextIndex++ + "\r\n" + OK);
			}
		} else if (upper.startsWith("AT+CMGL")) {
			StringBuilder list = new StringBuilder();
			for (Map.Entry<Integer, String[]> m : messages.entrySet()) {
				String[] v = m.getValue();
				list.append("\r\n+CMGL: " + m.getKey() + ",\"" + v[0] + "\",\"" + v[1] + "\",,\"26/12/17,12:00:00+00\"\r\n" + v[2]);
				if (v[0].equals("REC UNREAD"))
					v[0] = "REC READ";
			}
			reply(list + "\r\n" + OK);
		} else if (upper.startsWith("AT+CMSS=")) {
			String[] m = messages.get(Integer.parseInt(cmd.substring(8).split(",")[0].trim()));
			if (m == null) {
				reply("\r\nERROR\r\n");
				return;
			}
			sent(m[1], m[2]);
			m[0] = "STO SENT";
			reply("\r\n+CMSS: " + nextIndex++ + "\r\n" + OK);
		} else if (upper.startsWith("AT+CMGD=")) {
			String[] args = cmd.substring(8).split(",");
			if (args.length > 1 && args[1].trim().equals("4"))
				messages.clear();
			else
				messages.remove(Integer.parseInt(args[0].trim()));
			reply(OK);
		} else if (upper.startsWith("AT+CSQ")) {
			reply("\r\n+CSQ: 20,0\r\n" + OK);
		} else if (upper.startsWith("AT")) {
			reply(OK);
		} else {
			reply("\r\nERROR\r\n");
		}
	}

	/** New lines of the inbox file become received messages. */
	private void readInbox() throws IOException {
		if (inbox == null || !Files.exists(inbox))
			return;
		List<String> lines = Files.readAllLines(inbox, StandardCharsets.UTF_8);
		for (; inboxLines < lines.size(); inboxLines++) {
			String[] m = lines.get(inboxLines).split(",", 2);
			if (m.length == 2)
				messages.put(nextIndex++, new String[] { "REC UNREAD", m[0].trim(), m[1].trim() });
		}
	}

	private void sent(String number, String text) throws IOException {
		if (sentFile == null) {
			System.err.println("SMS to " + number + ": " + text);
			return;
		}
		try (FileWriter w = new FileWriter(sentFile, StandardCharsets.UTF_8, true)) {
			w.write(number + "\t" + text + "\n");
		}
	}

	private void reply(String s) {
		out.print(s);
		out.flush();
	}

	public static void main(String[] args) throws IOException {
		new GsmModem(args.length > 0 ? args[0] : null, args.length > 1 ? args[1] : null).run(System.in);
	}
}
