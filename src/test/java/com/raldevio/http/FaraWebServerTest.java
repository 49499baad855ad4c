/*
 * Starts the charger web server once for the class and checks it over HTTP on port 80: the login
 * guard, file-backed pages, the control and config forms, the registry API, the JSON views, the
 * direct settings path and SMS sending. The @BeforeAll method makes a fresh working directory,
 * seeds the registry CSVs and the event logs, and starts a local SMS recorder on a free port that
 * the config names as RouterIP. It then polls /content/ until it answers 200 and logs in once, and
 * every test reuses that static cookie. Tests that rewrite Events.txt, Log.txt, Lykill.txt or the
 * CSVs read the files first and write them back before their assertions, so a failed assertion
 * still leaves the files as they were.
 */
package com.raldevio.http;

import static com.raldevio.TestSupport.get;
import static com.raldevio.TestSupport.post;
import static com.raldevio.TestSupport.read;
import static com.raldevio.TestSupport.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.raldevio.TestSupport;
import com.raldevio.faraUtil.FaraDates;
import com.raldevio.faraUtil.FaraFiles;
import com.raldevio.faranet.FaraHttp;
import com.raldevio.firmware.ocpp.OcppProvider;
import com.raldevio.firmware.rfid.Authentication;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.SmsRouter;

/**
 * The charger web site as FaraWebServer.main joins it. It listens on port 80, where
 * TransactionEntity reads this charger's events.
 */
public class FaraWebServerTest {
	/**
	 * Matches both the port given to main and the address in the one seeded Chargers.csv row, and
	 * the status view shows that row's name for this charger.
	 */
	static final String BASE = "http://127.0.0.1:80";
	/**
	 * Set once in start(); tests pass null instead where a page should either be open or redirect
	 * to /login.
	 */
	static String cookie;
	/**
	 * Kept in a static field so the recorder runs for the whole class; smsRegistrationAndSending
	 * reads its sms-out.txt.
	 */
	static SmsRouter router;

	@BeforeAll
	public static void start() throws Exception {
		// The free port goes into the config as RouterIP, so every SMS the server sends reaches
		// the local recorder and nothing outside the machine.
		int routerPort = TestSupport.freePort();
		TestSupport.freshWorkDir("MaxI = 30\nRouterIP = 127.0.0.1:" + routerPort + "\n");
		// Deleted before the recorder starts, so the SMS assertions see only the lines written in
		// this run.
		FaraFiles.deleteFile("sms-out.txt");
		router = new SmsRouter(routerPort, "sms-out.txt");
		// The single seeded user, card 12345 with phone 5551234, is the card in the event rows and
		// the one that an RFID-addressed SMS resolves to.
		FaraFiles.createFile("./charger/registry/Users.csv", "12345, Skráning, Jon, x, 5551234, jon@example.com\n");
		// Built with the server's own date and time formatters, so the seeded rows have the format
		// the server parses.
		String now = FaraDates.getDateNow() + ", " + FaraDates.getTimeNow(false);
		FaraFiles.createFile("./charger/registry/Chargers.csv", "1, Vinstri 1, 127.0.0.1:80, 555, 1, Type 2\n");
		// Events.txt gets Initializing, Authentated yes and Charging, while Log.txt gets only
		// Initializing and Charging. In both files Charging is the last row, which the rows=1 and
		// resource tests rely on.
		FaraFiles.appendToFile("./charger/Events.txt", "Initializing, Imax:16A, Temp:Unknown, " + now);
		FaraFiles.appendToFile("/tmp/log/Log.txt", "Initializing, Imax:16A, Temp:Unknown, " + now);
		FaraFiles.appendToFile("./charger/Events.txt", "Authentated yes, Imax:16A, Temp: 20.0, " + now + ", 12345");
		String charging = "Charging, Imax:16A, Temp: 20.0, " + now + ", 12345, 10wh, 0:10:00, ampers:10.0A";
		FaraFiles.appendToFile("./charger/Events.txt", charging);
		FaraFiles.appendToFile("/tmp/log/Log.txt", charging);
		TestSupport.startMain(() -> FaraWebServer.main(new String[] { "80" }));
		// Any exception, such as a refused connection before the socket is bound, counts as not
		// ready yet; /content/ is used because it answers without a login.
		waitFor("web server", () -> {
			try {
				return get(BASE + "/content/", null).statusCode() == 200;
			} catch (Exception ex) {
				return false;
			}
		});
		// Logging in only after the wait means the cookie comes from a server that is already up.
		cookie = TestSupport.login(BASE);
	}

