/*
 * Turns a media document's GPS coordinates into a place name with Android's Geocoder and tags the
 * document with it; for a Lucene document it returns the name in a Bundle. Lookups go through a
 * shared static LRU cache keyed by the coordinates, which the geocoder fills on a miss, so
 * setContext must be called before any processing. A static failure counter rises on each failed
 * lookup and resets on success. After repeated misses isOnline switches the extractor offline
 * until setIsConnected is called again. Locality is preferred as the name, then admin area, then
 * country.
 */
package com.samsung.dcm.framework.extractors;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;
import android.util.LruCache;

import com.google.common.base.Preconditions;
import com.samsung.commons.Log;
import com.samsung.commons.PointD;
import com.samsung.dcm.documents.ImageMediaDoc;
import com.samsung.dcm.documents.LocationData;
import com.samsung.dcm.documents.MediaDoc;
import com.samsung.dcm.documents.VideoMediaDoc;

import java.io.IOException;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.lucene.document.Document;
import org.apache.lucene.index.IndexableField;

public class NamedPlaceExtractor extends Extractor {

    private static final int CAPACITY = 100;
    private final static String TAG = NamedPlaceExtractor.class.getSimpleName();
    /**
     * Shared by all instances; compareAndSet keeps only the first cache created, so a later
     * context does not replace its geocoder.
     */
    static AtomicReference<AddressCache> sCache = new AtomicReference<>();
    /**
     * Counts consecutive failed lookups across all instances; isOnline turns offline once the
     * count exceeds 1, that is, after the second miss in a row.
     */
    public static int mCount = 0;

    public void setContext(Context context) {
        Preconditions.checkNotNull(context, "Context cannot be null");
        sCache.compareAndSet(null, new AddressCache(CAPACITY, new Geocoder(context, Locale.getDefault())));
    }

    @Override
    protected void initializeSupportedClasses() {
        mSupportedExtractors.add(ImageMediaDoc.class);
        mSupportedExtractors.add(VideoMediaDoc.class);
    }

    private MediaDoc process_image(ImageMediaDoc doc) {
        /*
         1. Get the location from MediaDoc
         2. compare the cache and convert the location to an address
         3. tag the address to MediaDoc
         */
        if (doc.getLocation().isPresent() && isOnline()) {
            Log.d(TAG, "Begin image processing ...", doc.getClass().getSimpleName());
            Location loc = doc.getLocation().get();
            Log.d(TAG, "GEO data = ", loc.getLongitude(), " ", loc.getLatitude());
            // PointD is built as (latitude, longitude), and AddressCache.create passes x then y to
            // the geocoder in that order.
            PointD point = new PointD(loc.getLatitude(), loc.getLongitude());
            // A cache miss calls create, which queries the geocoder; LruCache does not store a
            // null result, so the same point is tried again next time.
            LocationData locationData = sCache.get().get(point);
            if (locationData == null) {
                Log.w(TAG, "Could not determine location data");
                // Records the failure and skips tagging; two such failures in a row make the next
                // isOnline call return false.
                mCount++;
                return doc;
            } else {
                mCount = 0;
            }
            String cat = null;
            String cityName = getFromLocation(locationData);
            // getFromLocation returns an empty string rather than null when no name is set, and an
            // empty name sets the named place without adding a category.
            if (cityName != null) {
                if (!cityName.isEmpty()) {
                    // The category format is root_named_location;<name>; a photo whose locality is
                    // Seoul gets root_named_location;Seoul.
                    cat = "root_named_location" + ";" + cityName;
                    doc.addCategory(cat);
                }
                // Writes the chosen fallback name back as the locality, so a point that has only a
                // country stores that country as its locality. Because the object comes from the
                // shared cache, this also changes the cached entry for that point.
                locationData.setLocality(cityName);
                Log.d(TAG, "City Name: ", cat);
                doc.setNamedPlace(locationData);
            }
            Log.d(TAG, "End image processing");
        } else {
            Log.d(TAG, "No location data");
        }
        return doc;
    }

    /**
     * Follows the same steps as process_image, for video documents.
     */
    private MediaDoc process_video(VideoMediaDoc doc) {
        if (doc.getLocation().isPresent() && isOnline()) {
            Log.d(TAG, "Processing ...", doc.getClass().getSimpleName());
            Location loc = doc.getLocation().get();
            Log.d(TAG, "Location data = ", loc.getLongitude(), " ", loc.getLatitude());
            PointD point = new PointD(loc.getLatitude(), loc.getLongitude());
            LocationData locationData = sCache.get().get(point);
            if (locationData == null) {
                Log.w(TAG, "Could not determine location data");

                mCount++;
                return doc;
            } else {
                mCount = 0;
            }

            String cat = null;
            String cityName = getFromLocation(locationData);
            if (cityName != null) {
                if (!cityName.isEmpty()) {
                    cat = "root_named_location" + ";" + cityName;
                    doc.addCategory(cat);
                }
                locationData.setLocality(cityName);
                Log.d(TAG, "City Name: ", cat);
                doc.setNamedPlace(locationData);
            }
            Log.d(TAG, "End video processing");
        } else {
            Log.d(TAG, "No location data");
        }
        return doc;
    }

