/*
 * Keeps calendar event references in a Lucene index in step with calendar changes. Queued intent
 * bundles name event URIs and an operation; each event is looked up in the calendar provider, and
 * index documents matched by event URI or by date range get pending insert or delete entries.
 * Pending changes build up per document URI in an ordered map that also holds one callback marker
 * per finished bundle, so a listener is told only after the documents queued before its marker are
 * handled. Writing a document rebuilds its event fields and calendar facet categories on a
 * per-thread copy and submits it with the searcher generation it was read at. Waiting bundles take
 * priority over writing, and a generation mismatch makes the write loop start again with a new
 * searcher.
 */
package com.samsung.dcm.framework.extractormanager.task;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.CalendarContract;

import com.google.common.base.Preconditions;
import com.samsung.commons.Log;
import com.samsung.dcm.framework.IntentHandler;
import com.samsung.dcm.framework.configuration.DCMConfig;
import com.samsung.dcm.framework.configuration.DCMServiceLocator;
import com.samsung.dcm.framework.exceptions.LuceneException;
import com.samsung.dcm.framework.indexer.utils.DocumentsUtils;
import com.samsung.dcm.framework.lucene.DCMIndexSearcher;
import com.samsung.dcm.framework.lucene.DCMNRTManager;
import com.samsung.dcm.framework.utils.DCMUtilities;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.StoredField;
import org.apache.lucene.document.StringField;
import org.apache.lucene.document.TextField;
import org.apache.lucene.facet.taxonomy.CategoryPath;
import org.apache.lucene.index.IndexableField;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.NumericRangeQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.TopDocs;

public class CalendarUpdateTask extends DCMTask {

	private static final String TAG = CalendarUpdateTask.class.getSimpleName();

	/**
	 * Operation codes read from each bundle under the CalendarOp key. A bundle without that key
	 * reads as 0, which is a delete.
	 */
	public static final int CALENDAR_EVENT_DELETE = 0;
	public static final int CALENDAR_EVENT_INSERT = 1;
	public static final int CALENDAR_EVENT_TIMING_CHANGED = 2;
	public static final int CALENDAR_EVENT_NAME_CHANGED = 3;

	/** Configuration elements */
	private DCMNRTManager mNRTManager = null;
	private final Context mAppContext ;
	private final ContentResolver mContentResolver;
	/**
	 * Incoming work. addNewBundle may add from other threads, while internalRun drains it one
	 * bundle per loop pass.
	 */
	private final ConcurrentLinkedQueue <CalendarBundle> mConcurrentEventBundles = new ConcurrentLinkedQueue<CalendarBundle> ();
	/**
	 * Pending work in insertion order. A key is either a document URI, mapped to event URI to
	 * "I;title" or "D;title" plus an INSERT_PENDING count, or a marker "intentcallback;<startId>"
	 * with an empty map. Re-putting a key keeps its first position, so a marker still follows
	 * every document queued before it.
	 */
	private final LinkedHashMap<String,LinkedHashMap <String,String> > mDocumentList = new LinkedHashMap<String,LinkedHashMap <String,String> >();
	/**
	 * Listener per start id. Each is removed when it fires, so onFinished or onAborted reaches it
	 * at most once. A repeated start id replaces the earlier listener.
	 */
	@SuppressLint("UseSparseArrays")
	ConcurrentHashMap <Integer , ITaskStatusListener> mConcurrentCallback = new ConcurrentHashMap <Integer , ITaskStatusListener> ();

	private DCMConfig mConfig = null;
	/**
	 * Scratch list for documents fetched by URI; only its first entry is used.
	 * applyPendingEventsToDoc refills it on a generation mismatch.
	 */
	ArrayList<Document> mLuceneDocList = new ArrayList <Document> ();
	Set <String> mNewEvents = null;
	/**
	 * Working collections for one document write. cleanall empties them at the start of each
	 * applyPendingEventsToDoc call and after the run, so nothing carries over from one document to
	 * the next.
	 */
	ArrayList <String> mExistingcategories = new ArrayList <String>();
	/**
	 * Event entries of the document being written, each "eventUri title" as stored in its
	 * event_uri fields.
	 */
	HashSet<String> mEventHashList = new HashSet<String> ();
	HashSet<String> mUniqueFinalCatogories = new HashSet<String> ();
	ArrayList <CategoryPath> mFacetCateogries = new ArrayList <CategoryPath>();
    /**
     * Counts bundles, plus one more for each timing change that yields a delete query. A count of
     * exactly 1 lets addToPendingQueue write a document at once. It is reset to 0 after each run.
     */
    private int mNewIntentsReceived;
    /**
     * Caps both the INSERT_PENDING count per document and the number of events written into one
     * document.
     */
    private static final int MAX_EVENTS_SUPPORTED = 25;
    private static final String CALENDAR_DELIMIER = ";";
    /**
     * Map key holding the pending insert count as a decimal string. It must be removed before a
     * map is applied, because applyPendingEventsToDoc treats every key as an event URI.
     */
    private static final String INSERT_PENDING = "INSERT_PENDING";
    private static final String BASE_CALLBACK_STRING = "intentcallback";