	@Test
	public void loginGuardsThePages() throws Exception {
		HttpResponse<String> r = get(BASE + "/control/", null);
		assertEquals(302, r.statusCode());
		assertTrue(r.headers().firstValue("Location").get().endsWith("/login"));
		// A query that contains the word content still redirects, so the open /content/ path is
		// matched on the path and not on the whole URL.
		r = get(BASE + "/event/?show=content", null);
		assertTrue(r.headers().firstValue("Location").orElse("").endsWith("/login"), "the word content in a query");
		assertTrue(get(BASE + "/login/", null).body().contains("type='password'"));
		HttpResponse<String> bad = post(BASE + "/login/", "password=wrong1&login=x", null);
		assertTrue(bad.headers().firstValue("Location").get().endsWith("/login"));
		HttpResponse<String> empty = post(BASE + "/login/", "password=&login=x", null);
		assertTrue(empty.headers().firstValue("Location").get().endsWith("/login"), "an empty key is refused");
		// Lykill.txt holds the login key. This one has a space and non-ASCII letters, is sent
		// through FaraHttp.encodeHtml, and TestSupport.KEY is written back before the assertion.
		String key = "Hleðsla við Þórsgötu";
		Files.writeString(Paths.get("./charger/Lykill.txt"), key + "\n");
		HttpResponse<String> spaced = post(BASE + "/login/", "password=" + FaraHttp.encodeHtml(key) + "&login=x", null);
		Files.writeString(Paths.get("./charger/Lykill.txt"), TestSupport.KEY + "\n");
		assertTrue(spaced.headers().firstValue("Location").get().endsWith("/views/stodvastada"), "a key with spaces and letters outside ASCII");
		// The cookie from start() still works after these failed and successful logins.
		assertTrue(get(BASE + "/control/", cookie).body().contains("Update settings of charger"));
	}

	@Test
	public void filePagesAndContent() throws Exception {
		assertTrue(get(BASE + "/event/", cookie).body().contains("Authentated yes"));
		// rows=1 returns only the last line of Events.txt, as HTML ending in <br>.
		String content = get(BASE + "/content/?name=event&rows=1", null).body();
		assertTrue(content.startsWith("Charging") && content.endsWith("<br>"), content);
		// A name outside the known set, here one that climbs a directory, gives an empty body and
		// no file content.
		assertEquals("", get(BASE + "/content/?name=../Lykill", null).body(), "a refused name");
		FaraFiles.appendToFile("./charger/SMSCommunication.txt", "Send SMS, 127.0.0.1, 5551234, Takk <3");
		// The name smscom maps to SMSCommunication.txt, and the text is HTML-escaped: Takk <3
		// comes back as Takk &lt;3.
		assertEquals("Send SMS, 127.0.0.1, 5551234, Takk &lt;3<br>", get(BASE + "/content/?name=smscom&rows=1", null).body());
	}

	@Test
	public void resourceRowsStartAtALineStart() throws Exception {
		String events = read("./charger/Events.txt");
		String last = events.substring(events.lastIndexOf("Charging"));
		// pos counts characters back from the end of the file; length + 10 goes past the start, so
		// the whole file comes back, first row included.
		assertEquals(events, get(BASE + "/resource/?name=event&pos=" + (events.length() + 10), null).body(), "the first row too");
		assertEquals(last, get(BASE + "/resource/?name=event&pos=" + last.length(), null).body(), "a start at a line's start");
		// With pos = last.length() + 3 the start falls three characters into the row before; that
		// partial row is dropped, so the body is still only the final Charging row.
		assertEquals(last, get(BASE + "/resource/?name=event&pos=" + (last.length() + 3), null).body(), "a partial line is skipped");
	}

