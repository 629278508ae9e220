package com.vmware.view.client.android.h5mmr;

import android.app.Activity;
import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import app.audio.PermissionHelper;

import com.vmware.view.client.android.Logger;
import com.vmware.view.client.android.util.SharedPreferencesUtil;

/**
 * HTML5 multimedia redirection of the session. Its geolocation part follows the device's position
 * while geolocation redirection is on (the setting "option_enable_geolocation") and keeps the
 * latest fix for the remote browser's location requests.
 */
public class H5MMRManager {
   private static final String TAG = "H5MMRManager";
   private static H5MMRManager instance;

   public final Geolocation geolocation = new Geolocation();

   private Context context;
   private Activity activity;

   public static synchronized H5MMRManager getInstance() {
      if (instance == null) {
         instance = new H5MMRManager();
      }
      return instance;
   }

   /**
    * Called when the session screen sets up its views: geolocation follows the setting from here.
    * The activity is the one that asks for the location permission.
    */
   public static void init(Context context, Activity activity) {
      H5MMRManager manager = getInstance();
      manager.context = context;
      manager.activity = activity;
      manager.geolocation.setEnabled(SharedPreferencesUtil.isGeolocationEnabled());
   }

   public class Geolocation {
      private boolean enabled;
      private boolean listening;
      private Location lastLocation;

      private final LocationListener listener = new LocationListener() {
         @Override
         public void onLocationChanged(Location location) {
            lastLocation = location;
         }
      };

      /**
       * Turns redirection on. Without the location permission it is asked for first, and following
       * starts in onLocationPermissionGranted.
       */
      public void start() {
         enabled = true;
         if (context == null || listening) {
            return;
         }
         if (PermissionHelper.getInstance().requestLocationPermission(activity != null ? activity : context)) {
            return;
         }
         listen();
      }

      public void stop() {
         enabled = false;
         if (listening) {
            ((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).removeUpdates(listener);
            listening = false;
         }
      }

      public void setEnabled(boolean on) {
         if (on) {
            start();
         } else {
            stop();
         }
      }

      public void onLocationPermissionGranted() {
         if (enabled && !listening && context != null) {
            listen();
         }
      }

      private void listen() {
         LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
         String provider = manager == null ? null : manager.getBestProvider(new Criteria(), true);
         if (provider == null) {
            Logger.info(TAG, "No location provider is on");
            return;
         }
         try {
            // A fix every 10 s or 10 m at most.
            manager.requestLocationUpdates(provider, 10000L, 10.0f, listener, Looper.getMainLooper());
            listening = true;
            lastLocation = manager.getLastKnownLocation(provider);
         } catch (SecurityException e) {
            Logger.errorWithThrowable(TAG, "No location permission", e);
         }
      }
   }
}