    /**
     * One reusable Document per thread, emptied before each write. beforeInternalRun creates it
     * and afterInternalRun drops it.
     */
    private static ThreadLocal<Document> auxDoc =
            new ThreadLocal<Document>() {
        @Override
         protected Document initialValue() {
            return new Document();
         }
    };

    /**
     * Constructor
     */
    public CalendarUpdateTask () {
        // Preconditions throws a NullPointerException when no DCMConfig is registered, so the task
        // is never built without one.
        mConfig = DCMServiceLocator.get (DCMConfig.class);
        Preconditions.checkNotNull(mConfig, "CalendarHeavyTask needs DCMConfig");
        mAppContext = mConfig.getContext();
        mContentResolver = mAppContext.getContentResolver();
        mNRTManager = mConfig.getTransport().getNRTManager();
        mNewIntentsReceived = 0;

    }
    /**
     *
     * @param intent
     *            Intent to be processed
     */
	public boolean addNewBundle(Bundle intent, int startId, ITaskStatusListener listener) {
		// Queues the bundle with its start id. The listener, if given, gets onFinished when the
		// write phase reaches the bundle's marker, or onAborted if handling the bundle throws.
		// Always returns true.
		mConcurrentEventBundles.add (new CalendarBundle(intent, startId));
		if (listener != null) {
			mConcurrentCallback.put (startId, listener);
		}
		++mNewIntentsReceived;
		return true;
	}

