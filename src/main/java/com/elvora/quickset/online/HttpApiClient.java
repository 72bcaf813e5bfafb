/*
 * Serializes the argument map with Gson, posts it to serverUrl + method with a fixed-length body
 * and reads the whole answer as UTF-8. A status other than 200 throws IOException, so callers
 * catch failures rather than test a status. post() only supplies the 20-second timeout, and
 * logError is the shared way callers report a caught failure.
 */
package com.elvora.quickset.online;

import com.elvora.util.AppLogger;
import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Posts a call of the online code service as a JSON object to the server URL plus the method name
 * and returns the response body.
 */
public class HttpApiClient {

  private static final int DEFAULT_TIMEOUT_MS = 20 * 1000;

  /**
   * Concatenated directly with the method name, so it has to end with a slash.
   */
  private final String serverUrl;

  public HttpApiClient(String serverUrl) {
    this.serverUrl = serverUrl;
  }

  public String post(String method, Map<String, Object> args) throws IOException {
    return postWithTimeout(method, args, DEFAULT_TIMEOUT_MS);
  }

  /**
   * Returns the body of a 200 answer, or null when it is empty; any other status throws.
   */
  public String postWithTimeout(String method, Map<String, Object> args, int timeoutMs)
      throws IOException {
    // The body is built before connecting because fixed-length streaming mode needs its exact byte
    // count.
    byte[] body = new Gson().toJson(args).getBytes(StandardCharsets.UTF_8);
    HttpURLConnection conn = (HttpURLConnection) new URL(serverUrl + method).openConnection();
    try {
      conn.setConnectTimeout(timeoutMs);
      // The same value bounds both the connect and every read, so one call can take about twice
      // timeoutMs.
      conn.setReadTimeout(timeoutMs);
      conn.setDoOutput(true);
      conn.setRequestMethod("POST");
      conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
      conn.setFixedLengthStreamingMode(body.length);
      try (OutputStream out = conn.getOutputStream()) {
        out.write(body);
      }
      int status = conn.getResponseCode();
      // Any non-200 status throws here, before the body is read.
      if (status != HttpURLConnection.HTTP_OK) {
        throw new IOException(method + ": HTTP " + status);
      }
      ByteArrayOutputStream data = new ByteArrayOutputStream();
      try (InputStream in = conn.getInputStream()) {
        byte[] buf = new byte[4096];
        int n;
        // Reads until read returns -1, buffering the whole body in memory.
        while ((n = in.read(buf)) > 0) {
          data.write(buf, 0, n);
        }
      }
      return data.size() > 0 ? data.toString("UTF-8") : null;
    } finally {
      // Runs on every path, including the thrown status error.
      conn.disconnect();
    }
  }

  public static void logError(Exception ex) {
    AppLogger logger = AppLogger.getInstance();
    // Logs nothing when no logger instance is available.
    if (logger != null) {
      logger.error("Online call failed: " + ex);
    }
  }
}
