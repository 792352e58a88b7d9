/*
 * Holds up to six optional address parts of a named location and converts them to and from two
 * forms: an Android Parcel and a category string. Both conversions walk the fields by index 0 to 5
 * through get and set, so the index constants fix the field order in both formats. The parcel form
 * writes one presence flag per field, then only the present strings, and the parcel constructor
 * reads them back in that same order. The category string starts with MediaDoc's named-location
 * root and joins values with MediaDoc's delimiter, stopping at the first absent field;
 * fromCategories parses such a string back.
 */
package com.samsung.dcm.documents;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.common.base.Optional;
import com.samsung.commons.Log;

import java.util.StringTokenizer;

public class LocationData implements Parcelable {

    private static final String TAG = LocationData.class.getSimpleName();
    /**
     * Number of indexed fields; get, set and both serializations loop over indices 0 to
     * FIELD_COUNT - 1, so it must match the index constants below.
     */
    private static final int FIELD_COUNT = 6;
    private Optional<String> mCountryName = Optional.absent();
    private Optional<String> mAdminArea = Optional.absent();
    private Optional<String> mLocality = Optional.absent();
    private Optional<String> mStreetName = Optional.absent();
    private Optional<String> mStreetNumber = Optional.absent();
    private Optional<String> mPostalCode = Optional.absent();

    // range of indices for each field
    private static final int INDEX_COUNTRY_NAME = 0;
    /**
     * These indices set the field order in both serialized forms; street number sits after postal
     * code, so that is the order on the wire and in category strings.
     */
    private static final int INDEX_ADMIN_AREA = 1;
    private static final int INDEX_LOCALITY = 2;
    private static final int INDEX_STREET_NAME = 3;
    private static final int INDEX_POSTAL_CODE = 4;
    private static final int INDEX_STREET_NUMBER = 5;

    public LocationData() {
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // One flag per index, in index order, tells the reader which strings follow; absent fields
        // take no space in the parcel.
        boolean[] presenceArray = new boolean[FIELD_COUNT]; //Indicates which {String} fields are present

        for (int i = 0; i < FIELD_COUNT; i++) {
            presenceArray[i] = get(i).isPresent();
        }

        dest.writeBooleanArray(presenceArray);//We first write a map of what fields are present

        // Only present values are written, and an Optional never holds null, so every written
        // string is non-null.
        for (int i = 0; i < FIELD_COUNT; i++) {
            if (presenceArray[i]) {
                dest.writeString(get(i).get());
            }
        }
    }

    public static final Parcelable.Creator<LocationData> CREATOR = new Parcelable.Creator<LocationData>() {
        public LocationData createFromParcel(Parcel in) {
            return new LocationData(in);
        }

        public LocationData[] newArray(int size) {
            return new LocationData[size];
        }
    };

    /**
     * Must read exactly what writeToParcel wrote: the six-flag array first, then one string per
     * true flag in index order; fields whose flag is false keep their absent default.
     */
    public LocationData(Parcel in) {
        boolean[] presenceArray = new boolean[FIELD_COUNT]; //Indicates which {String} fields are present

        in.readBooleanArray(presenceArray); //We first read the map of what fields are present

        for (int i = 0; i < FIELD_COUNT; i++) {
            if (presenceArray[i]) {
                this.set(i, in.readString());
            }
        }
    }

    public int describeContents() {
        return 0;
    }

    public Optional<String> getCountryName() {
        return mCountryName;
    }

    public void setCountryName(String countryName) {
        mCountryName = Optional.fromNullable(countryName);
    }

    public Optional<String> getAdminArea() {
        return mAdminArea;
    }

    public void setAdminArea(String adminArea) {
        mAdminArea = Optional.fromNullable(adminArea);
    }

    public Optional<String> getLocality() {
        return mLocality;
    }

    public void setLocality(String locality) {
        mLocality = Optional.fromNullable(locality);
    }

    public Optional<String> getStreetName() {
        return mStreetName;
    }

    public void setStreetName(String streetName) {
        mStreetName = Optional.fromNullable(streetName);
    }

    public Optional<String> getPostalCode() {
        return mPostalCode;
    }

    public void setPostalCode(String postalCode) {
        mPostalCode = Optional.fromNullable(postalCode);
    }

    public Optional<String> getStreetNumber() {
        return mStreetNumber;
    }

    public void setStreetNumber(String number) {
        this.mStreetNumber = Optional.fromNullable(number);
    }

    @Override
    public String toString() {
        // Falls back to the class name when no locality is set, for example for a parcel that
        // carried only a country.
        return mLocality.isPresent() ? mLocality.get() : "LocationData" ;
    }

    /**
     * Index-based setter used by the parcel constructor and fromCategories; a null value stores
     * absent, and an index outside 0 to 5 is silently ignored, which is how extra category tokens
     * get dropped.
     */
    public void set(int index, String val){
        switch(index){
            case INDEX_COUNTRY_NAME:
                mCountryName = Optional.fromNullable(val);
                break;
            case INDEX_ADMIN_AREA:
                mAdminArea = Optional.fromNullable(val);
                break;
            case INDEX_LOCALITY:
                mLocality = Optional.fromNullable(val);
                break;
            case INDEX_STREET_NAME:
                mStreetName = Optional.fromNullable(val);
                break;
            case INDEX_POSTAL_CODE:
                mPostalCode = Optional.fromNullable(val);
                break;
            case INDEX_STREET_NUMBER:
                mStreetNumber = Optional.fromNullable(val);
                break;
            default:break;
        }
    }