    /**
     * Alternates two phases until both queues are empty: take one bundle and turn its event URIs
     * into pending entries, then, once no bundle waits, write pending documents in order.
     * IOException and LuceneException from the write phase end the run; exceptions while handling
     * a bundle abort only that bundle.
     */
    @Override
    protected void internalRun() throws Exception {
        // Key under which each bundle carries its event URIs as a string list.
        final String uriKey = IntentHandler.ValidData.Ids.toString();

        while (true) {
            // exit if interrupted/done
            Log.i (TAG, "Number of Event URIs to process = [", mConcurrentEventBundles.size(), "]");
            if (isFinishedNow ()) {
                Log.i (TAG, "Thread interrupted, exiting");
                break;
            }

            // get next event to process
            CalendarBundle calendarBundle = mConcurrentEventBundles.peek();
            if (calendarBundle != null) {
                mConcurrentEventBundles.remove (calendarBundle);
                Bundle nextBundle = calendarBundle.getBundle();
                ArrayList <String> events = null;
                events = nextBundle.getStringArrayList (uriKey);
                Exception exception = null;
                try {
                    // Refreshes first, so the queries in updateDocumentList see writes made for
                    // earlier bundles.
                    mNRTManager.maybeRefreshBlocking();
                    if (events != null) {
                        for (String uri : events) {
                            updateDocumentList (Uri.parse (uri), nextBundle);
                        }
                    }
                } catch (final Exception e2) {
                    Log.throwable (TAG, "Exception ", e2);
                    exception = e2;
                } finally {
                    // On success a marker is queued behind every entry this bundle produced. On
                    // failure no marker is added and the listener gets onAborted at once, while
                    // entries already queued for the bundle's earlier URIs stay pending and are
                    // still written.
                    if (exception == null) {
                        mDocumentList.put (BASE_CALLBACK_STRING + CALENDAR_DELIMIER + String.valueOf (calendarBundle.startId), new LinkedHashMap <String, String> (0));
                        Log.i (TAG, "Added Intent = ", calendarBundle.startId);
                    } else {
                        ITaskStatusListener listener = mConcurrentCallback.remove (calendarBundle.startId);
                        if (listener != null) {
                            listener.onAborted (calendarBundle.startId, exception);
                        }
                    }
                }
                // While more bundles wait, all of them are gathered before writing, so changes to
                // one document merge into a single write.
                if (!mConcurrentEventBundles.isEmpty ()) {
                    continue;
                }
            }
            if (isFinishedNow ()) {
                Log.i (TAG, "Exit is requested", " internal run");
                return;
            }

            if (!mDocumentList.isEmpty ()) {
                // Each entry is removed before it is handled, so it is handled once even when the
                // loop breaks right after it.
                Iterator<Map.Entry<String, LinkedHashMap <String,String>>> iterator = mDocumentList.entrySet().iterator();
                int initial_size = mDocumentList.size ();
                DCMIndexSearcher dcmIndexSearcher = null;
                try {
                    dcmIndexSearcher = mNRTManager.getDCMIndexSearcher();
                    while (iterator.hasNext()) {
                        Map.Entry<String, LinkedHashMap <String,String>> entry = iterator
                                .next();
                        iterator.remove();
                        LinkedHashMap<String, String> newEvents = entry.getValue ();
                        boolean reload = false;
                        if (entry.getKey ().contains (BASE_CALLBACK_STRING)) {
                            // callback marker: the intent with this start id is fully processed
                            String []temp = entry.getKey ().split (CALENDAR_DELIMIER);
                            // A marker key that does not split into exactly two parts is dropped
                            // without a callback.
                            if (temp.length == 2) {
                                int startid = Integer.valueOf (temp[1]);
                                ITaskStatusListener listener = mConcurrentCallback.remove (startid);
                                if (listener != null) {
                                    listener.onFinished (startid);
                                }
                                Log.i (TAG, "Processed Intent = ", startid);
                            }
                        } else {
                            // Reads the document's current state from this searcher. A document no
                            // longer found is dropped along with its pending changes.
                            mLuceneDocList.clear ();
                            DCMUtilities.fetchLuceneDocsForUri (
                                    dcmIndexSearcher, entry.getKey(), mLuceneDocList);

                            if (newEvents != null
                                    && !mLuceneDocList.isEmpty()) {
                                // Do final update and remove from list
                                newEvents.remove (INSERT_PENDING);
                                // The write is checked against this searcher's generation. A true
                                // result means the index moved and this searcher is stale.
                                reload = applyPendingEventsToDoc(mLuceneDocList.get(0), newEvents, dcmIndexSearcher.getGenerationId ());
                            }
                            // Stops writing when a bundle arrives or the searcher is stale. The
                            // outer loop then takes bundles first and comes back here with a new
                            // searcher, resuming at the next remaining entry.
                            if (! mConcurrentEventBundles.isEmpty() || reload) {
                                Log.i (TAG, "In between break reload = " , reload);
                                break;
                            }
                        }
                        if (isFinishedNow ()) {
                            Log.i (TAG, "Exit is requested", " processing doc");
                            return;
                        }
                    }
                } catch (final IOException e) {
                    Log.throwable (TAG, "IOException ", e);
                    throw e;
                } catch (final LuceneException e) {
                    Log.throwable (TAG, "LuceneException ", e);
                    throw e;
                } finally {
                    if (dcmIndexSearcher != null) {
                        dcmIndexSearcher.release();
                    }
                    Log.i (TAG, " initial_size = ", initial_size, " pending = ", mDocumentList.size ());
                }
            }
            // The run ends only when no bundle and no pending entry is left.
            if (mDocumentList.isEmpty ()
                    && mConcurrentEventBundles.isEmpty()){
                break;
            }
        }
        // Final refresh, so searches after the run see the last writes.
        mNRTManager.maybeRefreshBlocking();
        return;
    }

