/*
 * STAND-IN for the SMS router (a device at 192.168.1.1 in the code): a plain HTTP server that takes
 * the request FaraHttp.sendSMSUsingRouter makes, GET /cgi-bin/sms_send?number=..&text=.., records
 * each message as "number<TAB>text" to the file given (or standard output) and answers 200, or 400
 * when the number or the text is missing. It sends nothing anywhere.
 * Start: java -cp target/test-classes stubs.SmsRouter PORT [FILE]
 */
package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class SmsRouter {
	private final HttpServer server;

	public SmsRouter(int port, String file) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/cgi-bin/sms_send", exchange -> {
			Map<String, String> query = new HashMap<>();
			String raw = exchange.getRequestURI().getRawQuery();
			for (String pair : raw == null ? new String[0] : raw.split("&")) {
				String[] kv = pair.split("=", 2);
				query.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
			}
			String number = query.get("number"), text = query.get("text");
			int status = number == null || number.isEmpty() || text == null ? 400 : 200;
			if (status == 200)
				record(file, number + "\t" + text);
			exchange.sendResponseHeaders(status, -1);
			exchange.close();
		});
		server.start();
	}

	private static synchronized void record(String file, String line) throws IOException {
		if (file == null) {
			System.out.println(line);
			return;
		}
		try (Writer out = new FileWriter(file, StandardCharsets.UTF_8, true)) {
			out.write(line + "\n");
		}
	}

	public void stop() {
		server.stop(0);
	}

	public static void main(String[] args) throws IOException {
		new SmsRouter(Integer.parseInt(args[0]), args.length > 1 ? args[1] : null);
		System.out.println("SMS router stand-in on 127.0.0.1:" + args[0]);
	}
}
