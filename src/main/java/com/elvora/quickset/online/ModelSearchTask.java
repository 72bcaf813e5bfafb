/*
 * Runs a model search off the main thread: the constructor values are posted to the ModelSearchEx
 * endpoint as a JSON-argument map, and a non-null reply is parsed into searchResponse.
 * doInBackground delegates to fetchModels, whose "SUCCESS" or "FAILED" string reaches
 * onFetchComplete through onPostExecute on the main thread, where OnlineApi.notifyWaiters is
 * called whatever the outcome.
 */
package com.elvora.quickset.online;

import android.os.AsyncTask;

import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;

// Async task
class ModelSearchTask extends AsyncTask {
  
  /**
   * Stays null unless a reply was received and parsed; read it after completion.
   */
  public ModelSearchResponse searchResponse = null;
  
  private String serverUrl;
  private int region = 0;
  private String deviceTypes;
  private String brand;
  private String model;
  /**
   * The initial 60 is always replaced, because the only constructor assigns every field.
   */
  private int fuzzyThreshold = 60;
  private int resultPageIndex = 0;
  private int resultPageSize = 0;
  private String ueiRc = "";
  
  public ModelSearchTask(String serverUrl,
                         int region,
                         String deviceTypes,
                         String brand,
                         String model,
                         int fuzzyThreshold,
                         int resultPageIndex,
                         int resultPageSize,
                         String ueiRc) {
    this.serverUrl = serverUrl;
    this.region = region;
    this.deviceTypes = deviceTypes;
    this.brand = brand;
    this.model = model;
    this.fuzzyThreshold = fuzzyThreshold;
    this.resultPageIndex = resultPageIndex;
    this.resultPageSize = resultPageSize;
    this.ueiRc = ueiRc;
  }
  
  /**
   * args is unused; the request is built from fields alone.
   */
  protected String fetchModels(String... args) {
      
    HttpApiClient client = new HttpApiClient(this.serverUrl);
    Map<String, Object> jsonArgs = new HashMap<>();

    jsonArgs.put("region", this.region);
    jsonArgs.put("deviceTypes", this.deviceTypes);
    jsonArgs.put("brand", this.brand);
    jsonArgs.put("model", this.model);
    jsonArgs.put("fuzzyThreshold", this.fuzzyThreshold);
    // A fixed flag sent with every search, not a constructor parameter.
    jsonArgs.put("provideIsInternal", true);
    jsonArgs.put("resultPageIndex", this.resultPageIndex);
    jsonArgs.put("resultPageSize", this.resultPageSize);
    jsonArgs.put("ueiRc", this.ueiRc);

    try {
      // Perform ModelSearch
      String response = client.post("ModelSearchEx", jsonArgs);
      // Only a null reply or a thrown exception leads to "FAILED"; any non-null reply that parses
      // counts as success, whatever its contents.
      if (response != null) {
        this.searchResponse = new Gson().fromJson(response, ModelSearchResponse.class);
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
     return fetchModels((String[]) args);
  }
  @Override
  protected void onPostExecute(Object result) {
    onFetchComplete((String) result);
  }
};