	@Test
	public void controlButtonsAndSettings() throws Exception {
		// Each button appends a numbered command to /tmp/log/Command.txt (Stop gives
		// StopTransaction 2, No Authentication gives NoAuthentication 0, Restart gives Restart 3),
		// so the checks use contains on a growing file.
		post(BASE + "/control/", "stop=Stop&RFID=", cookie);
		assertTrue(read("/tmp/log/Command.txt").contains("StopTransaction 2 "));
		post(BASE + "/control/", "open=No+Authentication&RFID=", cookie);
		assertTrue(read("/tmp/log/Command.txt").contains("NoAuthentication 0 "));
		HttpResponse<String> restart = post(BASE + "/control/", "restart=Restart&RFID=", cookie);
		assertTrue(restart.headers().firstValue("Location").get().endsWith("/control"), "Restart goes back to the page");
		assertTrue(read("/tmp/log/Command.txt").contains("Restart 3 "));
		// The field names with spaces map to the config keys MaxI, EndPoint, ServiceName and Port;
		// UseOCPP = false is written although no field sets it, and the new Imax is also sent as
		// SetAmp 20.
		post(BASE + "/control/", "Imax=20&OCPP+Endpoint=127.0.0.1&OCPP+Service+Name=ocpp&OCPP+Port=9000&send=OK&RFID=", cookie);
		String config = read("./charger/FaraFirm.config");
		assertTrue(config.contains("MaxI = 20") && config.contains("EndPoint = 127.0.0.1") && config.contains("ServiceName = ocpp")
				&& config.contains("Port = 9000") && config.contains("UseOCPP = false"), config);
		assertTrue(read("/tmp/log/Command.txt").contains("SetAmp 20 "));
		// An empty Imax still redirects with 302 and saves the other fields, as the next check
		// shows.
		HttpResponse<String> noImax = post(BASE + "/control/", "Imax=&OCPP+Endpoint=localhost&OCPP+Service+Name=ocpp&OCPP+Port=9000&send=OK&RFID=", cookie);
		assertEquals(302, noImax.statusCode(), "an empty Imax");
		assertTrue(read("./charger/FaraFirm.config").contains("EndPoint = localhost"), "the other settings are saved");
	}

	@Test
	public void configEditor() throws Exception {
		post(BASE + "/registry/stillingar/", "ConfigArea=" + FaraHttp.encodeHtml("MaxI = 25\nPseudoPilot = true") + "&skra=x", cookie);
		// ConfigArea replaces FaraFirm.config word for word: no newline is added and keys left out
		// of the text are gone.
		assertEquals("MaxI = 25\nPseudoPilot = true", read("./charger/FaraFirm.config"));
		assertTrue(get(BASE + "/registry/stillingar/", cookie).body().contains("PseudoPilot = true"));
		// With no MaxI in the file, the control page falls back to 30.
		post(BASE + "/registry/stillingar/", "ConfigArea=" + FaraHttp.encodeHtml("PseudoPilot = true") + "&skra=x", cookie);
		assertTrue(get(BASE + "/control/", cookie).body().contains("Imax is now 30"), "the default for a missing MaxI");
	}

