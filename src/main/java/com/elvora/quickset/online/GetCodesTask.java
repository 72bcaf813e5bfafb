/*
 * Runs a GetCodes request off the main thread: the constructor stores every query value, and
 * doInBackground hands off to fetchCodes. fetchCodes posts those values as a JSON-argument map and
 * parses the reply into codesResponse. Its "SUCCESS" or "FAILED" string then reaches
 * onFetchComplete through onPostExecute on the main thread, where OnlineApi.notifyWaiters is
 * called.
 */
package com.elvora.quickset.online;

import android.os.AsyncTask;

import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;

// Async task
class GetCodesTask extends AsyncTask {
  
  /**
   * Stays null unless a non-null reply is parsed, so it is still null when the post returns
   * nothing or throws; read it only after completion.
   */
  public GetCodesResponse codesResponse = null;
  
  private String serverUrl;
  private int region = 0;
  private String deviceTypes = "";
  private String brand = "";
  private String codesToExclude = "";
  private int resultPageIndex = 0;
  private int resultPageSize = 0;
  private String ueiRc = "";

  public GetCodesTask(String serverUrl,
                      int region,
                      String deviceTypes,
                      String brand,
                      String codesToExclude,
                      int resultPageIndex,
                      int resultPageSize,
                      String ueiRc) {
    
    this.serverUrl = serverUrl;
    this.region = region;
    this.deviceTypes = deviceTypes;
    this.brand = brand;
    this.codesToExclude = codesToExclude;
    this.resultPageIndex = resultPageIndex;
    this.resultPageSize = resultPageSize;
    this.ueiRc = ueiRc;
  }
    
  /**
   * args is ignored; every request field comes from the constructor. A null reply or any exception
   * gives "FAILED".
   */
  protected String fetchCodes(String... args) {
    
    HttpApiClient client = new HttpApiClient(this.serverUrl);
    Map<String, Object> jsonArgs = new HashMap<>();
    
    jsonArgs.put("ueiRc", this.ueiRc);
    jsonArgs.put("region", this.region);
    jsonArgs.put("deviceTypes", this.deviceTypes);
    jsonArgs.put("brand", this.brand);
    jsonArgs.put("codesToExclude", this.codesToExclude);
    jsonArgs.put("resultPageIndex", this.resultPageIndex);
    jsonArgs.put("resultPageSize", this.resultPageSize);

    try {
      // Perform GetCodes
      String response = client.post("GetCodes", jsonArgs);
      if (response != null) {
        this.codesResponse = new Gson().fromJson(response, GetCodesResponse.class);
        return "SUCCESS";
      }
    } catch (Exception ex) {
      HttpApiClient.logError(ex);
    }

    // We failed or got an error.
    OnlineApi.notifyWaiters();
    return "FAILED";
  }
  
  /**
   * Runs on the main thread with fetchCodes's result, which is never inspected, so waiters are
   * notified after success and failure alike.
   */
  protected void onFetchComplete(String result) {    
    OnlineApi.notifyWaiters();
  }    
  
  @Override
  protected Object doInBackground(Object... args) {
     return fetchCodes((String[]) args);
  }
  @Override
  protected void onPostExecute(Object result) {
    onFetchComplete((String) result);
  }
};
