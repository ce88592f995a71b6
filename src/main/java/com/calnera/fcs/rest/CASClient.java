/*
 * Logs on to a login service in two requests: a GET to /login?action=get_auth_params reads the
 * "lt" string from the JSON reply, then a POST to /login sends lt with the URL-encoded username
 * and password as a UTF-8 form body. Each request throws unless its status matches, 200 for the
 * GET and 302 for the POST, and nothing from either reply is returned or stored.
 */
package com.calnera.fcs.rest;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import jakarta.json.Json;

public class CASClient {
  public static void logon(String serviceURL, String username, String password) throws Exception {

    URL url = new URL(serviceURL + "/login?action=get_auth_params");
    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
    conn.setConnectTimeout(10000);
    conn.setReadTimeout(40000);
    conn.setRequestMethod("GET");
    // Redirects are not followed on either request, so the codes checked below are the ones the
    // service sent.
    conn.setInstanceFollowRedirects(false);
    conn.setRequestProperty("Accept", "application/json");
    int code = conn.getResponseCode();
    if(code != 200)
      throw new Exception("Error Code " + code);

    String    json;
    try (InputStream      is = conn.getInputStream()) {
      json = new String(is.readAllBytes(), StandardCharsets.UTF_8);
    }
    String         lt = Json.createReader(new StringReader(json)).
                                         readObject().
                                         getString("lt");
    url = new URL(serviceURL + "/login");
    conn = (HttpURLConnection) url.openConnection();
    conn.setConnectTimeout(10000);
    conn.setReadTimeout(40000);
    conn.setRequestMethod("POST");
    conn.setInstanceFollowRedirects(false);
    conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
    conn.setDoOutput(true);
    StringBuilder out = new StringBuilder("lt=").
             append(lt).
             append("&username=").
             append(URLEncoder.encode(username, "UTF-8")).
             append("&password=").
             append(URLEncoder.encode(password, "UTF-8"));
    try (OutputStream os = conn.getOutputStream()) {
      os.write(new String(out).getBytes(StandardCharsets.UTF_8));
    }
    code = conn.getResponseCode();
    // Only a 302 counts as success; a 200 page or any error status raises.
    if(code != 302)
      throw new Exception("Error Code " + code);
  }
}