	@Test
	public void registryAddEditDelete() throws Exception {
		String api = BASE + "/Fara/api/registry/users";
		String file = "./charger/registry/Users.csv";
		// The users page embeds the file path and the Update verb as the start of its command
		// string.
		assertTrue(get(BASE + "/registry/users/", cookie).body().contains("var command='" + file + ";Update;'"));
		// The API body is file;Verb;row; with a second row for Update and CreateAlike. The new row
		// gets DT_RowId 1 because the seeded 12345 row is index 0.
		post(api, file + ";Add;777, Skráning, Anna, x, 5557777, anna@example.com;", null);
		assertTrue(get(api, null).body().contains("{\"DT_RowId\":1,\"Aðgangskort\":\"777\",\"Skráning\":\"Skráning\",\"Nafn\":\"Anna\""));
		post(api, file + ";Update;777, Skráning, Anna, x, 5557777, anna@example.com;777, Skráning, Anna B, x, 5557777, anna@example.com;", null);
		// CreateAlike adds 778 beside 777 rather than replacing it, and 777 in its edited form is
		// still there afterwards.
		post(api, file + ";CreateAlike;777, Skráning, Anna B, x, 5557777, anna@example.com;778, Skráning, Anna B, x, 5557777, anna@example.com;", null);
		List<String> rows = FaraFiles.loadRows(file);
		assertTrue(rows.contains("777, Skráning, Anna B, x, 5557777, anna@example.com"));
		assertFalse(read(file).contains("Anna,"), "the edited row is replaced");
		// Delete removes only the matching row; the seeded 12345 row stays.
		post(api, file + ";Delete;778, Skráning, Anna B, x, 5557777, anna@example.com;", null);
		assertFalse(read(file).contains("778"));
		assertTrue(read(file).contains("12345"));
	}

	@Test
	public void tableDataIsValidJsonSorted() throws Exception {
		String usersFile = "./charger/registry/Users.csv", chargersFile = "./charger/registry/Chargers.csv";
		String users = read(usersFile), chargers = read(chargersFile);
		// A name with quotes and a note with a backslash check that the JSON escapes both.
		Files.writeString(Paths.get(usersFile), users + "\n779, Skráning, Jón \"Jonni\", C:\\bílar, 5557779, jonni@example.com\n");
		Files.writeString(Paths.get(chargersFile), "2, Hægri 1, localhost:80, 556, 2, Type 2\n" + chargers);
		String usersJson = get(BASE + "/Fara/api/registry/users", null).body();
		String chargersJson = get(BASE + "/Fara/api/registry/chargers", null).body();
		Files.writeString(Paths.get(usersFile), users);
		Files.writeString(Paths.get(chargersFile), chargers);
		JsonObject jonni = null;
		// The row is found by card 779, not by position, since other tests may have added rows.
		for (JsonElement row : JsonParser.parseString(usersJson).getAsJsonArray())
			if (row.getAsJsonObject().get("Aðgangskort").getAsString().equals("779"))
				jonni = row.getAsJsonObject();
		assertEquals("Jón \"Jonni\"", jonni.get("Nafn").getAsString(), usersJson);
		assertEquals("C:\\bílar", jonni.get("Athugasemd").getAsString(), usersJson);
		JsonArray sorted = JsonParser.parseString(chargersJson).getAsJsonArray();
		assertEquals("127.0.0.1:80", sorted.get(0).getAsJsonObject().get("IP tala").getAsString(), "sorted on the address");
	}

