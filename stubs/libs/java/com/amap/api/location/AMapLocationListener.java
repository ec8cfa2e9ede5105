package com.amap.api.location;

/**
 * Stand-in for the location SDK's listener (the SDK is not served): receives each result of
 * AMapLocationClient, on the main thread.
 */
public interface AMapLocationListener {

    void onLocationChanged(AMapLocation aMapLocation);
}
