package com.amap.api.location;

/**
 * Stand-in for the location SDK's options (the SDK is not served): one fix or continuous fixes,
 * and which providers to use.
 */
public class AMapLocationClientOption {

    public enum AMapLocationMode {
        /** network only */
        Battery_Saving,
        /** GPS only */
        Device_Sensors,
        /** GPS, else network */
        Hight_Accuracy
    }

    private boolean onceLocation;
    private boolean onceLocationLatest;
    private AMapLocationMode locationMode = AMapLocationMode.Hight_Accuracy;

    public AMapLocationClientOption setOnceLocation(boolean onceLocation) {
        this.onceLocation = onceLocation;
        return this;
    }

    public AMapLocationClientOption setOnceLocationLatest(boolean onceLocationLatest) {
        this.onceLocationLatest = onceLocationLatest;
        return this;
    }

    public AMapLocationClientOption setLocationMode(AMapLocationMode locationMode) {
        this.locationMode = locationMode;
        return this;
    }

    boolean isOnceLocation() {
        return onceLocation;
    }

    boolean isOnceLocationLatest() {
        return onceLocationLatest;
    }

    AMapLocationMode getLocationMode() {
        return locationMode;
    }
}
