/*
 * Fetches picks for one device type and code off the main thread, parses the reply into
 * picksResponse, and calls OnlineApi.notifyWaiters from onPostExecute; its inputs come from the
 * execute arguments rather than a constructor.
 */
package com.elvora.quickset.online;

import android.os.AsyncTask;

import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;

// Async task
class GetPicksTask extends AsyncTask {
  
  public GetPicksResponse picksResponse = null;
  
  /**
   * Expects at least four strings in this order: server URL, device type, code, ueiRc. With fewer,
   * the array index fails before the try block is reached.
   */
  protected String fetchPicks(String... args) {
    
    HttpApiClient client = new HttpApiClient(args[0]);
    Map<String, Object> jsonArgs = new HashMap<>();

    jsonArgs.put("deviceType", args[1]);
    jsonArgs.put("code", args[2]);
    jsonArgs.put("ueiRc", args[3]);

    try {
      // Perform GetPicks
      String response = client.postWithTimeout("GetPicks", jsonArgs, 10 * 1000);
      if (response != null) {
        this.picksResponse = new Gson().fromJson(response, GetPicksResponse.class);
        return "SUCCESS";
      }
    } catch (Exception ex) {
      HttpApiClient.logError(ex);
    }

    // We failed or got an error.
    OnlineApi.notifyWaiters();
    return "FAILED";
  }

  protected void onFetchComplete(String result) {    
    OnlineApi.notifyWaiters();
  }    

  @Override
  protected Object doInBackground(Object... args) {
     return fetchPicks((String[]) args);
  }
  @Override
  protected void onPostExecute(Object result) {
    onFetchComplete((String) result);
  }
};
