package com.raldevio.http;

import static com.raldevio.TestSupport.get;
import static com.raldevio.TestSupport.post;
import static com.raldevio.TestSupport.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.raldevio.TestSupport;

import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;

/**
 * The SMS web server with pi4j's simulated GPIO: its modem's serial port can't open here, and
 * each post still goes through.
 */
public class FaraSMSServerTest {

	@Test
	public void twoPostsInARow() throws Exception {
		int port = TestSupport.freePort();
		String url = "http://127.0.0.1:" + port + "/sms2/";
		TestSupport.startMain(() -> FaraSMSServer.main(new String[] { "" + port }));
		waitFor("sms server", () -> {
			try {
				return get(url, null).statusCode() == 200;
			} catch (Exception ex) {
				return false;
			}
		});
		for (int i = 0; i < 2; i++) {
			HttpResponse<String> r = post(url, "GSM=5551234&Skilabo%C3%B0=Hall%C3%B3+" + i + "&send=SMS", null);
			assertEquals(302, r.statusCode(), "post " + (i + 1));
		}
	}
}
