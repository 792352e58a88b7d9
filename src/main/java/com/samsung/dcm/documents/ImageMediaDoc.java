/*
 * Models an image document as a MediaDoc with an optional location, face count, metadata and named
 * place, plus an OSC status and sets of persons, scene types and sub-scene types, and it carries
 * linked calendar events. The parcel holds the base fields, then the event list, then the persons
 * as a list. A four-entry presence array follows, then the present values in the order face count,
 * location, metadata, named place, and the Parcel constructor reads them back in the same order.
 * equals and hashCode combine the base fields with these members.
 */
package com.samsung.dcm.documents;

import android.location.Location;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.common.base.Optional;
import com.google.common.base.Preconditions;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ImageMediaDoc extends MediaDoc implements IContainingEventData {
    private Optional<Location> mLocation = Optional.absent();
    private Optional<Integer> mFaceCount = Optional.absent();
    /**
     * Defaults to 0 until setOscStatus is called.
     */
    private int mOscStatus = 0;
    private List<EventData> mEvents = new ArrayList<EventData>();
    private Optional<MetaData> mMeta = Optional.absent();
    private Optional<LocationData> mNamedPlace = Optional.absent();
    private Set<Person> mPersons = new HashSet<Person>();
    private Set<String> mSceneTypes = new HashSet<String>();
    private Set<String> mSubSceneTypes = new HashSet<String>();
    private DocType mDocType = DocType.IMAGE;
    /**
     * Must equal the length of the presence array, because the reader allocates its array with
     * this size.
     */
    private static final int MEMEBR_COUNT = 4;

    public ImageMediaDoc() {
    }

    public ImageMediaDoc(Uri uri) {
        super(uri);
    }

    @Override
    public int describeContents() {
        // Returns the ordinal of IMAGE within DocType instead of a flag value.
        return getDocType().ordinal();
    }

    @Override
    @SuppressWarnings("unchecked")
    public void writeToParcel(Parcel parcel, int flags) {
        super.writeToParcel(parcel, 0);
        parcel.writeList(mEvents);
        // The set is copied into a list for the parcel, and the constructor rebuilds the set from
        // that list.
        parcel.writeList(new ArrayList<Person>(mPersons));
        final boolean[] presenceArray = {
                mFaceCount.isPresent(),
                mLocation.isPresent(),
                mMeta.isPresent(),
                mNamedPlace.isPresent() };
        parcel.writeBooleanArray(presenceArray);
        Preconditions.checkArgument(presenceArray.length == MEMEBR_COUNT);
        if (mFaceCount.isPresent()) {
            parcel.writeInt(mFaceCount.get());
        }
        if (mLocation.isPresent()) {
            // Only latitude and longitude are written, so other Location data does not survive the
            // round trip.
            parcel.writeDouble(mLocation.get().getLatitude());
            parcel.writeDouble(mLocation.get().getLongitude());
        }
        if (mMeta.isPresent()) {
            // The MetaData and LocationData values are read back with their own class loaders.
            parcel.writeParcelable(mMeta.get(), 0);
        }
        if (mNamedPlace.isPresent()) {
            parcel.writeParcelable(mNamedPlace.get(), 0);
        }
    }

    /* IContainingEventData */
    @Override
    public void setEvents(List<EventData> events) {
        // Stores the caller's list itself, while getEvents returns a copy: later changes to the
        // list passed in show up here, but changes to the returned list do not. The scene-type and
        // person accessors work the same way.
        mEvents = events;
    }

    @Override
    public List<EventData> getEvents() {
        return new ArrayList<EventData>(mEvents);
    }

    public void setSceneTypes(Set<String> sceneTypes) {
        mSceneTypes = sceneTypes;
    }

    public Set<String> getSceneTypes() {
        return new HashSet<String>(mSceneTypes);
    }

    public void setSubSceneTypes(Set<String> sceneTypes) {
        mSubSceneTypes = sceneTypes;
    }

    public Set<String> getSubSceneTypes() {
        return new HashSet<String>(mSubSceneTypes);
    }

    /* /IContainingEventData */

    public Optional<Integer> getFaceCount() {
        return mFaceCount;
    }

    public int getOscStatus() {
        return mOscStatus;
    }

    public void setOscStatus(int value) {
        mOscStatus = value;
    }

    public void setFaceCount(Integer faceCount) {
        mFaceCount = Optional.fromNullable(faceCount);
    }

    public Optional<Location> getLocation() {
        return mLocation;
    }

    public void setLocation(Location location) {
        mLocation = Optional.fromNullable(location);
    }

    public Optional<LocationData> getNamedPlace() {
        return mNamedPlace;
    }

    public Optional<MetaData> getMeta() {
        return mMeta;
    }

    @Override
    public Optional<? extends InputStream> getInputStream()
            throws FileNotFoundException {
        // Stays absent when no path is set. Otherwise a FileInputStream is opened and returned,
        // and the caller must close it; a missing file raises FileNotFoundException.
        Optional<? extends InputStream> in = Optional.absent();
        if (mPath.isPresent()) {
            in = Optional.fromNullable(new FileInputStream(
                    new File(mPath.get())));
        }
        return in;
    }

    public void setPersons(Set<Person> persons) {
        mPersons = persons;
    }

    public Set<Person> getPersons() {
        return new HashSet<Person>(mPersons);
    }

    /**
     * Replaces the metadata with one built from the EXIF map and returns the number of keys held
     * by the new MetaData's map.
     */
    public int setExifMeta(HashMap<Integer, String> exif) {
        setMeta(MetaData.fromMap(exif));
        return (mMeta.get().getMap().keySet().size());
    }

    public void setMeta(MetaData meta) {
        mMeta = Optional.fromNullable(meta);
    }

    public void setNamedPlace(LocationData namedPlace) {
        mNamedPlace = Optional.fromNullable(namedPlace);
    }

    public ImageMediaDoc(Parcel parcel) {
        super(parcel);
        // Field initializers run once super(parcel) returns, so mEvents and mPersons are empty
        // collections at this point and are filled here.
        parcel.readList(mEvents, EventData.class.getClassLoader());
        final List<Person> personList = new ArrayList<Person>();
        parcel.readList(personList, Person.class.getClassLoader());
        mPersons.addAll(personList);
        final boolean[] presenceArray = new boolean[MEMEBR_COUNT];
        parcel.readBooleanArray(presenceArray);
        if (presenceArray[0]) {
            mFaceCount = Optional.fromNullable(parcel.readInt());
        }
        if (presenceArray[1]) {
            // Rebuilt with an empty provider name, holding only the parceled latitude and
            // longitude.
            Location tempLocation = new Location("");
            tempLocation.setLatitude(parcel.readDouble());
            tempLocation.setLongitude(parcel.readDouble());
            mLocation = Optional.fromNullable(tempLocation);
        }
        if (presenceArray[2]) {
            mMeta = Optional.fromNullable((MetaData) parcel
                    .readParcelable(MetaData.class.getClassLoader()));
        }
        if (presenceArray[3]) {
            mNamedPlace = Optional.fromNullable((LocationData) parcel
                    .readParcelable(LocationData.class.getClassLoader()));
        }

    }

    public static final Parcelable.Creator<ImageMediaDoc> CREATOR = new Parcelable.Creator<ImageMediaDoc>() {
        @Override
        public ImageMediaDoc createFromParcel(Parcel parcel) {
            return new ImageMediaDoc(parcel);
        }

        @Override
        public ImageMediaDoc[] newArray(int size) {
            return new ImageMediaDoc[size];
        }
    };

    /**
     * Objects override function..
     */
    @Override
    public String toString() {
        // Falls back to the class name when no uri is set.
        String str = "ImageMediaDoc";
        if (mUri != null) {
             str = mUri.toString();
        }
        return str;
    }


    @Override
    public DocType getDocType() {
        return mDocType;
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof ImageMediaDoc) {
            ImageMediaDoc imd = (ImageMediaDoc) o;
            // When both locations are present, latitude and longitude must match exactly; when
            // both are absent the locations count as equal; when only one is present they differ.
            boolean locationEquality =
                    mLocation.isPresent() && imd.mLocation.isPresent()
                    ? (mLocation.get().getLatitude()
                            == imd.mLocation.get().getLatitude())
                    && (mLocation.get().getLongitude()
                            == imd.mLocation.get().getLongitude())
                    : (!mLocation.isPresent() && !imd.mLocation.isPresent());
            return super.equals(o)
                    && mDocType.equals(imd.mDocType)
                    && mFaceCount.equals(imd.mFaceCount)
                    && mMeta.equals(imd.mMeta)
                    && mNamedPlace.equals(imd.mNamedPlace)
                    && locationEquality;
        } else return false;

    }

    @Override
    public int hashCode() {
        int hashCode = super.hashCode();
        // Multiplies the base hash by the face count, or by 1 when the count is absent, then adds
        // the DocType ordinal: a face count of 3 with a base hash of 10 gives 30 plus the ordinal.
        int result = (mFaceCount.isPresent()
                        ? mFaceCount.get()
                        : 1) * hashCode + mDocType.ordinal();
       return result;
    }

}
