/*
 * Holds a calendar event: id, title, description, start and end times, uri and an all-day flag.
 * Equality and hashing use only the uri. get and set reach the same fields by the numeric COLUMN_*
 * indexes, for callers that address fields by column. writeToParcel and the Parcel constructor
 * must keep the same field order, and getCategories builds a ';'-separated category string from
 * the title.
 */
package com.samsung.dcm.documents;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

public class EventData implements Parcelable {
    /**
     * Indexes 0 to 6 accepted by get and set; any other index throws IndexOutOfBoundsException.
     */
    private final static int COLUMN_ID = 0;
    private final static int COLUMN_TITLE = 1;
    private final static int COLUMN_START_DATE = 2;
    private final static int COLUMN_END_DATE = 3;
    private final static int COLUMN_URI = 4;
    private final static int COLUMN_ALL_DAY = 5;
    private final static int COLUMN_DESCRIPTION = 6;

    /**
     * The boxed Longs stay null until set, and writeToParcel unboxes them.
     */
    private Long mId;
    private String mTitle;
    private String mDescription;
    private Long mStartDate;
    private Long mEndDate;
    private Uri mUri;
    private boolean mAllDay;

    public EventData() {
        super();
    }

    public void setId(Long id) {
        mId = id;
    }

    public Long getId() {
        return mId;
    }

    public void setUri(Uri uri) {
        mUri = uri;
    }

    public Uri getUri() {
        return mUri;
    }

    public Long getStartDate() {
        return mStartDate;
    }

    public void setStartDate(Long startDate) {
        mStartDate = startDate;
    }

    public Long getEndDate() {
        return mEndDate;
    }

    public void setEndDate(Long endDate) {
        mEndDate = endDate;
    }

    public boolean isAllDay() {
        return mAllDay;
    }

    public void setAllDay(boolean allDay) {
        mAllDay = allDay;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        this.mTitle = title;
    }

    public String getDescription() {
        return mDescription;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null)
            return false;
        if (obj == this)
            return true;
        if (!(obj instanceof EventData))
            return false;
        EventData o = (EventData) obj;
        // Only the uri decides equality; the other object's uri must be non-null, or the call
        // throws NullPointerException.
        return o.getUri().equals(getUri());
    }

    @Override
    public int hashCode() {
        // Hashes the uri alone, so it agrees with equals.
        return getUri().hashCode();
    }

    public void setDescription(String description) {
        this.mDescription = description;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // Requires the uri and the id, start and end dates to be set: toString and unboxing of
        // null values throw NullPointerException.
        parcel.writeString(mUri.toString());
        parcel.writeLong(mId);
        parcel.writeString(mTitle);
        parcel.writeLong(mStartDate);
        parcel.writeLong(mEndDate);
        // The flag goes out as 1 or 0, and the reader treats only 1 as true.
        parcel.writeInt(mAllDay ? 1 : 0);
        parcel.writeString(mDescription);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them: uri, id, title, start, end,
     * all-day, description.
     */
    protected EventData(Parcel parcel) {
        String uri = parcel.readString();
        mUri = Uri.parse(uri);
        mId = parcel.readLong();
        mTitle = parcel.readString();
        mStartDate = parcel.readLong();
        mEndDate = parcel.readLong();
        mAllDay = parcel.readInt() == 1;
        mDescription = parcel.readString();
    }

    public static final Parcelable.Creator<EventData> CREATOR
            = new Parcelable.Creator<EventData>() {
        @Override
        public EventData createFromParcel(Parcel parcel) {
            return new EventData(parcel);
        }

        @Override
        public EventData[] newArray(int size) {
            return new EventData[size];
        }
    };

    /**
     * get(COLUMN_TITLE) returns mTitle, and COLUMN_ALL_DAY returns the flag boxed as a Boolean.
     */
    public Object get(final int fieldIndex) {
        switch (fieldIndex) {
        case COLUMN_ID:
            return mId;
        case COLUMN_TITLE:
            return mTitle;
        case COLUMN_START_DATE:
            return mStartDate;
        case COLUMN_END_DATE:
            return mEndDate;
        case COLUMN_URI:
            return mUri;
        case COLUMN_ALL_DAY:
            return mAllDay;
        case COLUMN_DESCRIPTION:
            return mDescription;
        default:
            throw new IndexOutOfBoundsException("No field with index="
                    + fieldIndex);
        }
    }

    /**
     * The value must have the field's type or the cast throws ClassCastException; a null for
     * COLUMN_ALL_DAY throws NullPointerException when it is unboxed.
     */
    public void set(final int fieldIndex, final Object value) {
        switch (fieldIndex) {
        case COLUMN_ID:
            mId = (Long) value;
            break;
        case COLUMN_TITLE:
            mTitle = (String) value;
            break;
        case COLUMN_START_DATE:
            mStartDate = (Long) value;
            break;
        case COLUMN_END_DATE:
            mEndDate = (Long) value;
            break;
        case COLUMN_URI:
            mUri = (Uri) value;
            break;
        case COLUMN_ALL_DAY:
            mAllDay = (Boolean) value;
            break;
        case COLUMN_DESCRIPTION:
            mDescription = (String) value;
            break;
        default:
            throw new IndexOutOfBoundsException("No field with index="
                    + fieldIndex);
        }
    }

    /**
     * The title 'Birthday' gives 'root_calendar_event;Birthday' and an empty title gives
     * 'root_calendar_event'. The title must not be null.
     */
    public String getCategories() {
        final StringBuilder s = new StringBuilder();
        s.append("root_calendar_event");
        if (mTitle.length() != 0) {
            s.append(";");
            s.append(mTitle);
        }
        return s.toString();
    }

    @Override
    public String toString() {
        // Returns the title, which may be null.
        return mTitle;
    }

}