    /**
     * Rewrites one document with its pending event changes merged in and submits it. It returns
     * true when the index generation differed from searchid, after a second pass on a newly
     * fetched copy. Keys of newEvents are event URIs and values are "I;title" or "D;title".
     * Example: a stored event_uri "e7 Lunch" with {e7: "I;Brunch"} leaves the single entry "e7
     * Brunch".
     */
    private boolean applyPendingEventsToDoc (Document currentDoc,
                                             final LinkedHashMap <String,String> newEvents,
                                             long searchid ) {
        mNewEvents = newEvents.keySet();
        boolean reloadIndexSearcher = false;

        // An empty map writes nothing and returns false.
        if ((mNewEvents != null) && (mNewEvents.size() > 0)) {
            cleanall ();
            Document newDoc = auxDoc.get ();
            // The per-thread document is emptied and then refilled from currentDoc, so no field of
            // the previous write remains. The existing category list is passed to the copy helper
            // as well and is filtered below.
            DocumentsUtils.cleanDocumentContent (newDoc);
            DCMUtilities.getCopyOfCurrentDoc (currentDoc, mExistingcategories, newDoc, true);
            Log.d(TAG, "applyPendingEventsToDoc URI = " , newDoc.getField ("uri").stringValue());

            // Old event_uri values are read before both event fields are removed. They form the
            // working set that the new changes edit, and both fields are rebuilt from it below.
            IndexableField[] oldEventFields = newDoc.getFields ("event_uri");
            newDoc.removeFields ("calendar_event");
            newDoc.removeFields ("event_uri");
            for (IndexableField event : oldEventFields) {
                mEventHashList.add (event.stringValue ());
            }

            for (String event : mNewEvents) {
                // Process left-right means order will be maintained
                Log.v(TAG, "newEvents Uri = ", event, " data = " , newEvents.get (event));
                // Values are "D;<title>" or "I;<title>", and any other prefix is ignored.
                // INSERT_PENDING must already be removed from the map, as both callers do. The
                // limit keeps an empty title, and a title holding ';', as the second element.
                String[] eventData = newEvents.get (event).split (";", 2);
                // A delete drops the first stored entry for this event URI. The trailing space in
                // the match keeps e7 from matching an entry for e70.
                if (eventData [0].equals ("D")) {
                    for (String oldEvent : mEventHashList) {
                        if (oldEvent.contains (event + " " )) {
                            mEventHashList.remove (oldEvent);
                            // Breaking right after the removal stops iteration, so the set is not
                            // iterated again after it changes.
                            break;
                        }
                    }
                } else if (eventData [0].equals ("I")) {
                    String eventUriValue = event + " " + eventData [1];
                    for (String oldEvent : mEventHashList) {
                        if (oldEvent.contains (event + " ")) {
                            mEventHashList.remove (oldEvent);
                            break;
                        }
                    }
                    mEventHashList.add (eventUriValue);
                }
            }
            // now remove the calendar event categories
            Iterator<String> iterator = mExistingcategories.iterator();
            while (iterator.hasNext()) {
                String category = iterator.next();
                if (category.contains ("root_calendar_event")) {
                    iterator.remove();
                }
            }
            mUniqueFinalCatogories.addAll(mExistingcategories);
            int eventCount = 0;
            // Set iteration order decides which entries fill the 25 slots when there are more.
            // Entries are split at the first space. Example: "e7 Team Lunch" yields the category
            // "root_calendar_event;Team Lunch", the calendar_event value "team lunch", and an
            // unchanged event_uri. An entry with no space, or with a space at position 0, is not
            // written back.
            for (String fullUri : mEventHashList) {
                Log.v(TAG, "applyPendingEventsToDoc URI = " , fullUri);
                int indexof = fullUri.indexOf (" ");
                if (indexof > 0 ) {
                    mUniqueFinalCatogories.add("root_calendar_event"
                                + CALENDAR_DELIMIER
                                + fullUri.substring (indexof + 1) );
                    // Now put the event in lucene doc
                    newDoc.add (new StringField ("calendar_event",
                            fullUri.substring (indexof + 1).toLowerCase (),
                            Field.Store.YES));
                    newDoc.add(new TextField ("event_uri",
                            fullUri,
                            Field.Store.YES));
                    ++ eventCount;
                }
                if (eventCount == MAX_EVENTS_SUPPORTED) {
                    Log.i(TAG, "Events supported = ", MAX_EVENTS_SUPPORTED);
                    break;
                }
            }

            // Rebuilds the categories field and fills mFacetCateogries from the merged set.
            updateCategorgyForFacet (mUniqueFinalCatogories, mFacetCateogries, newDoc);
            long newid;
            try {
                // searchid is the generation the document was read at. A different returned
                // generation means the index moved, so the same changes are applied again to a
                // newly fetched copy.
                newid = mNRTManager.update(newDoc, mFacetCateogries, searchid, false);
                if (newid != searchid) {
                    // race condition
                    reloadIndexSearcher = true;
                    DCMIndexSearcher dcmIndexSearcher = null;
                    try {
                        mNRTManager.maybeRefreshBlocking();
                        dcmIndexSearcher = mNRTManager.getDCMIndexSearcher();
                        mLuceneDocList.clear ();

                        DCMUtilities.fetchLuceneDocsForUri (
                                dcmIndexSearcher, newDoc.getField ("uri").stringValue (), mLuceneDocList);
                        if (!mLuceneDocList.isEmpty()) {
                            // The retry passes Long.MAX_VALUE as the generation and its own result
                            // is not checked. It runs cleanall again and refills the same
                            // per-thread document.
                            applyPendingEventsToDoc(mLuceneDocList.get(0), newEvents, Long.MAX_VALUE);
                        }
                    } catch (IOException e) {
                        // An IOException here is only logged; true is still returned.
                        Log.throwable (TAG, "Calendar race update ", e);
                    } finally {
                        if (dcmIndexSearcher != null) {
                            dcmIndexSearcher.release ();
                        }
                    }
                }
            } catch (LuceneException e1) {
                // A failed update is only logged. The document's pending changes are dropped,
                // because its entry has already been removed from the queue.
                Log.throwable (TAG, "Calendar update ", e1);
            }
        } else {
            Log.i (TAG, "applyPendingEventsToDoc ", "no newEvents");
        }
        return reloadIndexSearcher;
    }

