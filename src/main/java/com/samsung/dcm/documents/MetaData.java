/*
 * Carries four optional camera details (ISO, flash on or off, orientation and device model) and
 * moves them between three forms. The Parcel form writes a presence flag per field and then only
 * the present values, with flash as the int 1 or 0. The map form, built by getMap and read back by
 * fromMap, keys values by the integer tag constants and spells flash as enabled or disabled.
 * getCategories gives only MediaDoc's metadata root name.
 */
package com.samsung.dcm.documents;

import android.annotation.SuppressLint;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.common.base.Optional;
import com.google.common.base.Preconditions;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class MetaData implements Parcelable {

    public static final String ORIENTATION_LANDSCAPE = "landscape";

    public static final String ORIENTATION_PORTRAIT = "portrait";

    public static final String FLASH_STATE_ENABLED = "enabled";

    public static final String FLASH_STATE_DISABLED = "disabled";

    public static final String UNKNOWN = "unknown";

    /**
     * Keys for getMap and fromMap; fromMap ignores any other key.
     */
    public static final int EXIF_TAG_MODEL = 1;

    public static final int EXIF_TAG_FLASH = 2;

    public static final int EXIF_TAG_ISO = 3;

    public static final int EXIF_ORIENTATION = 4;

    /**
     * Parcel encoding of the flash flag; on read, any int other than BOOLEAN_TRUE becomes false.
     */
    public static final int BOOLEAN_TRUE = 1;

    public static final int BOOLEAN_FALSE = 0;

    //The number of optionals in this class that we later need to save and restore from Parcelable
    private static final int OPTIONAL_NUM = 4;

    /**
     * All four fields start absent in both constructors; the setters store the given Optional as
     * is.
     */
    private Optional<String> mIso;

    private Optional<Boolean> mFlash;

    private Optional<String> mOrientation;

    private Optional<String> mDeviceModel;

    public Optional<Boolean> isFlash() {
        return mFlash;
    }

    public void setFlash(Optional<Boolean> flash) {
        mFlash = flash;
    }

    public Optional<String> getIso() {
        return mIso;
    }

    public void setIso(Optional<String> iso) {
        mIso = iso;
    }

    public Optional<String> getDeviceModel() {
        return mDeviceModel;
    }

    public void setDeviceModel(Optional<String> deviceModel) {
        mDeviceModel = deviceModel;
    }

    public Optional<String> getOrientation() {
        return mOrientation;
    }

    public void setOrientation(Optional<String> orientation) {
        mOrientation = orientation;
    }

    public MetaData() {
        mIso = Optional.absent();
        mFlash = Optional.absent();
        mOrientation = Optional.absent();
        mDeviceModel = Optional.absent();
    }

    public MetaData(Parcel in) {
        mIso = Optional.absent();
        mFlash = Optional.absent();
        mOrientation = Optional.absent();
        mDeviceModel = Optional.absent();

        // Flag order is ISO, flash, orientation, device model, matching the array built in
        // writeToParcel; a value is read only when its flag is set.
        boolean[] presenceArray = new boolean[OPTIONAL_NUM]; //Indicates which {Optional} fields are present
        in.readBooleanArray(presenceArray); //We first read the map of what optionals are present

        if (presenceArray[0]) {
            mIso = Optional.fromNullable(in.readString());
        }
        if (presenceArray[1]) {
            int tempInt = in.readInt();

            if (tempInt == BOOLEAN_TRUE) {
                mFlash = Optional.fromNullable(true);
            } else {
                mFlash = Optional.fromNullable(false);
            }
        }
        if (presenceArray[2]) {
            mOrientation = Optional.fromNullable(in.readString());
        }
        if (presenceArray[3]) {
            mDeviceModel = Optional.fromNullable(in.readString());
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order of this array and of the writes below must match the Parcel constructor.
        boolean[] presenceArray = {mIso.isPresent(), mFlash.isPresent(), mOrientation.isPresent(),
                mDeviceModel.isPresent()};

        Preconditions.checkArgument(presenceArray.length == OPTIONAL_NUM);
        dest.writeBooleanArray(presenceArray);//We first write a map of what optionals are present

        if (mIso.isPresent()) {
            dest.writeString(mIso.get());
        }
        if (mFlash.isPresent()) {
            if (mFlash.get()) {
                dest.writeInt(BOOLEAN_TRUE);
            } else {
                dest.writeInt(BOOLEAN_FALSE);
            }
        }
        if (mOrientation.isPresent()) {
            dest.writeString(mOrientation.get());
        }
        if (mDeviceModel.isPresent()) {
            dest.writeString(mDeviceModel.get());
        }
    }

    public static final Parcelable.Creator<MetaData> CREATOR = new Parcelable.Creator<MetaData>() {
        public MetaData createFromParcel(Parcel in) {
            return new MetaData(in);
        }

        public MetaData[] newArray(int size) {
            return new MetaData[size];
        }
    };

    @SuppressLint("UseSparseArrays")
    public HashMap<Integer, String> getMap() {
        // Only present fields get an entry, so an all-absent MetaData yields an empty map; e.g.
        // flash true and ISO 100 give {2=enabled, 3=100}.
        HashMap<Integer, String> exif = new HashMap<Integer, String>();

        if (mFlash.isPresent()) {
            exif.put(EXIF_TAG_FLASH,
                    mFlash.get() ? FLASH_STATE_ENABLED : FLASH_STATE_DISABLED);
        }
        if (mDeviceModel.isPresent()) {
            exif.put(EXIF_TAG_MODEL, mDeviceModel.get());
        }
        if (mIso.isPresent()) {
            exif.put(EXIF_TAG_ISO, mIso.get());
        }
        if (mOrientation.isPresent()) {
            exif.put(EXIF_ORIENTATION, mOrientation.get());
        }
        return exif;
    }

    /**
     * Builds a fresh map on every call and looks up the key, returning null for an absent field or
     * unknown key.
     */
    public String get(Integer key) {
        return getMap().get(key);
    }

    /**
     * Returns the category String of this MetaData
     *
     * @return A String of categories for the MediaDoc
     */
    public String getCategories() {
        StringBuilder s = new StringBuilder();
        // Only the root name is produced and no field values are added, so every MetaData gives
        // the same category string.
        s.append(MediaDoc.CATEGORY_ROOT_METADATA);
        //TODO : Add specific attributes of this object
        return s.toString();
    }

    public String toString() {
        return "";
    }

    /**
     * Returns null for a null map; otherwise a MetaData whose fields are set from the matching
     * keys, with fields whose key is missing left absent.
     */
    public static MetaData fromMap(HashMap<Integer, String> exif) {
        MetaData meta = null;

        if (exif != null) {
            meta = new MetaData();
            Set<Map.Entry<Integer, String>> values = exif.entrySet();

            for (Iterator<Map.Entry<Integer, String>> iterator = values.iterator(); iterator
                    .hasNext(); ) {
                Map.Entry<Integer, String> entry = iterator.next();

                Integer key = entry.getKey();
                String value = entry.getValue();

                switch (key) {
                    case EXIF_TAG_MODEL:
                        meta.mDeviceModel = Optional.fromNullable(value);
                        break;
                    case EXIF_TAG_FLASH:
                        // Flash text is matched ignoring case, so ENABLED also gives true; any
                        // other text leaves flash absent.
                        if (value.equalsIgnoreCase(MetaData.FLASH_STATE_ENABLED)) {
                            meta.mFlash = Optional.fromNullable(true);
                        } else if (value.equalsIgnoreCase(MetaData.FLASH_STATE_DISABLED)) {
                            meta.mFlash = Optional.fromNullable(false);
                        } else {
                            meta.mFlash = Optional.absent();
                        }
                        break;
                    case EXIF_TAG_ISO:
                        meta.mIso = Optional.fromNullable(value);
                        break;
                    case EXIF_ORIENTATION:
                        meta.mOrientation = Optional.fromNullable(value);
                        break;
                    // Keys other than the four tags are skipped.
                    default:
                        continue;

                }
            }
        }
        return meta;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public int hashCode() {
        assert false : "hashCode not designed";
        return 42; // any arbitrary constant will do
    }

    @Override
    public boolean equals(Object o) {
        boolean result = false;
        if (o != null && o instanceof MetaData) {
            MetaData md = (MetaData) o;
            // Equal when all four Optionals are equal by held value; two absent fields count as
            // equal.
            if (md != null && mDeviceModel.equals(md.mDeviceModel) && mFlash.equals(md.mFlash) &&
                    mIso.equals(md.mIso) && mOrientation.equals(md.mOrientation)) {
                result = true;
            }
        }
        return result;
    }
}