    /**
     * Maps thoroughfare to street name and sub-thoroughfare to street number.
     */
    private static LocationData getLocationDataFromAddress(Address address) {
        LocationData locationData = new LocationData();
        locationData.setCountryName(address.getCountryName());
        locationData.setAdminArea(address.getAdminArea());
        locationData.setLocality(address.getLocality());
        locationData.setStreetName(address.getThoroughfare());
        locationData.setStreetNumber(address.getSubThoroughfare());
        locationData.setPostalCode(address.getPostalCode());
        return locationData;
    }

    /**
     * Latches offline: once mCount exceeds 1 while connected, mIsConnected becomes false and stays
     * false until setIsConnected resets it. With mCount at 0 or 1 it returns true; at 2 it returns
     * false from then on.
     */
    public boolean isOnline() {
        Log.d(TAG, "checking if device is online....");

        if (mIsConnected) {
            if (mCount > 1) {
                mIsConnected = false;
            }
        }

        Log.d(TAG, "Is device online? ", mIsConnected);
        return mIsConnected;
    }

    @Override
    public void setIsConnected(boolean flag) {
        Log.d(TAG, "setIsConnected state =", flag);
        // Clearing the failure count lets a caller restore connectivity without stale failures
        // switching it off again.
        mCount = 0;
        mIsConnected = flag;
    }

    @Override
    public Object process(Object data) {
        Object o = null;
        if (data instanceof ImageMediaDoc) {
            o = this.process_image((ImageMediaDoc) data);
        } else if (data instanceof VideoMediaDoc) {
            o = this.process_video((VideoMediaDoc) data);
        } else if (data instanceof Document) {
            Document lucenedoc = (Document) data;
            o = process_doc(lucenedoc);
        }
        return o;
    }

    @Override
    public void initialize() {
    }

    @Override
    public void release() {
    }

    /**
     * Reads longitude from location__x and latitude from location__y as strings, and a non-numeric
     * value makes parseDouble throw. Returns an empty Bundle when location__x is absent. Returns
     * null when the coordinates are zero or missing, when offline, or when the point cannot be
     * resolved. Otherwise it returns a Bundle holding the place name.
     */
    private Bundle process_doc(Document lucenedoc) {
        Bundle OUT = null;
        IndexableField locationField;
        double latitude = 0.0f;
        double longitude = 0.0f;
        locationField = lucenedoc.getField("location__x");
        if (locationField == null) {
            OUT = new Bundle();
        } else {
            // location exists find the address
            if (locationField != null) {
                String lon = locationField.stringValue();
                String lat = lucenedoc.get("location__y");
                if (lat != null && lon != null) {
                    longitude = Double.parseDouble(lon);
                    latitude = Double.parseDouble(lat);
                }
            }
        }

        // A coordinate of exactly 0 on either axis is treated as missing.
        if (latitude != 0.0 && longitude != 0 && isOnline()) {
            Log.d(TAG, "Latitude =", latitude, ", Longitude = ", longitude);
            PointD point = new PointD(latitude, longitude);
            LocationData locationData = sCache.get().get(point);
            if (locationData != null) {
                OUT = new Bundle();
                OUT.putString("nameplace_to_be_added",
                        getFromLocation(locationData));
            }
        }
        return OUT;
    }

    /**
     * Picks the most specific name present: locality, then admin area, then country. If none is
     * set it returns an empty string, never null.
     */
    private String getFromLocation(LocationData locationData) {
        String namedLocation;
        if (locationData.getLocality().isPresent()) {
            namedLocation = locationData.getLocality().get();
        } else if (locationData.getAdminArea().isPresent()) {
            namedLocation = locationData.getAdminArea().get();
        } else if (locationData.getCountryName().isPresent()) {
            namedLocation = locationData.getCountryName().get();
        } else {
            Log.i(TAG, "nameplace_to_be_added", "dummy data");
            namedLocation = "";
        }
        Log.d(TAG, "nameplace_to_be_added = ", namedLocation);
        return namedLocation;
    }

    @Override
    public int hashCode() {
        return 17;
    }

    /**
     * An LRU cache of up to 100 points whose entries are created on demand by reverse geocoding.
     */
    static class AddressCache extends LruCache<PointD, LocationData> {
        protected Geocoder mGeocoder;

        public AddressCache(int capacity, Geocoder geocoder) {
            super(capacity);
            mGeocoder = geocoder;
        }

        @Override
        protected LocationData create(PointD point) {
            LocationData data = null;
            List<Address> list = null;
            try {
                // Asks for at most one address and uses only the first. An IOException is logged
                // and yields null.
                list = mGeocoder.getFromLocation(point.x, point.y, 1);
                if (list != null && !list.isEmpty()) {
                    data = getLocationDataFromAddress(list.get(0));
                }
            } catch (IOException e) {
                Log.e(TAG, "Location error: ", e);
            }
            return data;
        }

    }
}