    /**
     * Clears the per-document working collections.
     */
    private void cleanall() {
        mExistingcategories.clear ();
        mEventHashList.clear ();
        mUniqueFinalCatogories.clear ();
        mFacetCateogries.clear ();
    }

    /**
     * @param existingCategories
     * @param categories
     * @param newDoc
     */
    private void updateCategorgyForFacet (
                                     HashSet<String> existingCategories,
                                     ArrayList<CategoryPath> categories,
                                     Document newDoc
    ) {

        //if there are existing categories then store the categories to Lucene Document,
        //split each full path into a CategoryPath and insert into the ArrayList of CategoryPaths

        // remove to the  old fields and add new ones...
        newDoc.removeFields ("categories");
        if (existingCategories.size() > 0) {
            // Each full path, for example "root_calendar_event;Lunch", becomes both a two-level
            // CategoryPath and a stored field. An empty set leaves no "categories" field.
            for (String eachDocCategory : existingCategories) {
                categories.add (
                        new CategoryPath (eachDocCategory.split (CALENDAR_DELIMIER)) ) ;
                newDoc.add(new StoredField("categories", eachDocCategory));
            }
        }
    }

    /**
     * Turns one event URI from a bundle into pending entries. It reads the event's title and time
     * range unless deleting, builds the queries for the operation, and feeds every matching index
     * document to addToPendingQueue. It throws when the provider query returns no cursor.
     */
    private void updateDocumentList(Uri eventUri, Bundle data)
            throws Exception {
        String title = "";
        long start_time = 0, end_time = 0;

        // Bundle.getInt gives 0 when the key is absent, which is handled as a delete.
        int operation = data
                .getInt(IntentHandler.ValidData.CalendarOp.toString());
        Log.d (TAG, "Processing event: ", eventUri, ", operation=", operation);

        // Deletes need no provider lookup, so the title stays empty and both times stay 0.
        if (operation != CALENDAR_EVENT_DELETE) {
            long id = ContentUris.parseId (eventUri);
            Cursor cursor = null;
            final String[] PROJECTION = { CalendarContract.Events.TITLE,
                    CalendarContract.Events.DTSTART,
                    CalendarContract.Events.DTEND,
            };
            // The id comes from ContentUris.parseId, so the selection holds only a number.
            String SELECTION = CalendarContract.Events._ID + " = " + id;
            try {
                cursor = mContentResolver
                        .query (
                                CalendarContract.Events.CONTENT_URI,
                                PROJECTION, SELECTION, null, null);
                if (cursor == null) {
                    Log.w (TAG, "Query returned null; exiting.");
                    throw new Exception ("No data in cursor");
                }

                Log.d (TAG, "Processing Event; Cursor size: ", cursor.getCount());

                // get all results
                if (cursor.moveToFirst()) {
                    // An untitled event has a null title and is kept with an empty one.
                    title = cursor.isNull(0) ? "" : cursor.getString(0).trim();
                    start_time = cursor.getLong(1); // start of range
                    end_time = cursor.getLong(2); // end of range
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        ProcessingContext calendarContext = new ProcessingContext(0,
                start_time, end_time, eventUri, title);

        Calendar time = Calendar.getInstance();
        // Both ends of the range are shifted by the local zone offset at the current moment, not
        // at the event time. Example: start 1,000,000,000 ms with offset 7,200,000 ms becomes
        // 992,800,000.
        long offset = time.getTimeZone().getOffset(time.getTimeInMillis()); // ms
        calendarContext.startTime = calendarContext.startTime - offset;
        calendarContext.endTime = calendarContext.endTime - offset;

        // Maps each query to its operation in insertion order, so a delete query runs before its
        // insert query.
        LinkedHashMap<Query, Integer> luceneQueryList = new LinkedHashMap<Query, Integer>();

        //gets the calendar event operation type from intent and prepare a query map
        switch (operation) {

        case CALENDAR_EVENT_DELETE: {
            BooleanQuery query = buildQueryForCalendarUpdate(0, eventUri);
            if (query != null) {
                luceneQueryList.put (query, operation);
            }
            break;
        }
        case CALENDAR_EVENT_INSERT: {
            Query query = buildQueryForCalendarInsert(
                                                calendarContext.currentId
                                               ,calendarContext.startTime
                                               ,calendarContext.endTime
                                               ,false
                                               ,calendarContext.uri);
            if (query != null) {
                luceneQueryList.put (query, operation);
            }
            break;
        }
        // A timing change removes the event from documents that still list it, then adds it to
        // documents dated within the new range. The extra count keeps addToPendingQueue from
        // writing directly, so both parts merge in one pending entry.
        case CALENDAR_EVENT_TIMING_CHANGED: {
            BooleanQuery query = buildQueryForCalendarUpdate(0, eventUri);
            if (query != null) {
                luceneQueryList.put (query, CALENDAR_EVENT_DELETE);
                ++mNewIntentsReceived;
            }
        }
        // falls through: a timing change is a delete followed by an insert
        case CALENDAR_EVENT_NAME_CHANGED: {
            // A rename queues only inserts, because an insert replaces the stored entry of the
            // same event with the new title.
            Query query = buildQueryForCalendarInsert(
                                                calendarContext.currentId
                                               ,calendarContext.startTime
                                               ,calendarContext.endTime
                                               ,false
                                               ,calendarContext.uri);
            if (query != null) {
                luceneQueryList.put (query, CALENDAR_EVENT_INSERT);
            }
            break;
        }
        // Any other code builds no query, so nothing is queued for this URI.
        default: {
            Log.e (TAG, "Unhandled calendar event " + operation);
        }

        }

        int op = 0;
        ScoreDoc lastScoreDoc = null;
        DCMIndexSearcher dcmIndexSearcher = null;
        try {
            dcmIndexSearcher = mNRTManager.getDCMIndexSearcher();
            // Generation at which all matched documents are read. It is stored with each write so
            // a concurrent change can be detected.
            long searchid = dcmIndexSearcher.getGenerationId();
            Iterator<Map.Entry<Query, Integer>> queryiterator = luceneQueryList
                    .entrySet().iterator();
            while (queryiterator.hasNext()) {
                Map.Entry<Query, Integer> map = queryiterator.next();
                Query query = map.getKey();
                op = map.getValue();
                // A delete first clears this event from every document already pending, even one
                // this query will not match, so an earlier queued insert of it is cancelled.
                Log.i (TAG, "operation =", op , " query = " , query.toString());

                // whenever delete then first remove it from existing list
                if (op == CALENDAR_EVENT_DELETE) {
                	// apply delete to existing lucene doclist
                	applyDeleteToExistingQueue(calendarContext);
                }

                // Pages through all hits 1000 at a time. A full page asks for the next page after
                // its last hit, and a shorter page ends the loop. Example: 2,300 hits are read as
                // 1000, 1000 and 300. lastScoreDoc is null again on exit, so the next query starts
                // from its first hit.
                do {
                    TopDocs topDocs = dcmIndexSearcher.searchAfter (lastScoreDoc
                            , query , null , 1000 , null);
                    Log.i (TAG, "topDocs hits= ", topDocs.totalHits);
                    lastScoreDoc = null;
                    for (ScoreDoc scoreDoc : topDocs.scoreDocs) {

                        Document currentDoc = dcmIndexSearcher.getDoc (scoreDoc.doc, null);
                        // Hits are keyed by their uri field, so several hits for one URI share one
                        // pending map.
                        addToPendingQueue (currentDoc, searchid, currentDoc.getField ("uri").stringValue (), op, calendarContext);
                        lastScoreDoc = scoreDoc;
                        // Returning here leaves the remaining hits unqueued; the finally block
                        // still releases the searcher.
                        if (isFinishedNow ()) {
                            Log.i (TAG, "Exit is requested", " updateDocumentList");
                            return;
                        }
                    }
                    if (topDocs.scoreDocs.length < 1000) {
                        lastScoreDoc = null;
                    }
                } while (lastScoreDoc != null);
            }
        } finally {
            if (dcmIndexSearcher != null) {
                dcmIndexSearcher.release();
            }
        }
    }

    /**
     * Removes the given event from every pending document entry.
     * @param calendarContext
     */
    private void applyDeleteToExistingQueue (ProcessingContext calendarContext) {
        // Markers have empty maps and are passed over unchanged. Only a removed "I;" value lowers
        // the count; for example, INSERT_PENDING "3" with a pending insert of this event becomes
        // "2". A removed "D;" value leaves the count as it is.
        Iterator<Map.Entry<String, LinkedHashMap <String,String>>> iterator = mDocumentList.entrySet().iterator();
        while (iterator.hasNext ()) {
            Map.Entry <String, LinkedHashMap<String, String>> entry = iterator.next();
            if (entry != null) {
                LinkedHashMap <String,String> docData = entry.getValue();
                int oldcount = 0;
                if (docData.containsKey (INSERT_PENDING)) {
                    oldcount = Integer.valueOf (docData.get (INSERT_PENDING));
                }
                String oldValue = docData.remove (calendarContext.uri.toString ());
                if (oldValue != null && oldValue.contains ("I" + CALENDAR_DELIMIER)) {
                    Log.d (TAG, "applyDeleteToExistingQueue removed = " , oldValue);
                    docData.put (INSERT_PENDING, String.valueOf( oldcount - 1));
                }
            }
        }

    }

    /**
     * @param currentDoc
     * @param searchid
     * @param uri_id
     * @param op
     */
    private void addToPendingQueue(
                                   Document currentDoc,
                                   long searchid,
                                   String uri_id,
                                   int op,
                                   ProcessingContext calendarContext) {

        // Merges into the document's existing pending map if there is one. A new map is not in
        // mDocumentList until it is put below.
        LinkedHashMap <String,String> oldData = mDocumentList.get (uri_id);
        if (oldData == null) {
            oldData = new LinkedHashMap <String,String> ();
        }

        switch (op) {
        case CALENDAR_EVENT_DELETE: {
            updateBundleForDelete (uri_id, calendarContext, oldData);
            break;
        }
        case CALENDAR_EVENT_INSERT: {
            updateBundleForInsert(uri_id, calendarContext, oldData);
            break;
        }
        default:
            break;
        }

        // No need to Put if size is 1
        if ((mNewIntentsReceived == 1)
                && !mDocumentList.containsKey(uri_id)) {
            // With exactly one intent counted and no pending entry for this document, the change
            // is written at once from the document as read at searchid, instead of waiting in
            // mDocumentList.
            Log.d(TAG, "Only one intent received", " direct update");
            oldData.remove(INSERT_PENDING);
            applyPendingEventsToDoc(currentDoc, oldData, searchid);
        } else {
            // Putting an existing key keeps its original position in the order.
            mDocumentList.put (uri_id, oldData);
        }
    }

    private boolean updateBundleForDelete (
                                           String uri_id,
                                           ProcessingContext calendarContext,
                                           LinkedHashMap <String,String> oldData
                                          ) {
        // A later value for the same event overwrites an earlier one. The title is empty for
        // deletes, because no provider lookup is done for them.
        oldData.put (calendarContext.uri.toString(), "D" + CALENDAR_DELIMIER + calendarContext.title);
        return true;
    }

    private boolean updateBundleForInsert (
                                           String uri_id,
                                           ProcessingContext calendarContext,
                                           LinkedHashMap <String,String> oldData
                                          ) {
        boolean added = false;
        int oldcount = 0;
        if (oldData.containsKey (INSERT_PENDING)) {
            oldcount = Integer.valueOf (oldData.get (INSERT_PENDING));
        }
        // Only 25 insert is supported
        if (oldcount < MAX_EVENTS_SUPPORTED) {
            oldData.put (calendarContext.uri.toString (), "I" + CALENDAR_DELIMIER + calendarContext.title);
            oldData.put (INSERT_PENDING, String.valueOf ( oldcount + 1));
            added = true;
        } else {
            Log.d(TAG, "updateBundleForInsert limit for insert =  " , oldcount);
        }
        return added;
    }

    /**
     * Invoked before internalRun()
     */
    @Override protected void beforeInternalRun() {
        // Creates this thread's working document before the loop starts.
        android.os.Process.setThreadPriority(HEAVY_TASK_PRIORITY);
        auxDoc.get();
    }

    /**
     * Resets the intent counter and working state after the run.
     */
    @Override protected void afterInternalRun() {
        // Resetting the counter lets the next run's first bundle use the direct-write path again.
        mNewIntentsReceived = 0;
        cleanall ();
        auxDoc.remove();
        super.afterInternalRun();
    }

    /**
     * This will build a query string to build a filter
     * @param uri
     *            Uri to filter
     * @return query matching non-deleted documents linked to the event
     */
    private static BooleanQuery buildQueryForCalendarUpdate (int currentId, Uri uri) {
        // Matches undeleted documents whose event_uri field holds the event URI as a term.
        BooleanQuery query = new BooleanQuery();
        Query atomicQueryUri = new TermQuery(new Term ("event_uri", uri.toString()));
        query.add(atomicQueryUri, BooleanClause.Occur.MUST);
        Query atomicQueryDate = NumericRangeQuery.newIntRange(
                "deleted", Integer.valueOf(0), Integer.valueOf(0), true,
                true);
        query.add(atomicQueryDate, BooleanClause.Occur.MUST);
        return query;
    }

    /**
     * This will build a query string to build a filter
     * @param start
     * @param end
     * @param checkEventUri
     * @param uri
     *            Uri to filter
     * @return query matching non-deleted documents dated within the event range
     */
    private static Query buildQueryForCalendarInsert(int currentId,
            long start, long end, boolean checkEventUri, Uri uri) {
        // checkEventUri is false at both call sites, so only the date and deleted clauses apply:
        // documents whose date lies between start and end, with both ends inclusive.
        BooleanQuery query = new BooleanQuery();
        if (checkEventUri) {
            Query atomicQueryUri = new TermQuery(new Term("event_uri", uri.toString()));
            query.add(atomicQueryUri, BooleanClause.Occur.MUST_NOT);
        }
        {
            NumericRangeQuery<Long> atomicQueryDate = NumericRangeQuery.newLongRange(
                    "date", Long.valueOf(start), Long.valueOf(end),
                    true, true);
            query.add(atomicQueryDate, BooleanClause.Occur.MUST);
        }

        // deleted must be exactly 0, the same rule the update query uses.
        Query atomicQueryDeleted = NumericRangeQuery.newIntRange(
                "deleted", Integer.valueOf(0), Integer.valueOf(0), true,
                true);
        query.add(atomicQueryDeleted, BooleanClause.Occur.MUST);
        return query;
    }

    /**
     * Reports only queued bundles, not pending document writes.
     */
    public boolean isEmpty () {
        return mConcurrentEventBundles.isEmpty();
    }

    /**
     * Event data for one URI, with its times already shifted by the zone offset in
     * updateDocumentList.
     */
    private static class ProcessingContext {
        int currentId = 0;
        long startTime = 0;
        long endTime = 0;
        Uri uri = null;
        String title = null;

        public ProcessingContext (int currentId, long startTime, long endTime, Uri uri, String title) {
            this.currentId = currentId;
            this.startTime = startTime;
            this.endTime = endTime;
            this.uri = uri;
            this.title = title;
        }

        @Override
        public String toString () {
            return "ProcessingContext<curId=" + currentId + ", startTime=" + startTime + ", endTime=" + endTime + ", uri=" + uri + ", title=" + title + ">";
        }
    }
    /**
     * Pairs a bundle with the start id that keys its listener in mConcurrentCallback and names its
     * marker.
     */
    @SuppressWarnings("unused")
    private static class CalendarBundle {
        private Bundle bundle = null;
        private final int startId;

        public CalendarBundle (Bundle mBundle , int startId) {
            this.bundle = mBundle;
            this.startId = startId;
        }

        Bundle getBundle () {
            return bundle;
        }
    }
}
