/*
 * Sends one report synchronously on the caller's thread to the SubmitReport endpoint and returns
 * the parsed reply, or null when no reply arrives or the request throws.
 */
package com.elvora.quickset.online;

import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;

public class ReportSubmitter {  
  /**
   * reportData is sent under the key "data", while the other arguments keep their own names.
   * Exceptions are logged and not rethrown, so callers must check for a null result.
   */
  public static SubmitReportResponse submitReport(String serviceUrl,
                                                  String reportType,
                                                  int reportVersion,
                                                  String reportId,
                                                  String blasterId,
                                                  String reportData,
                                                  String ueiRc) {
    
    HttpApiClient client = new HttpApiClient(serviceUrl);
    Map<String, Object> args = new HashMap<String, Object>();
    args.put("ueiRc", ueiRc);
    args.put("reportType", reportType);
    args.put("reportVersion", reportVersion);
    args.put("reportId", reportId);
    args.put("blasterId", blasterId);
    args.put("data", reportData);
    
    SubmitReportResponse response = null;
    try {
      // Sending report
      String responseData = client.post("SubmitReport", args);
      if (responseData != null) {
        response = new Gson().fromJson(responseData, SubmitReportResponse.class);
      }
    } catch (Exception ex) {
      HttpApiClient.logError(ex);
    }

    return response;
  }
}