	@Test
	public void sessionsOfTheYear() throws Exception {
		String events = read("./charger/Events.txt");
		// The year is taken from index 6 of the server's date, which the 01.01. prefix takes to be
		// day.month.year.
		String year = FaraDates.getDateNow().substring(6), jan1 = "01.01." + year + ", ", jan2 = "02.01." + year + ", ";
		// Two sessions on 1 and 2 January of this year, mixing kwh and wh, with an Authenticating
		// row before the second session and a trailing Authenticating row that has no charge after
		// it.
		String card = "Imax:16A, Temp: 20.0, ", rows = "Authentated yes, " + card + jan1 + "00:00:00, 12345\n"
				+ "Charging, " + card + jan1 + "00:00:05, 12345, 0wh, 0:00:00, ampers:10.0A\n"
				+ "Fully charged, " + card + jan1 + "01:00:00, 12345, 9.5kwh, 1:00:00\n"
				+ "Completed, " + card + jan1 + "01:00:10, 12345, 9.5kwh, 1:00:10\n"
				+ "Authenticating, " + card + jan2 + "10:00:00, 12345\n"
				+ "Authentated yes, " + card + jan2 + "10:00:00, 12345\n"
				+ "Charging, " + card + jan2 + "10:00:05, 12345, 0wh, 0:00:00, ampers:10.0A\n"
				+ "Fully charged, " + card + jan2 + "11:00:00, 12345, 990wh, 1:00:00\n"
				+ "Completed, " + card + jan2 + "11:00:10, 12345, 9.5kwh, 1:00:10\n"
				+ "Authenticating, " + card + jan2 + "12:00:00, 12345\n";
		Files.writeString(Paths.get("./charger/Events.txt"), rows);
		String sessions = get(BASE + "/Fara/api/views/notkun", null).body();
		Files.writeString(Paths.get("./charger/Events.txt"), events);
		// Expected starts are whole minutes passed through the server's parse and format, so
		// authentication at 00:00:00 and charging at 00:00:05 give the same value.
		for (String start : new String[] { "01.01." + year + " 00:00", "02.01." + year + " 10:00" })
			assertTrue(sessions.contains("\"Start\":\"" + FaraDates.dateToStrDMYHm(FaraDates.parseDate(start).getTime()) + "\""),
					start + " in " + sessions);
	}

	@Test
	public void viewsAndTheirData() throws Exception {
		String page = get(BASE + "/views/stodvastada/", cookie).body();
		assertTrue(page.contains("'title':'Staða', render: function") && page.contains("/views/notkun"));
		String status = get(BASE + "/Fara/api/views/stodvastada", null).body();
		// The Charging row for card 12345 is joined with Chargers.csv for the charger name and
		// with Users.csv for the user's name.
		assertTrue(status.contains("\"Staða\":\"Hleður\",\"Stöð\":\"Vinstri 1\"") && status.contains("\"Notandi\":\"Jon\""), status);
		assertEquals(200, get(BASE + "/registry/stodvastada/", cookie).statusCode());
		// The registry path serves the same status data as the views path.
		assertEquals(status, get(BASE + "/Fara/api/registry/stodvastada", null).body());
		assertTrue(get(BASE + "/views/notkun/", cookie).body().contains("/Fara/api/views/notkun"));
		assertTrue(get(BASE + "/Fara/api/views/notkun", null).body().startsWith("["));
		FaraFiles.createFile("./charger/registry/CardUsage.csv", "12345, 10:00\n");
		assertTrue(get(BASE + "/views/kortanotkun/", cookie).body().contains("'title':'RFID'"));
		// The one CardUsage.csv row becomes one object with DT_RowId 0.
		assertEquals("[{\"DT_RowId\":0,\"RFID\":\"12345\",\"Tími\":\"10:00\"}]", get(BASE + "/Fara/api/views/kortanotkun", null).body());

		// A session ended by unplugging before the car was full; the files are put back after.
		String events = read("./charger/Events.txt"), log = read("/tmp/log/Log.txt");
		String now = FaraDates.getDateNow() + ", " + FaraDates.getTimeNow(false);
		for (String f : new String[] { "./charger/Events.txt", "/tmp/log/Log.txt" }) {
			FaraFiles.appendToFile(f, "Unconnected, Imax:16A, Temp: 20.0, " + now);
			FaraFiles.appendToFile(f, "Completed, Imax:16A, Temp: 20.0, " + now + ", 12345, 1.5kwh, 0:20:00");
		}
		// Taken after Unconnected and then Completed with 1.5kwh and 0:20:00, a session ended by
		// unplugging.
		HttpResponse<String> unplugged = get(BASE + "/Fara/api/views/stodvastada", null);
		// This Charging row, appended to Log.txt only, has no ampers field; the view shows Amp as
		// an empty string.
		FaraFiles.appendToFile("/tmp/log/Log.txt", "Charging, Imax:16A, Temp: 20.0, " + now + ", 12345, 10wh, 0:10:00");
		HttpResponse<String> noAmpers = get(BASE + "/Fara/api/views/stodvastada", null);
		// With only an Initializing row in Log.txt, the status fields fall back to Óþekkt.
		Files.writeString(Paths.get("/tmp/log/Log.txt"), "Initializing, Imax:16A, Temp:Unknown, " + now + "\n");
		String noStatusRow = get(BASE + "/Fara/api/views/stodvastada", null).body();
		Files.writeString(Paths.get("./charger/Events.txt"), events);
		Files.writeString(Paths.get("/tmp/log/Log.txt"), log);
		assertEquals(200, unplugged.statusCode(), unplugged.body());
		assertTrue(noAmpers.body().contains("\"Amp\":\"\""), "a charging row without the current: " + noAmpers.body());
		assertTrue(noStatusRow.contains("\"Staða\":\"Óþekkt\",\"Stöð\":\"Vinstri 1\",\"Númer\":\"Óþekkt\""), noStatusRow);
		assertTrue(unplugged.body().contains("\"Notandi\":\"Jon\"") && unplugged.body().contains("0:20:00"), unplugged.body());
	}

