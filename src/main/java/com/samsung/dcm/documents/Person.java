/*
 * Holds a contact's lookup URI string and display name, both fixed at construction, and parcels
 * them as two strings written and read in that same order.
 */
package com.samsung.dcm.documents;

import android.os.Parcel;
import android.os.Parcelable;

public class Person implements Parcelable {

    public final String mLookupUri;

    public final String mDisplayName;

    public static final Parcelable.Creator<Person> CREATOR = new Parcelable.Creator<Person>() {
        public Person createFromParcel(Parcel in) {
            return new Person(in);
        }

        public Person[] newArray(int size) {
            return new Person[size];
        }
    };

    public Person(Parcel in) {
        mLookupUri = in.readString();
        mDisplayName = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mLookupUri);
        dest.writeString(mDisplayName);
    }

    public Person(String lookUpUri, String displayName) {
        mLookupUri = lookUpUri;
        mDisplayName = displayName;
    }

    public String getLookupUri() {
        return mLookupUri;
    }

    public String getDisplayName() {
        return mDisplayName;
    }

    @Override
       public String toString() {
           return mDisplayName;
       }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public boolean equals(Object o) {
        boolean result = true;
        // o being null or of another type gives false; otherwise both fields are compared with
        // equals on this side, so they must be non-null here.
        if (o == null | !(o instanceof Person)) {
            result = false;
        } else {
            Person p = (Person) o;
            if (!mLookupUri.equals(p.mLookupUri) || !mDisplayName.equals(p.mDisplayName)) {
                result = false;
            }
        }

        return result;
    }

    @Override
    public int hashCode() {
       // Uses the two string lengths, with 1 for null: a 10-char URI and a 5-char name give
       // 7243*10 + 5 = 72435.
       return 7243 * (mLookupUri != null ? mLookupUri.length() : 1) +
               (mDisplayName != null ? mDisplayName.length() : 1);
    }
}
