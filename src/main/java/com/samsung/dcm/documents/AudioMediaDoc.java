/*
 * Models an audio document as a MediaDoc with four optional tags: artist, album, year and genre.
 * Setters wrap null as absent. Parceling writes the base fields first, then a four-entry presence
 * array, then only the present values in the order artist, album, year, genre. The Parcel
 * constructor reads the parcel back in exactly that order, and CREATOR routes unparceling through
 * it. getInputStream opens the file named by the inherited path when one is set.
 */
package com.samsung.dcm.documents;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.common.base.Optional;
import com.google.common.base.Preconditions;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

public class AudioMediaDoc extends MediaDoc {
    /**
     * Fixed at AUDIO; getDocType returns it and describeContents derives its value from it.
     */
    private MediaDoc.DocType mDocType = MediaDoc.DocType.AUDIO;
    private Optional<String> mArtist = Optional.absent();
    private Optional<String> mAlbum = Optional.absent();
    private Optional<String> mGenre = Optional.absent();
    private Optional<Integer> mYear = Optional.absent();
    /**
     * Must equal the length of the presence array, because the reader allocates its array with
     * this size before reading.
     */
    private static final int OPTIONAL_NUM = 4;

    public AudioMediaDoc() {
    }

    public AudioMediaDoc(Uri uri) {
        super(uri);
    }

    @Override
    public int describeContents() {
        // Returns the ordinal of AUDIO within DocType instead of a flag value.
        return getDocType().ordinal();
    }

    @Override
    public Optional<? extends InputStream> getInputStream()
            throws FileNotFoundException {
        // Stays absent when no path is set. Otherwise a FileInputStream is opened and returned,
        // and a missing file raises FileNotFoundException; the caller owns the stream and must
        // close it.
        Optional<? extends InputStream> in = Optional.absent();
        if (mPath.isPresent()) {
            in = Optional.fromNullable(new FileInputStream(
                    new File(mPath.get())));
        }
        return in;
    }

    /* getters setters */

    public Optional<String> getArtist() {
        return mArtist;
    }

    public void setArtist(String artist) {
        mArtist = Optional.fromNullable(artist);
    }

    public Optional<String> getAlbum() {
        return mAlbum;
    }

    public void setAlbum(String album) {
        mAlbum = Optional.fromNullable(album);
    }

    public Optional<Integer> getYear() {
        return mYear;
    }

    public void setYear(int year) {
        // The int is boxed, so the year is always present after this call.
        mYear = Optional.fromNullable(year);
    }

    public Optional<String> getGenre() {
        return mGenre;
    }

    public void setGenre(String genre) {
        mGenre = Optional.fromNullable(genre);
    }

    /**
     * Objects override function.
     */
    @Override
    public String toString() {
        String str = "AudioMediaDoc";
        // Falls back to the class name when no uri is set.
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
    public void writeToParcel(Parcel parcel, int flags) {
        super.writeToParcel(parcel, flags);
        // The order of these booleans fixes the order of the values written below, and the Parcel
        // constructor relies on both orders matching.
        final boolean[] presenceArray = {
                mArtist.isPresent(),
                mAlbum.isPresent(),
                mYear.isPresent(),
                mGenre.isPresent() };
        Preconditions.checkArgument(presenceArray.length == OPTIONAL_NUM);
        parcel.writeBooleanArray(presenceArray);
        if (mArtist.isPresent()) {
            parcel.writeString(mArtist.get());
        }
        if (mAlbum.isPresent()) {
            parcel.writeString(mAlbum.get());
        }
        if (mYear.isPresent()) {
            parcel.writeInt(mYear.get());
        }
        if (mGenre.isPresent()) {
            parcel.writeString(mGenre.get());
        }
    }

    AudioMediaDoc(Parcel parcel) {
        super(parcel);
        // The array length must match the length that was written.
        final boolean[] presenceArray = new boolean[OPTIONAL_NUM];
        parcel.readBooleanArray(presenceArray);
        if (presenceArray[0]) {
            mArtist = Optional.fromNullable(parcel.readString());
        }
        if (presenceArray[1]) {
            mAlbum = Optional.fromNullable(parcel.readString());
        }
        if (presenceArray[2]) {
            // An absent tag consumes nothing from the parcel, so each read lines up only with the
            // entries flagged as present.
            mYear = Optional.fromNullable(parcel.readInt());
        }
        if (presenceArray[3]) {
            mGenre = Optional.fromNullable(parcel.readString());
        }
    }

    public static final Parcelable.Creator<AudioMediaDoc> CREATOR = new Parcelable.Creator<AudioMediaDoc>() {
        @Override
        public AudioMediaDoc createFromParcel(Parcel parcel) {
            return new AudioMediaDoc(parcel);
        }

        @Override
        public AudioMediaDoc[] newArray(int size) {
            return new AudioMediaDoc[size];
        }
    };

    @Override
    public boolean equals(Object o) {
        if (o instanceof AudioMediaDoc) {
            AudioMediaDoc amd = (AudioMediaDoc) o;
            // Compares the base fields through super.equals and then each optional tag; two absent
            // values count as equal.
            return super.equals(o)
                    && mAlbum.equals(amd.mAlbum)
                    && mArtist.equals(amd.mArtist)
                    && mDocType.equals(mDocType)
                    && mGenre.equals(amd.mGenre)
                    && mYear.equals(amd.mYear);
        } else return false;

    }

    @Override
    public int hashCode() {
        // Adds the base hash to the length of each present string tag and to the year's value,
        // with 1 for each absent tag. With artist 'Abba', no album, genre 'Pop' and year 1976, the
        // result is the base hash + 4 + 1 + 3 + 1976.
        int result = super.hashCode()
            + (mArtist.isPresent()
                    ? mArtist.get().length()
                    : 1)
            + (mAlbum.isPresent()
                    ? mAlbum.get().length()
                    : 1)
            + (mGenre.isPresent()
                    ? mGenre.get().length()
                    : 1)
            + (mYear.isPresent()
                    ? mYear.get()
                    : 1);
        return result;
    }
}
