/*
 * Starts the street-light server on a free port in an empty working directory with one pole row in
 * Staurar.csv, then tests it over HTTP. The tests cover the login guard, the user register API,
 * light commands and their status and history files, a read-only view and the config editor.
 * start() first logs in by hand to check that this site's home is /staurar, then keeps a cookie
 * from TestSupport.login for the pages; the /Farsyn/api paths are called without it.
 */
package com.raldevio.http.farsyn;

import static com.raldevio.TestSupport.get;
import static com.raldevio.TestSupport.post;
import static com.raldevio.TestSupport.read;
import static com.raldevio.TestSupport.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.raldevio.TestSupport;
import com.raldevio.faraUtil.FaraFiles;
import com.raldevio.faranet.FaraHttp;

import java.net.http.HttpResponse;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The street-light site as FarsynServer.main joins it.
 */
public class FarsynServerTest {
	static String base;
	static String cookie;

	@BeforeAll
	public static void start() throws Exception {
		TestSupport.freshWorkDir("");
		FaraFiles.createFile("./farsyn/Staurar.csv", "1, Staur 1, Við hliðið, 10.0.0.5, Hlaðið, LED\n");
		base = "http://127.0.0.1:" + TestSupport.freePort();
		// The port is cut back out of base after its last colon.
		TestSupport.startMain(() -> FarsynServer.main(new String[] { base.substring(base.lastIndexOf(':') + 1) }));
		waitFor("farsyn server", () -> {
			try {
				return get(base + "/login/", null).statusCode() == 200;
			} catch (Exception ex) {
				return false;
			}
		});
		HttpResponse<String> r = post(base + "/login/", "password=" + TestSupport.KEY + "&login=x", null);
		assertTrue(r.headers().firstValue("Location").get().endsWith("/staurar"), "home page of this site");
		cookie = TestSupport.login(base);
	}

	@Test
	public void loginGuardsThePages() throws Exception {
		assertTrue(get(base + "/staurar/", null).headers().firstValue("Location").get().endsWith("/login"));
		String page = get(base + "/staurar/", cookie).body();
		assertTrue(page.contains("STAURAR") && page.contains("'/Farsyn/api/staurar'") && page.contains("href='/ljosastyring'"));
	}

	@Test
	public void registerAddEditDelete() throws Exception {
		String api = base + "/Farsyn/api/notendur";
		String file = "./farsyn/Notendur.csv";
		// Update replaces the old row with the new one, leaving exactly one row and a newline;
		// Delete then leaves an empty file.
		post(api, file + ";Add;Anna, 5557777, anna@example.com, 777, Virk;", null);
		post(api, file + ";Update;Anna, 5557777, anna@example.com, 777, Virk;Anna, 5557777, anna@example.com, 777, Óvirk;", null);
		assertEquals("Anna, 5557777, anna@example.com, 777, Óvirk\n", read(file));
		assertTrue(get(api, null).body().contains("\"Staða\":\"Óvirk\""));
		post(api, file + ";Delete;Anna, 5557777, anna@example.com, 777, Óvirk;", null);
		assertEquals("", read(file));
	}

	@Test
	public void lightCommandsChangeTheLevel() throws Exception {
		String api = base + "/Farsyn/api/ljosastyring";
		assertTrue(get(base + "/ljosastyring/", cookie).body().contains("var command=';TurnOn;'+"));
		// TurnOn and then Dimmer with 10 leave level 9 in StauraStatus.csv, and each of the two
		// commands adds one history row.
		post(api, ";TurnOn;1, Staur 1, Hlaðið, 0;", null);
		post(api, ";Dimmer;1, Staur 1, Hlaðið, 10;", null);
		assertTrue(read("./farsyn/StauraStatus.csv").startsWith("1,  Staur 1,  Hlaðið, 9"));
		assertTrue(get(api, null).body().contains("\"Ljósmagn\":\"9\""));
		assertEquals(2, FaraFiles.loadRows("./farsyn/StauraStatusHistory.csv").size());
		assertTrue(get(base + "/Farsyn/api/ljosabreyting", null).body().contains("\"Staða\":\"9\""));
	}

	@Test
	public void viewAndSettings() throws Exception {
		FaraFiles.createFile("./farsyn/Maelingar.csv", "M1, 21.5, C, 17.12.2026, 10:00\n");
		assertTrue(get(base + "/Farsyn/api/maelingar", null).body().contains("\"Mælir\":\"M1\",\"staða\":\"21.5\""));
		// A view page lacks the Nýr text that adding pages show.
		assertFalse(get(base + "/maelingar/", cookie).body().contains("Nýr"), "a view only shows");
		// ConfigArea replaces config.txt word for word.
		post(base + "/stillingar/", "ConfigArea=" + FaraHttp.encodeHtml("Ljos = 5") + "&skra=x", cookie);
		assertEquals("Ljos = 5", read("./farsyn/config.txt"));
		assertTrue(get(base + "/stillingar/", cookie).body().contains("href='/staurar'"));
	}
}
