/*
 * Tags image and video documents with the calendar events that were in progress when the media was
 * created, and answers the same question for indexed Lucene documents. The process method
 * dispatches on the input type. Media docs get their event list replaced. Lucene documents produce
 * a Bundle of URI-plus-title strings. Every path goes through one calendar provider query keyed by
 * a millisecond timestamp. A content resolver must be supplied through setContextResover before
 * processing.
 */
package com.samsung.dcm.framework.extractors;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.CalendarContract.Events;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.samsung.commons.Algorithms;
import com.samsung.commons.Log;
import com.samsung.dcm.documents.EventData;
import com.samsung.dcm.documents.ImageMediaDoc;
import com.samsung.dcm.documents.MediaDoc;
import com.samsung.dcm.documents.VideoMediaDoc;

import java.util.ArrayList;

import org.apache.lucene.document.Document;
import org.apache.lucene.index.IndexableField;

public class CalendarEventExtractor extends Extractor {

    private final static String TAG = CalendarEventExtractor.class.getSimpleName();

    /**
     * Caps the number of events kept per query: the loop stops reading the cursor once the list
     * reaches this size, so at most 25 events are returned.
     */
    private static final int MAX_EVENTS_SUPPORTED = 25;

    /**
     * Column order matters: retrieveEventsFromCalendar reads index 0 as the event id and index 1
     * as the title.
     */
    public static final String[] CALENDAR_PROJECTION = new String[] {
        Events._ID, // 0
        Events.TITLE // 1
    };

    /**
     * Matches non-deleted events that started before and end after the given instant, and both
     * placeholders take the same timestamp. A photo taken at time T matches an event with DTSTART
     * < T < DTEND, but the bounds are strict, so an event ending exactly at T is not matched.
     */
    static final String CALENDAR_SELECTION = Events.DTSTART + " < ? "
            + " AND " + Events.DTEND + " > ? "
            + " AND " + Events.DELETED + "==0";

    ContentResolver mContextResover;

    /**
     * Rejects null at once, so the failure surfaces at setup rather than at the first query.
     */
    public void setContextResover(ContentResolver contextResover) {
        Preconditions.checkNotNull(contextResover, "Context resolver cannot be null");
        this.mContextResover = contextResover;
    }

    @Override
    protected void initializeSupportedClasses() {
        // process also accepts Lucene documents, which are not listed here.
        mSupportedExtractors.add(ImageMediaDoc.class);
        mSupportedExtractors.add(VideoMediaDoc.class);
    }

    private MediaDoc process_image(ImageMediaDoc doc) {
        Preconditions.checkNotNull(mContextResover, "Context resolver cannot be null");

        // Docs without a creation date are returned unchanged and keep whatever events they
        // already had.
        if (doc.getCreationDate().isPresent()) {
            Log.d(TAG, "Begin image processing...", doc.getClass().getSimpleName());
            Log.d(TAG, "Creation date=", Algorithms.formatTime(doc.getCreationDate().get()));
            doc.setEvents(retrieveEventsFromCalendar(doc.getCreationDate().get()));
            // Each event's categories are also copied onto the image as categories; the video path
            // does not do this.
            for (EventData e : doc.getEvents()) {
                Log.d(TAG, "Adding category:", e.getCategories());
                doc.addCategory(e.getCategories());
            }
            Log.d(TAG, "End image processing");
        }
        return doc;
    }

    private MediaDoc process_video(VideoMediaDoc doc) {
        Preconditions.checkNotNull(mContextResover, "Context resolver cannot be null");

        if (doc.getCreationDate().isPresent()) {
            Log.d(TAG, "Begin video processing...", doc.getClass().getSimpleName());
            Log.d(TAG, "Creation date=", Algorithms.formatTime(doc.getCreationDate().get()));
            doc.setEvents(retrieveEventsFromCalendar(doc.getCreationDate().get()));
            Log.d(TAG, "End video processing");
        }
        return doc;
    }

    /**
     * Runs the calendar query for the given instant and builds one EventData per row. Each holds
     * its id, a content URI formed by appending the id to the events URI, and a trimmed title.
     * Returns an empty list, not null, when nothing matches or the provider returns no cursor.
     */
    private ArrayList<EventData> retrieveEventsFromCalendar(long dateTime) {
        Cursor cursor = null;
        ArrayList<EventData> events = new ArrayList<>();

        String creationDate = String.valueOf(dateTime);

        String[] args = {
                creationDate,
                creationDate
        };

        try {
            cursor = mContextResover.query(Events.CONTENT_URI, CALENDAR_PROJECTION,
                    CALENDAR_SELECTION, args, null);

            if (cursor != null && cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    EventData event = new EventData();

                    event.setId(cursor.getLong(0));
                    Uri uri = ContentUris.withAppendedId(Events.CONTENT_URI, event.getId());
                    event.setUri(uri);
                    // A null title becomes an empty string so that trim cannot throw.
                    String title = Strings.nullToEmpty(cursor.getString(1)).trim();
                    event.setTitle(title);
                    events.add(event);

                    if (events.size() >= MAX_EVENTS_SUPPORTED) {
                        Log.d(TAG, " Beaking out");
                        break;
                    }
                }
            }
        } finally {
            // Closing in finally releases the cursor even if reading a row throws.
            if (cursor != null && (!cursor.isClosed())) {
                cursor.close();
            }
        }
        Log.d(TAG, "Number of found events = [", events.size(), "]");
        return events;
    }

    @Override
    public void initialize() {
    }

    @Override
    public Object process(Object data) {
        Object o = null;
        if (data instanceof ImageMediaDoc) {
            o = this.process_image((ImageMediaDoc) data);
        } else if (data instanceof VideoMediaDoc) {
            o = this.process_video((VideoMediaDoc) data);
        } else if (data instanceof Document) {
            // The creation time comes from the document's numeric date field. A document without
            // that field gets an empty Bundle, and any other input type yields null.
            Document lucenedoc = (Document) data;
            IndexableField iF = lucenedoc.getField("date");
            o = new Bundle();
            if (iF != null) {
                long creationDate = iF.numericValue().longValue();
                ArrayList<EventData> eventDataList = retrieveEventsFromCalendar(creationDate);
                ArrayList<String> eventList = new ArrayList<>();
                for (EventData e : eventDataList) {
                    String title = e.getTitle();
                    String uri = e.getUri().toString();
                    String event = uri + " " + title;
                    eventList.add(event);
                }
                ((Bundle)o).putStringArrayList("EVENT_LIST", eventList);
            }
        }
        return o;
    }

    @Override
    public void release() {
    }

    /**
     * The constant is consistent with the base equals, which treats any two instances of the same
     * class as equal, so a set holds at most one CalendarEventExtractor.
     */
    @Override
    public int hashCode() {
        return 13;
    }
}
