/*
 * Tests the sites endpoint over HTTP through RestClient. One test creates, renames and deletes a
 * site, checking the listing after each change. The other sends a change from a new client that
 * has not listed first, and expects a CSRF refusal.
 */
package com.calnera.fcs.rest;

import static com.calnera.fcs.rest.RestClient.json;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;

class SitesTest {
	@Test
	void createRenameDelete() throws Exception {
		RestClient rest = new RestClient();
		// The client lists before its first change. The second test shows that a POST from a
		// client that has not listed is refused with 401.
		rest.list("sites");
		assertEquals(200, rest.call("POST", "sites", "{\"name\":\"paris\",\"description\":\"Paris\"}").statusCode());
		HttpResponse<String> renamed = rest.call("PUT", "sites/paris", "{\"id\":\"paris\",\"name\":\"lyon\",\"description\":\"Lyon\"}");
		// The id follows the new name, so renaming paris also makes its id lyon, which is why the
		// delete below uses sites/lyon.
		assertEquals("{\"name\":\"lyon\",\"id\":\"lyon\",\"description\":\"Lyon\",\"locations\":[]}", renamed.body());
		assertEquals("lyon", rest.list("sites").getJsonArray("result").getJsonObject(0).getString("name"));
		assertEquals(200, rest.call("DELETE", "sites/lyon", null).statusCode());
		assertEquals(0, rest.list("sites").getInt("count"));
	}

	@Test
	void changeWithoutTokenIsRefused() throws Exception {
		HttpResponse<String> refused = new RestClient().call("POST", "sites", "{\"name\":\"rome\",\"description\":\"\"}");
		assertEquals(401, refused.statusCode());
		assertEquals("CSRF Error", json(refused).getString("errormessage"));
	}
}
