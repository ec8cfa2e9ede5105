/*
 * Replaces the platform geocoder with AddressBook and turns on GPS in the shadow LocationManager,
 * which is fed one Shanghai fix. The test then launches the app through AppLauncher and polls
 * ServerStandIn until a location report is recorded. PlusConstant.city and the report's fields are
 * checked against the address and the fix.
 */
package com.caltadex.philips.vtr5103.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.caltadex.philips.vtr5103.R;
import com.caltadex.philips.vtr5103.utils.PlusConstant;
import com.caltadex.philips.vtr5103.utils.SharedPreferencesUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import standin.AppLauncher;
import standin.RecorderStandIn;
import standin.ServerStandIn;

/**
 * Once the user allows location at the app's start, MainActivity's lookup takes a fix, sets
 * the city from its address and reports the phone's position with the saved recorder name.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = LocationReportTest.AddressBook.class)
public class LocationReportTest {

    /** The platform's geocoder answering every position with the addresses given here. */
    @Implements(Geocoder.class)
    public static class AddressBook {
        /**
         * Static, so every Geocoder the app creates answers with the same list; the test clears it
         * before adding its address.
         */
        static List<Address> addresses = new ArrayList<>();

        /**
         * Reporting a geocoder as present lets code that checks isPresent() go on to
         * getFromLocation.
         */
        @Implementation
        protected static boolean isPresent() {
            return true;
        }

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            // The position is ignored: the answer is at most maxResults entries from the front of
            // the list, and an empty list gives an empty answer.
            return addresses.subList(0, Math.min(maxResults, addresses.size()));
        }
    }

    @After
    public void tearDown() {
        AppLauncher.shutdown();
        PlusConstant.city = "";
    }

    @Test
    public void aFixSetsTheCityAndReportsThePositionWithTheRecorderName() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // The recorder was connected once before, so its name is saved.
        SharedPreferencesUtils.setDeviceName(RecorderStandIn.NAME);
        // Cleared here as well as in tearDown, so the expected city can only come from this run's
        // lookup.
        PlusConstant.city = "";
        LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setLocationEnabled(true);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(31.2304);
        fix.setLongitude(121.4737);
        fix.setTime(System.currentTimeMillis());
        // Becomes the last known GPS fix and is passed to any listener already registered.
        shadowOf(manager).simulateLocation(fix);
        Address address = new Address(Locale.CHINA);
        address.setAdminArea("上海市");
        address.setLocality("上海市");
        address.setSubLocality("黄浦区");
        address.setThoroughfare("南京东路");
        address.setSubThoroughfare("100号");
        AddressBook.addresses.clear();
        AddressBook.addresses.add(address);
        ServerStandIn.clear();

        Activity main = AppLauncher.launch();

        // Polls for up to 10 s. Each round idles the main looper so posted callbacks run, then
        // sleeps 20 ms so background work can finish.
        long end = System.currentTimeMillis() + 10000;
        while (ServerStandIn.locationReports().isEmpty()) {
            assertTrue("no location report", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // 上海市 is set as both admin area and locality, yet it appears once, followed by the
        // sub-locality, the thoroughfare and the number.
        assertEquals("上海市黄浦区南京东路100号", PlusConstant.city);
        List<Map<String, String>> reports = ServerStandIn.locationReports();
        assertEquals(1, reports.size());
        Map<String, String> report = reports.get(0);
        assertEquals(main.getString(R.string.app_name), report.get("app"));
        assertEquals(RecorderStandIn.NAME, report.get("device"));
        assertEquals("android", report.get("os"));
        // Longitude and latitude come back as text and must parse to the fix's values within 1e-9.
        assertEquals(121.4737, Double.parseDouble(report.get("lon")), 1e-9);
        assertEquals(31.2304, Double.parseDouble(report.get("lat")), 1e-9);
    }
}
