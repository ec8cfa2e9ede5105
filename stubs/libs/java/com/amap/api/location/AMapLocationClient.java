package com.amap.api.location;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

/**
 * Stand-in for the location SDK's client (the SDK is not served), over the platform's
 * LocationManager and Geocoder: startLocation takes a fix from the provider the mode allows (the
 * last known one when it exists and one fix is asked for), looks up its address on a worker
 * thread and hands the result to the listener on the main thread.
 */
public class AMapLocationClient {

    private static final String TAG = "AMapLocationClient";

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private AMapLocationListener listener;
    private AMapLocationClientOption option = new AMapLocationClientOption();
    private LocationListener updates;

    public AMapLocationClient(Context context) {
        this.context = context.getApplicationContext();
    }

    public void setLocationListener(AMapLocationListener listener) {
        this.listener = listener;
    }

    public void setLocationOption(AMapLocationClientOption option) {
        this.option = option;
    }

    public void startLocation() {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        String provider = provider(manager);
        if (provider == null) {
            deliverError(12, "定位服务没有开启");
            return;
        }
        stopUpdates(manager);
        try {
            Location last = manager.getLastKnownLocation(provider);
            // Nothing here reads onceLocationLatest. A one-shot request therefore returns the last
            // known fix whenever one exists. The real SDK, with that option set, waits for a fresh
            // fix instead.
            if (option.isOnceLocation() && last != null) {
                lookUp(last);
                return;
            }
            updates = new LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    if (option.isOnceLocation()) {
                        stopUpdates((LocationManager) context.getSystemService(Context.LOCATION_SERVICE));
                    }
                    lookUp(location);
                }

                @Override
                public void onStatusChanged(String provider, int status, Bundle extras) {
                }

                @Override
                public void onProviderEnabled(String provider) {
                }

                @Override
                public void onProviderDisabled(String provider) {
                }
            };
            // The update interval is fixed at 2000 ms. Nothing from the option reaches this call
            // apart from the provider choice and the one-shot flag.
            manager.requestLocationUpdates(provider, 2000, 0, updates, Looper.getMainLooper());
        } catch (SecurityException e) {
            updates = null;
            deliverError(12, "缺少定位权限");
        }
    }

    public void stopLocation() {
        stopUpdates((LocationManager) context.getSystemService(Context.LOCATION_SERVICE));
    }

    public void onDestroy() {
        stopLocation();
        listener = null;
    }

    private String provider(LocationManager manager) {
        AMapLocationClientOption.AMapLocationMode mode = option.getLocationMode();
        if (mode != AMapLocationClientOption.AMapLocationMode.Battery_Saving
                && manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            return LocationManager.GPS_PROVIDER;
        }
        if (mode != AMapLocationClientOption.AMapLocationMode.Device_Sensors
                && manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            return LocationManager.NETWORK_PROVIDER;
        }
        return null;
    }

    private void stopUpdates(LocationManager manager) {
        if (updates != null) {
            manager.removeUpdates(updates);
            updates = null;
        }
    }

    /**
     * The address fields stay empty when the geocoder has none or cannot be reached.
     */
    private void lookUp(final Location location) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final AMapLocation result = new AMapLocation(location);
                if (Geocoder.isPresent()) {
                    try {
                        List<Address> list = new Geocoder(context, Locale.getDefault())
                                .getFromLocation(location.getLatitude(), location.getLongitude(), 1);
                        if (list != null && !list.isEmpty()) {
                            Address a = list.get(0);
                            String city = a.getLocality() != null ? a.getLocality() : a.getSubAdminArea();
                            result.setAddress(a.getAdminArea(), city, a.getSubLocality(),
                                    a.getThoroughfare(), a.getSubThoroughfare());
                        }
                    } catch (IOException e) {
                        Log.e(TAG, "lookUp: 地址解析失败 " + e.getLocalizedMessage());
                    }
                }
                deliver(result);
            }
        }).start();
    }

    private void deliverError(int code, String info) {
        AMapLocation result = new AMapLocation("lbs");
        result.setError(code, info);
        deliver(result);
    }

    private void deliver(final AMapLocation result) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onLocationChanged(result);
                }
            }
        });
    }
}