    /**
     * Index-based getter used by writeToParcel and getCategories; its mapping must mirror set, or
     * a round trip would move values between fields.
     */
    public Optional<String> get(int index){
        Optional<String> ret;
        switch(index){
            case INDEX_COUNTRY_NAME:
                ret = mCountryName;
                break;
            case INDEX_ADMIN_AREA:
                ret = mAdminArea;
                break;
            case INDEX_LOCALITY:
                ret = mLocality;
                break;
            case INDEX_STREET_NAME:
                ret = mStreetName;
                break;
            case INDEX_POSTAL_CODE:
                ret = mPostalCode;
                break;
            case INDEX_STREET_NUMBER:
                ret = mStreetNumber;
                break;
            // An out-of-range index yields absent rather than throwing, after logging an error.
            default:
                ret = Optional.absent();
                Log.e(TAG, "Should never reach this line");
                break;
        } return ret;
    }

    /**
     * Returns an alternate serialization of this LocationData, without data lost (except
     * for the human readability)
     * @return A String of categories for the MediaDoc (category for this location)
     */
    public String getCategories(){
        // Example: country A, admin area B, locality absent, street name D gives
        // root_named_location;A;B, because the loop stops at the first absent index and D is never
        // reached.
        StringBuilder s = new StringBuilder();
        s.append(MediaDoc.CATEGORY_ROOT_NAMEDLOCATION);
        for (int i = 0; i < FIELD_COUNT; i++){
            Optional<String> v = get(i);
            // Breaking rather than skipping keeps positions meaningful: values carry no field
            // names, so the parser assigns them to indices 0, 1, 2 in order, and a skipped gap
            // would shift every later value.
            if (!v.isPresent()){
                break;
            }
            s.append(MediaDoc.CATEGORY_DELIMITER);
            s.append(v.get());
        }
        return s.toString();
    }

    /**
     * Parses a String as returned by getCategories() and returns a new LocationData
     * @param value the categories String to parse
     * @return A new LocationData hydrated with the input String
     */
    public static LocationData fromCategories(String value){
        // Returns an empty LocationData, not null, when the string lacks the root prefix.
        LocationData location = new LocationData();

        if (value.startsWith(MediaDoc.CATEGORY_ROOT_NAMEDLOCATION)){
            // StringTokenizer drops empty segments, so an empty value between two delimiters
            // shifts later values to lower indices, and a value containing the delimiter becomes
            // two tokens.
            StringTokenizer tokenizer = new StringTokenizer(value, MediaDoc.CATEGORY_DELIMITER, false);
            int index = 0;

            String s;
            while(tokenizer.hasMoreTokens()){
                s = tokenizer.nextToken();
                // The root name is skipped wherever it appears, compared ignoring case; only other
                // tokens consume an index.
                if (s.equalsIgnoreCase(MediaDoc.CATEGORY_ROOT_NAMEDLOCATION)){
                    continue;
                }
                // Tracing root_named_location;A;B: token A goes to index 0 (country) and B to
                // index 1 (admin area); a seventh or later value reaches set's default branch and
                // is dropped.
                location.set(index++, s);
            }
        }
        return location;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Every assignment in this class goes through Optional.absent or fromNullable, so the null
        // branches here and in equals are not taken; equal field values give equal hashes.
        result = prime * result + ((mAdminArea == null) ? 0 : mAdminArea.hashCode());
        result = prime * result + ((mCountryName == null) ? 0 : mCountryName.hashCode());
        result = prime * result + ((mLocality == null) ? 0 : mLocality.hashCode());
        result = prime * result + ((mPostalCode == null) ? 0 : mPostalCode.hashCode());
        result = prime * result + ((mStreetName == null) ? 0 : mStreetName.hashCode());
        result = prime * result + ((mStreetNumber == null) ? 0 : mStreetNumber.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj){
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        LocationData other = (LocationData) obj;
        // Fields are compared one by one, returning false at the first that differs; Optional
        // equality compares the held strings, and two absent values are equal.
        if (mAdminArea == null) {
            if (other.mAdminArea != null) {
                return false;
            }
        } else if (!mAdminArea.equals(other.mAdminArea)) {
            return false;
        }
        if (mCountryName == null) {
            if (other.mCountryName != null) {
                return false;
            }
        } else if (!mCountryName.equals(other.mCountryName)) {
            return false;
        }
        if (mLocality == null) {
            if (other.mLocality != null) {
                return false;
            }
        } else if (!mLocality.equals(other.mLocality)) {
            return false;
        }
        if (mPostalCode == null) {
            if (other.mPostalCode != null) {
                return false;
            }
        } else if (!mPostalCode.equals(other.mPostalCode)) {
            return false;
        }
        if (mStreetName == null) {
            if (other.mStreetName != null) {
                return false;
            }
        } else if (!mStreetName.equals(other.mStreetName)) {
            return false;
        }
        if (mStreetNumber == null) {
            if (other.mStreetNumber != null) {
                return false;
            }
        } else if (!mStreetNumber.equals(other.mStreetNumber)) {
            return false;
        }
        return true;
    }
}
