/*
 * Sends requests to the fcsservices REST path of the test server as admin with basic
 * authentication, keeping session cookies in one CookieManager and sending the CSRF token from the
 * last list call. Until list has been called, the token header carries none.
 */
package com.calnera.fcs.rest;

import com.calnera.fcs.FcsTestServer;

import jakarta.json.Json;
import jakarta.json.JsonObject;

import java.io.StringReader;
import java.net.CookieManager;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpRequest.BodyPublishers;
import java.net.http.HttpResponse;
import java.net.http.HttpResponse.BodyHandlers;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * The signed-in user of the REST resources, with its session and the CSRF token of its last list
 * call.
 */
final class RestClient {
	/**
	 * The cookie manager belongs to this client, so the session lasts across its calls but is not
	 * shared with other RestClient objects.
	 */
	private final HttpClient http = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
	private String token = "none";

	JsonObject list(String resource) throws Exception {
		JsonObject list = json(call("GET", resource, null));
		// The list response must carry a csrf string; later calls send it in X-DS-CSRFTOKEN.
		token = list.getString("csrf");
		return list;
	}

	HttpResponse<String> call(String method, String path, String body) throws Exception {
		HttpRequest request = HttpRequest.newBuilder(URI.create(FcsTestServer.url() + "/resources/fcsservices/" + path))
				.header("Authorization", "Basic " + Base64.getEncoder().encodeToString("admin:admin".getBytes(StandardCharsets.UTF_8)))
				.header("X-DS-CSRFTOKEN", token)
				.header("Content-Type", "application/json")
				.method(method, body == null ? BodyPublishers.noBody() : BodyPublishers.ofString(body))
				.build();
		return http.send(request, BodyHandlers.ofString());
	}

	/**
	 * Parses the whole response body as one JSON object; a body that is not a JSON object makes
	 * the reader throw.
	 */
	static JsonObject json(HttpResponse<String> response) {
		return Json.createReader(new StringReader(response.body())).readObject();
	}
}
