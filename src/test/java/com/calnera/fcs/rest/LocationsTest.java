/*
 * Checks the location REST resource: a location created in store main and site paris is listed by
 * both, renamed through PUT and then deleted. A create that names an unknown site fails with 500
 * and leaves neither the location nor a link from the store.
 */
package com.calnera.fcs.rest;

import static com.calnera.fcs.rest.RestClient.json;
import static org.junit.jupiter.api.Assertions.assertEquals;

import jakarta.json.Json;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class LocationsTest {
	private final RestClient rest = new RestClient();

	@BeforeEach
	void storeAndSite() throws Exception {
		// Fetches the CSRF token before the POSTs. The store main and the site paris are posted
		// before every test, and those responses are not checked.
		rest.list("locations");
		rest.call("POST", "stores", "{\"name\":\"main\",\"description\":\"\",\"url\":\"\",\"path\":\"\"}");
		rest.call("POST", "sites", "{\"name\":\"paris\",\"description\":\"\"}");
	}

	@Test
	void createUpdateDelete() throws Exception {
		assertEquals(200, rest.call("POST", "locations", location("near", "paris")).statusCode());
		assertEquals(Json.createArrayBuilder().add("near").build(), json(rest.call("GET", "stores/main", null)).getJsonArray("locations"));
		assertEquals(Json.createArrayBuilder().add("near").build(), json(rest.call("GET", "sites/paris", null)).getJsonArray("locations"));
		// The id carries the current name and name the new one, so the delete below uses close.
		String update = "{\"id\":\"near\",\"name\":\"close\",\"description\":\"Close\",\"url\":\"\",\"path\":\"\"}";
		assertEquals("close", json(rest.call("PUT", "locations/near", update)).getString("name"));
		assertEquals(200, rest.call("DELETE", "locations/close", null).statusCode());
		assertEquals(0, rest.list("locations").getInt("count"));
	}

	@Test
	void failedCreateRollsBack() throws Exception {
		assertEquals(500, rest.call("POST", "locations", location("far", "nowhere")).statusCode());
		assertEquals(404, rest.call("GET", "locations/far", null).statusCode());
		assertEquals(0, json(rest.call("GET", "stores/main", null)).getJsonArray("locations").size());
	}

	private static String location(String name, String site) {
		return "{\"name\":\"" + name + "\",\"description\":\"\",\"url\":\"\",\"path\":\"\",\"store\":\"main\",\"site\":\"" + site + "\"}";
	}
}
