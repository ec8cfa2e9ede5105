package com.amap.api.location;

import android.location.Location;

/**
 * Stand-in for the location SDK's result (the SDK is not served): a fix with its address, or an
 * error code (0 success, 12 no permission or location off) and its text.
 */
public class AMapLocation extends Location {

    private int errorCode;
    private String errorInfo = "success";
    private String province = "";
    private String city = "";
    private String district = "";
    private String street = "";
    private String streetNum = "";

    public AMapLocation(String provider) {
        super(provider);
    }

    public AMapLocation(Location location) {
        super(location);
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorInfo() {
        return errorInfo;
    }

    public String getProvince() {
        return province;
    }

    public String getCity() {
        return city;
    }

    public String getDistrict() {
        return district;
    }

    public String getStreet() {
        return street;
    }

    public String getStreetNum() {
        return streetNum;
    }

    void setError(int errorCode, String errorInfo) {
        this.errorCode = errorCode;
        this.errorInfo = errorInfo;
    }

    void setAddress(String province, String city, String district, String street, String streetNum) {
        this.province = province == null ? "" : province;
        this.city = city == null ? "" : city;
        this.district = district == null ? "" : district;
        this.street = street == null ? "" : street;
        this.streetNum = streetNum == null ? "" : streetNum;
    }
}
