/*
 * Gson sets each public field from the JSON key of the same name, so these names are the wire
 * format.
 */
package com.elvora.quickset.online;

/**
 * Answer of ModelSearchEx: parallel arrays, one entry per model and code set, with the model's
 * match score (0-100); resultTotal counts all matches.
 */
public class ModelSearchResponse {
  public int ModelSearchExResult;
  public int resultTotal;
  public String[] models;
  public String[] codes;
  public int[] fuzzyValues;
}
