package com.alverel.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.os.Handler;
import android.os.Looper;

import com.alverel.core.ContextProvider;
import com.alverel.core.ModelManager;
import com.alverel.util.SingletonFactory;

/**
 * Gets the device position from the platform location service.
 */
public class LocationManager extends ModelManager<LocationEvent, Location> {

    public static LocationManager getInstance() {
        return SingletonFactory.getInstance(LocationManager.class);
    }

    /**
     * Asks for one fix and sends OnReceiveLocation with it, or OnTimeOut (with null) when none
     * comes within timeoutMillis or locating is not allowed.
     */
    public void requestLocation(long timeoutMillis) {
        final android.location.LocationManager service = (android.location.LocationManager) ContextProvider.getContext()
                .getSystemService(Context.LOCATION_SERVICE);
        final Handler handler = new Handler(Looper.getMainLooper());
        class Request implements LocationListener, Runnable {
            @Override
            public void onLocationChanged(Location location) {
                finish(LocationEvent.OnReceiveLocation, location);
            }

            @Override
            public void run() {
                finish(LocationEvent.OnTimeOut, null);
            }

            private void finish(LocationEvent event, Location location) {
                service.removeUpdates(this);
                handler.removeCallbacks(this);
                notifyEvent(event, location);
            }
        }
        Request request = new Request();
        try {
            service.requestSingleUpdate(android.location.LocationManager.NETWORK_PROVIDER, request, Looper.getMainLooper());
            handler.postDelayed(request, timeoutMillis);
        } catch (SecurityException | IllegalArgumentException e) {
            notifyEvent(LocationEvent.OnTimeOut, null);
        }
    }

    /**
     * Great-circle distance in kilometres, to one decimal, between two points each given as
     * longitude then latitude.
     */
    public static double distance(double lng1, double lat1, double lng2, double lat2) {
        float[] metres = new float[1];
        Location.distanceBetween(lat1, lng1, lat2, lng2, metres);
        return Math.round(metres[0] / 100) / 10.0;
    }
}
