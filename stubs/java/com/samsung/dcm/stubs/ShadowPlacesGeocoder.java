/*
 * Answers reverse geocoding from the places table, nearest by squared degree difference first.
 */
package com.samsung.dcm.stubs;

import android.content.Context;
import android.database.Cursor;
import android.location.Address;
import android.location.Geocoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Stand-in for the device's reverse geocoding: a Robolectric shadow of android.location.Geocoder
 * that answers from the places table of DeviceDatabase, nearest place first.
 */
@Implements(Geocoder.class)
public class ShadowPlacesGeocoder {
    private Context mContext;
    private Locale mLocale;

    @Implementation
    protected void __constructor__(Context context, Locale locale) {
        mContext = context;
        mLocale = locale;
    }

    /**
     * Out-of-range coordinates give results here, unlike Android's Geocoder, which throws
     * IllegalArgumentException.
     */
    @Implementation
    protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
        String lat = String.valueOf(latitude);
        String lon = String.valueOf(longitude);
        List<Address> addresses = new ArrayList<Address>();
        Cursor c = DeviceDatabase.get(mContext).getReadableDatabase().rawQuery(
                "SELECT locality, admin_area, country_name, latitude, longitude FROM places"
                        + " ORDER BY (latitude - ?) * (latitude - ?) + (longitude - ?) * (longitude - ?) LIMIT ?",
                new String[] { lat, lat, lon, lon, String.valueOf(maxResults) });
        try {
            while (c.moveToNext()) {
                Address address = new Address(mLocale);
                address.setLocality(c.getString(0));
                address.setAdminArea(c.getString(1));
                address.setCountryName(c.getString(2));
                address.setLatitude(c.getDouble(3));
                address.setLongitude(c.getDouble(4));
                addresses.add(address);
            }
        } finally {
            c.close();
        }
        return addresses;
    }
}
