/*
 * Describes one media item by URI, with optional title, path, MIME type and creation time, a list
 * of category strings and a set of user tags, plus ids and flags that callers set.
 * LocationData.getCategories and MetaData.getCategories build category strings from the root names
 * and delimiter declared here. Parceling carries only the URI, the categories and the four
 * optionals, in a fixed order shared by writeToParcel and the protected Parcel constructor; every
 * other field comes back with its constructor default.
 */
package com.samsung.dcm.documents;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.samsung.commons.Log;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class MediaDoc implements Parcelable {

    public static final String CATEGORY_ROOT_METADATA = "root_metadata";

    public static final String CATEGORY_ROOT_NAMEDLOCATION = "root_named_location";

    public static final String CATEGORY_ROOT_PERSON_NAME = "root_person";

    public static final String CATEGORY_ROOT_CALENDAREVENT = "root_calendar_event";

    public static final String CATEGORY_ROOT_SCENETYPE = "root_scene_type";

    public static final String CATEGORY_ROOT_SUBSCENETYPE = "root_subscene_type";

    public static final String CATEGORY_ROOT_USER_TAG = "root_user_tag";

    // delimiter between the parts of a category string
    public static final String CATEGORY_DELIMITER = ";";

    private static final String TAG = MediaDoc.class.getSimpleName();

    private long mBucketId;

    private int mStorageId;

    private int mFatVolumeId;

    //The number of optionals in this class that we later need to save and restore from Parcelable
    private static final int OPTIONAL_NUM = 4;

    /**
     * Recreates instances through the MediaDoc Parcel constructor, so the received object is a
     * plain MediaDoc with doc type MEDIA_DOC.
     */
    public static Parcelable.Creator<MediaDoc> CREATOR = new Parcelable.Creator<MediaDoc>() {

        @Override
        public MediaDoc[] newArray(int size) {
            return new MediaDoc[size];
        }

        @Override
        public MediaDoc createFromParcel(Parcel source) {
            return new MediaDoc(source);
        }
    };

    /**
     * toString gives the lowercase name passed to each constant, e.g. IMAGE prints image; hashCode
     * uses the ordinal, so reordering constants changes hashes.
     */
    public enum DocType {
        MEDIA_DOC("media_doc"),

        IMAGE("image"),

        AUDIO("audio"),

        VIDEO("video"),;

        private String mName;

        private DocType(String name) {
            mName = name;
        }

        public String toString() {
            return mName;
        }
    }

    protected DocType mDocType;

    protected int mId;

    protected Uri mUri;

    protected Optional<String> mTitle;

    protected Optional<String> mPath;

    protected Optional<String> mMimeType;

    protected Optional<Long> mCreationDate;

    /**
     * addCategory refuses duplicates, though setCategories stores whatever list it is given;
     * equals compares this list in order.
     */
    protected List<String> mCategories;

    /**
     * Not parceled and not part of equals or hashCode.
     */
    private Set<String> mUserTags;

    private int mDeleted;

    /**
     * Same defaults as the no-arg constructor (id -1, MEDIA_DOC, optionals absent, empty
     * categories and tags), then the given URI.
     */
    public MediaDoc(Uri uri) {
        mDocType = DocType.MEDIA_DOC;
        mTitle = Optional.absent();
        mCategories = new ArrayList<String>();
        mId = -1;
        mUri = null;
        mPath = Optional.absent();
        mMimeType = Optional.absent();
        mCreationDate = Optional.absent();
        mUri = uri;
        mUserTags = new HashSet<String>();
        mDeleted = 0;
    }

    public MediaDoc() {
        mDocType = DocType.MEDIA_DOC;
        mTitle = Optional.absent();
        mCategories = new ArrayList<String>();
        mId = -1;
        mUri = null;
        mPath = Optional.absent();
        mMimeType = Optional.absent();
        mCreationDate = Optional.absent();
        mUserTags = new HashSet<String>();
        mDeleted = 0;
    }

    /**
     * Starts from the same defaults, then reads in the order writeToParcel wrote: URI string,
     * category list, a four-flag array, then the present values. Id, user tags, storage, volume,
     * bucket and deleted values are not in the parcel and stay at their defaults.
     */
    protected MediaDoc(Parcel source) {
        mDocType = DocType.MEDIA_DOC;
        mId = -1;
        mUri = null;
        mTitle = Optional.absent();
        mPath = Optional.absent();
        mMimeType = Optional.absent();
        mCreationDate = Optional.absent();
        mCategories = new ArrayList<String>();
        mUserTags = new HashSet<String>();
        mDeleted = 0;

        String uriString = source.readString();
        mUri = Uri.parse(uriString);
        source.readStringList(mCategories);

        boolean[] presenceArray = new boolean[OPTIONAL_NUM]; //Indicates which {Optional} fields are present
        source.readBooleanArray(presenceArray); //We first read the map of what optionals are present

        // Flag positions are fixed: 0 title, 1 path, 2 MIME type, 3 creation date as a long; each
        // value is read only when its flag is set.
        if (presenceArray[0]) {
            mTitle = Optional.fromNullable(source.readString());
        }
        if (presenceArray[1]) {
            mPath = Optional.fromNullable(source.readString());
        }
        if (presenceArray[2]) {
            mMimeType = Optional.fromNullable(source.readString());
        }
        if (presenceArray[3]) {
            mCreationDate = Optional.fromNullable(source.readLong());
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // mUri must be non-null here, since toString is called on it directly.
        dest.writeString(mUri.toString());
        dest.writeStringList(mCategories);

        // The array must list the optionals in the same order the Parcel constructor tests its
        // flags, and the writes below follow that order too.
        boolean[] presenceArray = {mTitle.isPresent(), mPath.isPresent(), mMimeType.isPresent(),
                mCreationDate.isPresent()};
        Preconditions.checkArgument(presenceArray.length == OPTIONAL_NUM);

        dest.writeBooleanArray(presenceArray);//We first write a map of what optionals are present
        if (mTitle.isPresent()) {
            dest.writeString(mTitle.get());
        }
        if (mPath.isPresent()) {
            dest.writeString(mPath.get());
        }
        if (mMimeType.isPresent()) {
            dest.writeString(mMimeType.get());
        }
        if (mCreationDate.isPresent()) {
            dest.writeLong(mCreationDate.get());
        }

    }

    /**
     * Ignores a category already in the list, so this method stores each string at most once.
     */
    public void addCategory(String category) {
        Log.d(TAG, "Adding category :", category);
        if (!mCategories.contains(category)) {
            mCategories.add(category);
        }
    }

    public void removeCategory(String category) {
        if (mCategories.contains(category)) {
            mCategories.remove(category);
        }
    }

    public int getCategoriesCount() {
        return mCategories.size();
    }

    /**
     * Read-only view backed by the live list: later add or remove calls show through it, but
     * callers cannot change it.
     */
    public List<String> getCategories() {
        return Collections.unmodifiableList(mCategories);
    }

    /**
     * Stores the caller's list itself, not a copy, so later addCategory and removeCategory calls
     * change that list.
     */
    public void setCategories(List<String> categories) {
        mCategories = categories;
    }

    public Optional<Long> getCreationDate() {
        return mCreationDate;
    }

    public void setCreationDate(Long creationDate) {
        mCreationDate = Optional.fromNullable(creationDate);
    }

    public Optional<String> getPath() {
        return mPath;
    }

    public void setPath(String path) {
        mPath = Optional.fromNullable(path);
    }

    public Optional<String> getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        mTitle = Optional.fromNullable(title);
    }

    public Uri getUri() {
        return mUri;
    }

    public void setUri(Uri uri) {
        mUri = uri;
    }

    public void setId(int id) {
        mId = id;
    }

    public int getId() {
        return mId;
    }

    /**
     * There is no stream at this level, so this returns absent.
     */
    public Optional<? extends InputStream> getInputStream() throws FileNotFoundException {
        return Optional.absent();
    }

    public Optional<String> getMimeType() {
        return mMimeType;
    }

    public void setMimeType(String mimeType) {
        mMimeType = Optional.fromNullable(mimeType);
    }

    /**
     * Returns a copy, so callers cannot change this document's tags through it.
     */
    public Set<String> getUserTags() {
        return new HashSet<String>(mUserTags);
    }

    /**
     * Stores the given set itself; changes the caller makes to it afterwards show in this
     * document.
     */
    public void setUserTags(Set<String> userTags) {
        this.mUserTags = userTags;
    }

    @Override
    public String toString() {
        return mUri != null ? mUri.toString() : "MediaDoc";
    }

    public DocType getDocType() {
        return mDocType;
    }

    public int getStorageId() {
        return mStorageId;
    }

    public void setStorageId(int mStorageId) {
        this.mStorageId = mStorageId;
    }

    public int getFatVolumeId() {
        return mFatVolumeId;
    }

    public void setFatVolumeId(int mFatVolumeId) {
        this.mFatVolumeId = mFatVolumeId;
    }

    public int getDeleted() {
        return mDeleted;
    }

    public void setDeleted(int mDeleted) {
        this.mDeleted = mDeleted;
    }

    public long getBucketId() {
        return mBucketId;
    }

    public void setBucketId(long mBucketId) {
        this.mBucketId = mBucketId;
    }

    @Override
    public boolean equals(Object o) {
        boolean result = false;
        if (o != null && o instanceof MediaDoc) {
            MediaDoc md = (MediaDoc) o;
            // Equality covers URI, title, path, MIME type, doc type, creation date and category
            // order; ids, user tags, storage and deleted state are ignored. mUri must be non-null
            // on this side.
            if (md != null && mUri.equals(md.mUri) && mTitle.equals(md.mTitle) &&
                    mPath.equals(md.mPath) && mMimeType.equals(md.mMimeType) && mDocType
                    .equals(md.mDocType) && mCreationDate.equals(md.mCreationDate)
                    && mCategories.equals(md.mCategories)) {
                result = true;
            }
        }
        return result;
    }

    @Override
    public int hashCode() {

        // Mixes the doc type ordinal with the lengths of title, path and MIME type, using 1 when
        // absent; e.g. IMAGE (ordinal 1), a 4-char title, no path and image/jpeg give 1*31*4 + 1 +
        // 10 = 135. Every field read here is also compared in equals, so equal documents hash
        // alike.
        return mDocType.ordinal() * 31 * (mTitle.isPresent() ? mTitle.get().length() : 1) +
                (mPath.isPresent() ? mPath.get().length() : 1) + (mMimeType.isPresent() ? mMimeType
                .get().length()
                : 1);
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