	@Test
	public void directSettings() throws Exception {
		// /Fara/direct needs no login; a key=value body sets that config key and answers 200.
		assertEquals(200, FaraHttp.post(BASE + "/Fara/direct", "ServiceName=CentralSystemService"));
		assertTrue(read("./charger/FaraFirm.config").contains("ServiceName = CentralSystemService"));
		// Authenticate writes the card to rfid.txt, followed by a space.
		FaraHttp.post(BASE + "/Fara/direct", "Authenticate=99887766");
		assertTrue(read("rfid.txt").startsWith("99887766 "));
		// A body with no = in it gets 400.
		assertEquals(400, FaraHttp.post(BASE + "/Fara/direct", "Nothing"));
	}

	@Test
	public void smsRegistrationAndSending() throws Exception {
		// The hasAccess check on card 88888 runs before the SMS registration, whose new Users.csv
		// row carries that same card.
		assertTrue(new Authentication().hasAccess(new OcppProvider(), "88888"), "an unlisted card, as the firmware lists it");
		// Posted without a cookie. The number carries the 354 prefix, and the welcome at 249 goes
		// to 5556666 without it.
		post(BASE + "/sms/", "number=3545556666&message=Gunna&send=OK", null);
		assertTrue(read("./charger/registry/Users.csv").contains("88888,Northwind,Gunna,"));
		assertFalse(read("./charger/smsRegistration.txt").contains("5556666"));
		// Without a login the form only redirects, and 5553333 never reaches the recorder, as 252
		// checks.
		HttpResponse<String> noLogin = post(BASE + "/sendsms/", "S%C3%ADmi=5553333&RFID=&Skilabo%C3%B0=Hall%C3%B3&senda=Senda", null);
		assertTrue(noLogin.headers().firstValue("Location").get().endsWith("/login"), "sending needs a login");
		// The field names are percent-encoded UTF-8. An empty phone with RFID 12345 sends to that
		// user's 5551234.
		post(BASE + "/sendsms/", "S%C3%ADmi=5554444&RFID=&Skilabo%C3%B0=Hall%C3%B3&senda=Senda", cookie);
		post(BASE + "/sendsms/", "S%C3%ADmi=&RFID=12345&Skilabo%C3%B0=Til+Jons&senda=Senda", cookie);
		String sent = read("sms-out.txt");
		assertTrue(sent.contains("5556666\tVelkomin(n) í Hlöðuna Gunna"), sent);
		assertTrue(sent.contains("5554444\tHalló"), sent);
		assertTrue(sent.contains("5551234\tTil Jons"), sent);
		assertFalse(sent.contains("5553333"), sent);
	}
}
