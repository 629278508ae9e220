package com.vmware.view.client.android.greenbox;

import android.os.AsyncTask;

import com.vmware.view.client.android.greenbox.request.Request;

/**
 * Runs one portal request off the UI thread and hands its result, or the exception it failed
 * with, to the listener on the UI thread.
 */
public class RequestTask extends AsyncTask<Void, Void, Object> {

   public interface Listener {
      /**
       * @param task the request that ran
       * @param result its result: the parsed answer, null for a non-2xx answer (see
       *               {@link Request#getStatusCode()}), or the exception it failed with
       */
      void onRequestResult(Request task, Object result);
   }

   private final Listener listener;
   private final Request request;

   public RequestTask(Listener listener, Request request) {
      this.listener = listener;
      this.request = request;
   }

   @Override
   protected Object doInBackground(Void... params) {
      try {
         return request.execute();
      } catch (Exception e) {
         return e;
      }
   }

   @Override
   protected void onPostExecute(Object result) {
      listener.onRequestResult(request, result);
   }
}
