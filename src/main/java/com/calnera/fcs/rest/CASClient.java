package com.calnera.fcs.rest;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import jakarta.json.Json;

public class CASClient {
  /**
   * Fetches a login ticket from the "lt" field of a GET to /login, then posts it with the
   * credentials. Only the status is checked; nothing from the POST response is read.
   */
  public static void logon(String serviceURL, String username, String password) throws Exception {

    URL url = new URL(serviceURL + "/login?action=get_auth_params");
    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
    conn.setConnectTimeout(10000);
    conn.setReadTimeout(40000);
    conn.setRequestMethod("GET");
    // Redirects are not followed, so the 302 that marks a successful POST reaches the status check
    // below.
    conn.setInstanceFollowRedirects(false);
    conn.setRequestProperty("Accept", "application/json");
    int code = conn.getResponseCode();
    if(code != 200)
      throw new Exception("Error Code " + code);

    byte[] buffer = new byte[2048];
    int read;
    StringBuilder  out = new StringBuilder();
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    try (InputStream      is = conn.getInputStream()) {
      while ((read = is.read(buffer)) > 0) {
        bytes.write(buffer,0,read);
      }
    }
    String    json = new String(bytes.toByteArray(), StandardCharsets.UTF_8);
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
    out = new StringBuilder("lt=").
             append(lt).
             append("&username=").
             append(URLEncoder.encode(username, "UTF-8")).
             append("&password=").
             append(URLEncoder.encode(password, "UTF-8"));
    try (OutputStream os = conn.getOutputStream()) {
      os.write(new String(out).getBytes(StandardCharsets.UTF_8));
    }
    code = conn.getResponseCode();
    // Only 302 counts as success. A 200 here is treated as an error.
    if(code != 302)
      throw new Exception("Error Code " + code);
  }
}
