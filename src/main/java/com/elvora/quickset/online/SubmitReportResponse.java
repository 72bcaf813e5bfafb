/*
 * Gson fills SubmitReportResult from the JSON key of that name.
 */
package com.elvora.quickset.online;

/** Answer of SubmitReport. */
public class SubmitReportResponse {
  public int SubmitReportResult;
}
