/*
 * Tests the stores endpoint through RestClient against the test server. A store is created on the
 * server's store folder, which holds one 7-byte file. Its size is read back, its description is
 * updated with the other fields left empty, and it is then deleted. A lookup of an unknown store
 * must give 404.
 */
package com.calnera.fcs.rest;

import static com.calnera.fcs.rest.RestClient.json;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.calnera.fcs.FcsTestServer;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

class StoresTest {
	@Test
	void createUpdateDelete() throws Exception {
		Path path = FcsTestServer.store();
		Files.write(path.resolve("a.txt"), new byte[7]);
		RestClient rest = new RestClient();
		rest.list("stores");
		String store = "{\"name\":\"main\",\"description\":\"Main\",\"url\":\"" + FcsTestServer.url() + "\",\"path\":\"" + path + "\"}";
		assertEquals(200, rest.call("POST", "stores", store).statusCode());
		// 7 is the size of the one file of 7 zero bytes written into the store's folder above,
		// answered as a plain body.
		assertEquals("7", rest.call("GET", "stores/main/size", null).body());
		// An empty name keeps the store's name.
		String update = "{\"id\":\"main\",\"name\":\"\",\"description\":\"First\",\"url\":\"\",\"path\":\"\"}";
		assertEquals("First", json(rest.call("PUT", "stores/main", update)).getString("description"));
		assertEquals("main", rest.list("stores").getJsonArray("result").getJsonObject(0).getString("name"));
		assertEquals(200, rest.call("DELETE", "stores/main", null).statusCode());
		// A count of 0 holds only if no other store existed before this test created main.
		assertEquals(0, rest.list("stores").getInt("count"));
	}

	@Test
	void missingStore() throws Exception {
		assertEquals(404, new RestClient().call("GET", "stores/nowhere", null).statusCode());
	}
}
