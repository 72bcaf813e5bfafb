/*
 * Gson maps JSON keys to these field names exactly; renaming breaks parsing.
 */
package com.elvora.quickset.online;

/** Answer of GetBrands: a page of brand names; resultTotal counts all matches. */
public class GetBrandsResponse {
  public int GetBrandsResponseResult;
  public int resultTotal;
  public String[] brands;
}
