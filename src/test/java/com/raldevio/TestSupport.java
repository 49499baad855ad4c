package com.raldevio;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.raldevio.faraUtil.FaraConfig;
import com.raldevio.faraUtil.FaraFiles;
import com.raldevio.faranet.FaraHttp;
import com.raldevio.firmware.Firmware;

import java.io.File;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

/**
 * A fresh working directory (the test's, under target/) and /tmp/log, and small HTTP helpers.
 */
public class TestSupport {
	public static final String KEY = "lykill42";
	private static final HttpClient http = HttpClient.newHttpClient();

	/** Clears what the programs wrote and writes the config, the login key and the user list source. */
	public static void freshWorkDir(String config) throws Exception {
		for (String dir : new String[] { "charger", "farsyn", "/tmp/log" })
			deleteTree(new File(dir));
		FaraFiles.deleteFile("rfid.txt");
		FaraFiles.createFile(FaraConfig.CONFIG_FILE, config);
		FaraFiles.createFile("./charger/Lykill.txt", KEY + "\n");
		FaraFiles.createFile("./charger/AuthenticationIP.txt", FaraHttp.ipAddress() + "\n");
		FaraConfig.reloadConfig();
	}

	private static void deleteTree(File f) {
		File[] children = f.listFiles();
		if (children != null)
			for (File c : children)
				deleteTree(c);
		f.delete();
	}

	public static int freePort() throws Exception {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	public static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 60000;
		while (!condition.getAsBoolean()) {
			assertTrue(System.currentTimeMillis() < end, "timed out waiting for " + what);
			Thread.sleep(200);
		}
	}

	public static String read(String file) {
		try {
			return new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8);
		} catch (Exception ex) {
			return "";
		}
	}

	/** Starts a program's main on a daemon thread, for servers whose main blocks. */
	public static void startMain(ThrowingRunnable main) {
		Thread t = new Thread(() -> {
			try {
				main.run();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		});
		t.setDaemon(true);
		t.start();
	}

	/** Runs the firmware's loop, which its constructor holds until a command ends it. */
	public static Thread startFirmware() {
		Thread firmware = new Thread(() -> {
			try {
				new Firmware();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		});
		firmware.setDaemon(true);
		firmware.start();
		return firmware;
	}

	public interface ThrowingRunnable {
		void run() throws Exception;
	}

	public static HttpResponse<String> get(String url, String cookie) throws Exception {
		return send(HttpRequest.newBuilder(URI.create(url)).GET(), cookie);
	}

	public static HttpResponse<String> post(String url, String body, String cookie) throws Exception {
		return send(HttpRequest.newBuilder(URI.create(url)).POST(HttpRequest.BodyPublishers.ofString(body)), cookie);
	}

	private static HttpResponse<String> send(HttpRequest.Builder b, String cookie) throws Exception {
		if (cookie != null)
			b.header("Cookie", cookie);
		return http.send(b.build(), HttpResponse.BodyHandlers.ofString());
	}

	/** Logs in with the key and returns the access cookie. A handler's page ends in '/'. */
	public static String login(String base) throws Exception {
		HttpResponse<String> r = post(base + "/login/", "password=" + KEY + "&login=Innskr%C3%A1", null);
		String cookie = r.headers().firstValue("Set-Cookie").orElseThrow();
		return cookie.substring(0, cookie.indexOf(';'));
	}
}
