/*
 * Gson maps JSON keys to these field names exactly; renaming breaks parsing.
 */
package com.elvora.quickset.online;

/** Answer of GetCodes: a page of code-set ids of a brand; resultTotal counts all matches. */
public class GetCodesResponse {
  public int GetCodesResponseResult;
  public int resultTotal;
  public String[] codes;
}
