/*
 * Gives blocking calls to the online code service. getCodes, modelSearch and getPicks each build a
 * task, run doInBackground and onPostExecute on a fresh daemon Worker, and block in runAndWait
 * until that task calls notifyWaiters() or WAIT_MS passes. They then read the response field the
 * task filled, which is null if it was never set. getBrands and authenticateUser skip the worker
 * and go through post(), which returns null on an empty body or on any exception after logging it.
 */
package com.elvora.quickset.online;

import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;

/**
 * Synchronous front of the online code service. Each call runs its task on a worker thread of its
 * own (not through AsyncTask.execute, whose completion would wait for the main looper the caller
 * may be blocking) and waits until the task calls notifyWaiters(), then returns the task's
 * response, or null when the call failed or the wait ran out.
 */
public class OnlineApi {

  /** Base64 of the vector mixed into the sign-in id: an invented value of this project's (the
   * server stand-in only checks that the id is hex). */
  public static final String AUTH_VECTOR = "ZWx2b3JhLW9ubGluZS1zdGFuZC1pbi92MQ==";

  /** Longer than a post's connect and read timeouts together. */
  private static final long WAIT_MS = 45 * 1000;

  /**
   * Daemon, so a worker still blocked in a post after the wait gives up does not keep the process
   * alive.
   */
  private static class Worker extends Thread {
    private final Object lock = new Object();
    /**
     * Guarded by lock; checked before each wait so a signal sent before the wait begins is not
     * lost.
     */
    private boolean notified = false;

    Worker(Runnable work) {
      super(work, "OnlineApi");
      setDaemon(true);
    }

    /**
     * Runs on the worker thread itself, reached only through notifyWaiters.
     */
    void signal() {
      synchronized (lock) {
        notified = true;
        lock.notifyAll();
      }
    }

    void runAndWait() {
      synchronized (lock) {
        // Started while the caller holds lock, so the worker's signal() blocks until the caller is
        // inside wait() and cannot slip in unseen.
        start();
        long end = System.currentTimeMillis() + WAIT_MS;
        long left = WAIT_MS;
        // Loops because wait can return early; left is recomputed from the fixed end time, so the
        // total wait never exceeds WAIT_MS.
        while (!notified && left > 0) {
          try {
            lock.wait(left);
          } catch (InterruptedException ex) {
            // Restores the interrupt flag and returns at once; the caller then reads whatever
            // response the task has set, possibly null.
            Thread.currentThread().interrupt();
            return;
          }
          left = end - System.currentTimeMillis();
        }
      }
    }
  }

  /** Called by a task when it is done; wakes the call waiting for that task. */
  public static void notifyWaiters() {
    Thread current = Thread.currentThread();
    // A no-op on any other thread, so a task run outside a Worker signals nobody.
    if (current instanceof Worker) {
      ((Worker) current).signal();
    }
  }

  public static GetCodesResponse getCodes(String url, int region, String deviceTypes, String brand,
                                          String codesToExclude, int resultPageIndex,
                                          int resultPageSize, String ueiRc) {
    final GetCodesTask task = new GetCodesTask(url, region, deviceTypes, brand, codesToExclude,
        resultPageIndex, resultPageSize, ueiRc);
    // If the task never calls notifyWaiters, this blocks for the full WAIT_MS before returning.
    new Worker(() -> task.onPostExecute(task.doInBackground(new String[0]))).runAndWait();
    return task.codesResponse;
  }

  public static ModelSearchResponse modelSearch(String url, int region, String deviceTypes,
                                                String brand, String model, int fuzzyThreshold,
                                                int resultPageIndex, int resultPageSize,
                                                String ueiRc) {
    final ModelSearchTask task = new ModelSearchTask(url, region, deviceTypes, brand, model,
        fuzzyThreshold, resultPageIndex, resultPageSize, ueiRc);
    new Worker(() -> task.onPostExecute(task.doInBackground(new String[0]))).runAndWait();
    return task.searchResponse;
  }

  public static GetPicksResponse getPicks(String url, String deviceType, String code, String ueiRc) {
    final GetPicksTask task = new GetPicksTask();
    // Unlike the other two tasks, this one takes its arguments through doInBackground in this
    // order.
    final String[] args = { url, deviceType, code, ueiRc };
    new Worker(() -> task.onPostExecute(task.doInBackground(args))).runAndWait();
    return task.picksResponse;
  }

  /**
   * There is no task for brands; like ReportSubmitter, this posts on the calling thread. Returns
   * null when the post gives no body or throws.
   */
  public static GetBrandsResponse getBrands(String url, int region, String deviceTypes,
                                            String brandPrefix, int resultPageIndex,
                                            int resultPageSize, String ueiRc) {
    Map<String, Object> args = new HashMap<>();
    args.put("ueiRc", ueiRc);
    args.put("region", region);
    args.put("deviceTypes", deviceTypes);
    args.put("brandPrefix", brandPrefix);
    args.put("resultPageIndex", resultPageIndex);
    args.put("resultPageSize", resultPageSize);
    // The map keys become the JSON field names the server reads.
    return post(url, "GetBrands", args, GetBrandsResponse.class);
  }

  /** Signs in; the response carries the token (ueiRc) the other calls send. */
  public static AuthenticateUserResponse authenticateUser(String url, String oemId, String id) {
    Map<String, Object> args = new HashMap<>();
    args.put("oemId", oemId);
    args.put("id", id);
    return post(url, "AuthenticateUser", args, AuthenticateUserResponse.class);
  }

  /**
   * Gson maps the body onto type by field name; a null body, an HTTP error or a parse error all
   * give null.
   */
  private static <T> T post(String url, String method, Map<String, Object> args, Class<T> type) {
    try {
      String response = new HttpApiClient(url).post(method, args);
      if (response != null) {
        return new Gson().fromJson(response, type);
      }
    } catch (Exception ex) {
      HttpApiClient.logError(ex);
    }
    return null;
  }
}
