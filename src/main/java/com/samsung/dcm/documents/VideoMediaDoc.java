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
import java.util.Collections;
import java.util.List;

/**
 * A Video Media Document. This class contains relevant details and metadata as well
 * of the event associated and the Location where it is taken as well.
 *
 */
public class VideoMediaDoc extends MediaDoc implements IContainingEventData {

    /**
     * Size of the presence-flag array. It must equal the number of flags written in writeToParcel,
     * because Parcel.readBooleanArray throws when the stored length differs from the array it
     * fills.
     */
    private static final int OPTIONAL_NUM = 9;
    private DocType mDocType = DocType.VIDEO;
    private Optional<String> mArtist = Optional.absent();
    private Optional<String> mAlbum = Optional.absent();
    private Optional<String> mDescription = Optional.absent();
    private Optional<Long> mDuration = Optional.absent();
    private Optional<String> mLanguage = Optional.absent();
    private Optional<String> mResolution = Optional.absent();
    private Optional<String> mBucketDisplayName = Optional.absent();
    private Optional<Location> mLocation = Optional.absent();
    private List<EventData> mEvents = new ArrayList<>();
    private Optional<LocationData> mNamedPlace = Optional.absent();

    /**
     * Required by Parcelable, so a VideoMediaDoc can be rebuilt from a Parcel.
     */
    public static final Parcelable.Creator<VideoMediaDoc> CREATOR = new Parcelable.Creator<VideoMediaDoc>() {
        @Override
        public VideoMediaDoc createFromParcel(Parcel p) {
            return new VideoMediaDoc(p);
        }

        @Override
        public VideoMediaDoc[] newArray(int size) {
            return new VideoMediaDoc[size];
        }
    };

    /**
     * VideoMediaDoc constructor.
     */
    public VideoMediaDoc() {
    }

    /**
     * VideoMediaDoc constructor.
     * @param uri The Uri where this video media document is located.
     */
    public VideoMediaDoc(Uri uri) {
        super(uri);
    }

