/*
 * Gson fills both fields from JSON keys of the same name.
 */
package com.elvora.quickset.online;

/** Answer of GetPicks: the code-set binary in Base64, empty when the server has no such code set. */
public class GetPicksResponse {
  public int GetPicksResult;
  public String picks;
}