    /**
     * VideoMediaDoc constructor.
     * @param p The parcel representing this VideoMediaDoc.
     */
    public VideoMediaDoc(Parcel p) {
        // The read order must mirror writeToParcel exactly: parent fields, events, presence flags,
        // then each present value. The value order follows the flag order (artist, album, bucket,
        // description, duration, language, location, resolution, named place), not the field
        // declaration order.
        super(p);
        p.readList(mEvents, EventData.class.getClassLoader());
        boolean[] presenceArray = new boolean[OPTIONAL_NUM];
        p.readBooleanArray(presenceArray);
        if (presenceArray[0]) {
            mArtist = Optional.fromNullable(p.readString());
        }
        if (presenceArray[1]) {
            mAlbum = Optional.fromNullable(p.readString());
        }
        if (presenceArray[2]) {
            mBucketDisplayName = Optional.fromNullable(p.readString());
        }
        if (presenceArray[3]) {
            mDescription = Optional.fromNullable(p.readString());
        }
        if (presenceArray[4]) {
            // readLong returns a primitive, so this Optional is always present once the flag is
            // set.
            mDuration = Optional.fromNullable(p.readLong());
        }
        if (presenceArray[5]) {
            mLanguage = Optional.fromNullable(p.readString());
        }
        if (presenceArray[6]) {
            // Only latitude and longitude cross the parcel. The rebuilt Location has an empty
            // provider and loses altitude, accuracy and time.
            Location tempLocation = new Location("");
            tempLocation.setLatitude(p.readDouble());
            tempLocation.setLongitude(p.readDouble());
            mLocation = Optional.fromNullable(tempLocation);
        }
        if (presenceArray[7]) {
            mResolution = Optional.fromNullable(p.readString());
        }
        if (presenceArray[8]) {
            // Named place is read with LocationData's own class loader and must be a Parcelable
            // written by writeParcelable.
            mNamedPlace = Optional.fromNullable((LocationData) p.readParcelable(LocationData.class.getClassLoader()));
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeList(mEvents);
        // Index i of this array gates the i-th conditional read in the Parcel constructor. Adding
        // or reordering a field means changing both methods and OPTIONAL_NUM.
        boolean[] presenceArray = {
                mArtist.isPresent(), mAlbum.isPresent(), mBucketDisplayName.isPresent(),
                mDescription.isPresent(), mDuration.isPresent(), mLanguage.isPresent(),
                mLocation.isPresent(), mResolution.isPresent(), mNamedPlace.isPresent()
        };
        dest.writeBooleanArray(presenceArray);
        // Throws IllegalArgumentException if the literal above no longer has OPTIONAL_NUM entries.
        Preconditions.checkArgument(presenceArray.length == OPTIONAL_NUM);
        if (mArtist.isPresent()) {
            dest.writeString(mArtist.get());
        }
        if (mAlbum.isPresent()) {
            dest.writeString(mAlbum.get());
        }
        if (mBucketDisplayName.isPresent()) {
            dest.writeString(mBucketDisplayName.get());
        }
        if (mDescription.isPresent()) {
            dest.writeString(mDescription.get());
        }
        if (mDuration.isPresent()) {
            dest.writeLong(mDuration.get());
        }
        if (mLanguage.isPresent()) {
            dest.writeString(mLanguage.get());
        }
        if (mLocation.isPresent()) {
            dest.writeDouble(mLocation.get().getLatitude());
            dest.writeDouble(mLocation.get().getLongitude());
        }
        if (mResolution.isPresent()) {
            dest.writeString(mResolution.get());
        }
        if (mNamedPlace.isPresent()) {
            dest.writeParcelable(mNamedPlace.get(), 0);
        }
    }

    @Override
    public int describeContents() {
        return this.getDocType().ordinal();
    }

    @Override
    public Optional<? extends InputStream> getInputStream() throws FileNotFoundException {
        // Absent when there is no path. When a path exists, a missing file throws
        // FileNotFoundException instead of returning absent. The caller must close the returned
        // stream.
        Optional<? extends InputStream> in = Optional.absent();
        if (mPath.isPresent()) {
            in = Optional.fromNullable(new FileInputStream(new File(mPath.get())));
        }
        return in;
    }

    @Override
    public List<EventData> getEvents() {
        // Read-only view of the stored list. Because setEvents keeps the caller's list without
        // copying, later changes by that caller show through. A null list makes this call throw.
        return Collections.unmodifiableList(mEvents);
    }

    @Override
    public void setEvents(List<EventData> events) {
        this.mEvents = events;
    }

    /**
     * Get the artist associated with this video media document.
     * @return An Optional of type String containing the name of the artist.
     */
    public Optional<String> getArtist() {
        return mArtist;
    }

    /**
     * Set the artist associated with this video media document.
     * @param artist Given name of the artist.
     */
    public void setArtist(String artist) {
        // Passing null clears the artist to absent. The other setters follow the same rule.
        mArtist = Optional.fromNullable(artist);
    }

    /**
     * Get the name of the album associated with this video media document.
     * @return An Optional of type String containing the name of the album.
     */
    public Optional<String> getAlbum() {
        return mAlbum;
    }

    /**
     * Set the name of the album associated with this video media document.
     * @param album Name of the album.
     */
    public void setAlbum(String album) {
        mAlbum = Optional.fromNullable(album);
    }

    /**
     * Get the NamedLocation associated with this video media document.
     * @return An Optional of type LocationData containing the LocationData container.
     */
    public Optional<LocationData> getNamedPlace() {
        return mNamedPlace;
    }

    /**
     * Set the named place associated with this video media document.
     * @param namedPlace The LocationData of the place.
     */
    public void setNamedPlace(LocationData namedPlace) {
        mNamedPlace = Optional.fromNullable(namedPlace);
    }

    /**
     * Get a description of this video media document.
     * @return Optional containing the description if it is present, absent otherwise.
     */
    public Optional<String> getDescription() {
        return mDescription;
    }

    /**
     * Set the description of this video media document.
     * @param description The Description of the document.
     */
    public void setDescription(String description) {
        mDescription = Optional.fromNullable(description);
    }

    /**
     * Get the duration of the video media document.
     * @return Optional containing the duration as a Long if present, absent otherwise.
     */
    public Optional<Long> getDuration() {
        return mDuration;
    }

    /**
     * Set the duration of the video media document.
     * @param duration Duration of the document.
     */
    public void setDuration(Long duration) {
        mDuration = Optional.fromNullable(duration);
    }

    /**
     * Get the language of this video media document.
     * @return An Optional containing the language of the document.
     */
    public Optional<String> getLanguage() {
        return mLanguage;
    }

    /**
     * Set the language of this video media document.
     * @param language The language of the document of type String
     */
    public void setLanguage(String language) {
        mLanguage = Optional.fromNullable(language);
    }

    /**
     * Get the resolution of this video media document.
     * @return An Optional containing the resolution, if it is present, absent otherwise.
     */
    public Optional<String> getResolution() {
        return mResolution;
    }

    /**
     * Set the resolution of this video media document.
     * @param resolution The resolution of the video.
     */
    public void setResolution(String resolution) {
        mResolution = Optional.fromNullable(resolution);
    }

    /**
     * Get a string specifying the name of the bucket / folder of this video media document.
     * @return An Optional containing the name of the bucket / folder, if present, absent otherwise.
     */
    public Optional<String> getBucketDisplayName() {
        return mBucketDisplayName;
    }

    /**
     * Set the name of the bucket / folder where this media doc is stored.
     * @param bucketDisplayName Name of the bucket / folder.
     */
    public void setBucketDisplayName(String bucketDisplayName) {
        this.mBucketDisplayName = Optional.fromNullable(bucketDisplayName);
    }

    /**
     * Get the location where this video media document was taken.
     * @return An Optional containing the location, if present, absent otherwise.
     */
    public Optional<Location> getLocation() {
        return mLocation;
    }

    /**
     * Set the location where this video media document was taken.
     * @param location The location of the document.
     */
    public void setLocation(Location location) {
        mLocation = Optional.fromNullable(location);
    }

    @Override
    public String toString() {
        // Empty string when no Uri is set.
        String uriString = "";
        if (this.mUri != null) {
            uriString = this.mUri.toString();
        }
        return uriString;
    }

    @Override
    public DocType getDocType() {
        return mDocType;
    }

    @Override
    public boolean equals(Object o) {
        boolean equal = false;
        if (o != null && (o instanceof VideoMediaDoc)) {
            VideoMediaDoc vmd = (VideoMediaDoc) o;
            boolean locationEquality;
            // Locations compare by latitude and longitude only, matching what survives a parcel.
            // Both absent counts as equal; one absent counts as unequal.
            if (mLocation.isPresent() && vmd.mLocation.isPresent()) {
                locationEquality = mLocation.get().getLatitude() == vmd.mLocation.get().getLatitude()
                        && mLocation.get().getLongitude() == vmd.mLocation.get().getLongitude();
            } else if (!mLocation.isPresent() && !vmd.mLocation.isPresent()) {
                locationEquality = true;
            } else {
                locationEquality = false;
            }
            // Events and the named place do not take part in equality. The parent's equality must
            // hold as well.
            equal = super.equals(o)
                    && mAlbum.equals(vmd.mAlbum)
                    && mArtist.equals(vmd.mArtist)
                    && mBucketDisplayName.equals(vmd.mBucketDisplayName)
                    && mDescription.equals(vmd.mDescription)
                    && mDocType.equals(vmd.mDocType)
                    && mDuration.equals(vmd.mDuration)
                    && mLanguage.equals(vmd.mLanguage)
                    && locationEquality
                    && mResolution.equals(vmd.mResolution);
        }
        return equal;
    }

    @Override
    public int hashCode() {
        // Use fields that will be invariant... that is, things you do not expect to change
        // This will help you maintain id consistency
        // We are really just trying to disambiguate documents from one another
        int hashCode = super.hashCode();
        // The parent hash is multiplied by the doc type ordinal. Each optional string then adds
        // its length, or 1 when absent, so an absent value and a one-character value hash the
        // same. Example: bucket "Camera" (6), no description (1) and resolution "1920x1080" (9)
        // add 16. Every field used here is also compared in equals, so equal documents hash alike
        // as long as the parent's hash follows its equals.
        hashCode = hashCode * mDocType.ordinal()
                + (mBucketDisplayName.isPresent() ? mBucketDisplayName.get().length() : 1)
                + (mDescription.isPresent() ? mDescription.get().length() : 1)
                + (mResolution.isPresent() ? mResolution.get().length() : 1);
        return hashCode;
    }
}
