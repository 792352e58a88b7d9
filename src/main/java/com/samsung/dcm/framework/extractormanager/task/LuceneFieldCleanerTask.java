/*
 * Rewrites indexed media documents so their calendar-event fields list only events that still
 * exist, once the calendar provider's data has been cleared. It acts only when the package name
 * matches CALENDAR_PROVIDER; any other package does nothing. internalRun opens a MediaStore client
 * and an NRT searcher, then resync pages through non-deleted storage documents and hands each one
 * that carries the event field to cleanDoc. cleanDoc checks every stored "<uri> <title>" entry
 * against the calendar provider, rebuilds the event and category fields from the entries that
 * pass, and writes the document back. If the index generation has moved since the searcher was
 * opened, it refreshes and cleans the newest copy once more; the finally block in internalRun
 * releases the searcher and the client on every path.
 */
package com.samsung.dcm.framework.extractormanager.task;

import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;
import android.provider.MediaStore;

import com.google.common.base.Preconditions;
import com.samsung.commons.Log;
import com.samsung.dcm.framework.configuration.DCMConfig;
import com.samsung.dcm.framework.configuration.DCMServiceLocator;
import com.samsung.dcm.framework.configuration.DcmTransport;
import com.samsung.dcm.framework.exceptions.LuceneException;
import com.samsung.dcm.framework.exceptions.SearchingException;
import com.samsung.dcm.framework.indexer.utils.DocumentsUtils;
import com.samsung.dcm.framework.lucene.DCMIndexSearcher;
import com.samsung.dcm.framework.lucene.DCMNRTManager;
import com.samsung.dcm.framework.utils.DCMUtilities;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;

import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.StoredField;
import org.apache.lucene.document.StringField;
import org.apache.lucene.document.TextField;
import org.apache.lucene.facet.taxonomy.CategoryPath;
import org.apache.lucene.index.IndexableField;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.NumericRangeQuery;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.TopDocs;

public class LuceneFieldCleanerTask extends DCMTask {

    private static final String TAG = LuceneFieldCleanerTask.class.getSimpleName();
    private final Context mContext;
    private final ContentResolver mContentResolver;
    private final DcmTransport mTransport;
    private final DCMNRTManager mNRTManager;

    /**
     * Generation of the searcher taken in createLuceneReader, passed to update so cleanDoc can
     * tell whether the index changed underneath it; reset to 0 on release.
     */
    private long mNRTSearcherId;
    private ContentProviderClient mMediaStoreClient;

    /**
     * Upper bound on events written back into one document; cleanDoc stops adding when the count
     * reaches it.
     */
    private static final int MAX_EVENTS_SUPPORTED = 25 ;
    private static final String CALENDAR_PROVIDER = "package:com.android.providers.calendar" ;
    private String mPackage = null ;

    private DCMIndexSearcher mNRTIndexSearcher = null ;


    /**
     * Entry 0 is a substring used to drop category paths, entry 1 names the field holding "<uri>
     * <title>" values to recheck, and entries 1 onward are removed from the rewritten copy, so at
     * least two entries are required or get(1) throws.
     */
    ArrayList<String> mRemoveField = new ArrayList<String>();

    public LuceneFieldCleanerTask(Context context , String package_name , ArrayList<String> fields_to_remove) {
        mContext = Preconditions.checkNotNull(context, "DatabaseRebuilderTask needs context");
        mContentResolver = mContext.getContentResolver();
        Preconditions.checkNotNull(mContentResolver, "ContentResolver cannot be null");
        final DCMConfig config = DCMServiceLocator.get(DCMConfig.class);
        Preconditions.checkNotNull(config, "Config cannot be null");
        mTransport = config.getTransport();
        mNRTManager = mTransport.getNRTManager();
        mPackage = package_name ;
        mRemoveField.clear();
        // The caller's list is copied element by element, so later changes to it do not reach this
        // task; a null list throws NullPointerException here.
        mRemoveField.addAll(fields_to_remove);
    }

    @Override
    protected void internalRun() throws Exception {
        mMediaStoreClient = mContentResolver
                .acquireContentProviderClient(MediaStore.Files.getContentUri("external"));

        try {
            createLuceneReader();
            resync();
        } finally {
            releaseLuceneReader();
            if (mMediaStoreClient != null) {
                mMediaStoreClient.release();
                mMediaStoreClient = null;
            }
            // Clears this thread's scratch document so a pooled thread does not keep the last
            // rewritten document's fields after the task ends.
            auxDoc.remove();
        }
    }

    private boolean createLuceneReader() throws IOException, LuceneException {
            mNRTIndexSearcher = mNRTManager.getDCMIndexSearcher();
            // Captured once per run; every update in cleanDoc is checked against this generation.
            mNRTSearcherId  = mNRTIndexSearcher.getGenerationId();
            Log.i(TAG, "createLuceneReader done");
        return true ;
    }

    /**
     * One reusable Document per thread, cleaned before each use; the retry in cleanDoc reads the
     * "uri" field before recursing because the recursive call cleans and refills this same
     * instance.
     */
    private static ThreadLocal<Document> auxDoc = new ThreadLocal<Document>() {
        @Override
        protected Document initialValue() {
            return new Document();
        }
    };

    private void resync() {
            if(mPackage.equalsIgnoreCase(CALENDAR_PROVIDER))
            {
                Log.i(TAG, "calendar storage clear data resync case" );
                ScoreDoc lastscoreDoc = null;
                BooleanQuery query = DCMUtilities.getStorageQuery();
                // Restricts the storage query to documents whose "deleted" value is exactly 0.
                query.add(NumericRangeQuery.newIntRange("deleted",
                        0, 0, true, true),
                    BooleanClause.Occur.MUST);
                try {
                do {
                        TopDocs topDocs = mNRTIndexSearcher.searchAfter(lastscoreDoc, query,
                                null, 1000, null);
                        Log.i(TAG, "topDocs hits =",topDocs.totalHits);
                        // Reset so that an empty page leaves it null and ends the loop.
                        lastscoreDoc = null;
                        for (ScoreDoc scoreDoc : topDocs.scoreDocs) {
                            Document doc = mNRTIndexSearcher.getDoc(scoreDoc.doc, null);
                            if(null != doc.getField(mRemoveField.get(1)))
                            {
                                cleanDoc(doc,mNRTSearcherId) ;
                            }
                            lastscoreDoc = scoreDoc ;
                        // Checked after each hit; returning here still runs the release steps in
                        // internalRun's finally block.
                        if (isFinishedNow()) {
                            return;
                        }
                        }
                        // totalHits counts all matches, not this page, so fewer than 1000 means
                        // one page covered everything: 600 hits stop after one page, while 2500
                        // run pages of 1000, 1000 and 500, then an empty page ends the loop.
                        if(topDocs.totalHits < 1000) {
                                lastscoreDoc = null;
                        }
                    } while (lastscoreDoc != null);
                } catch (IOException ex) {
                    Log.throwable(TAG,"Exception",ex);
                } catch (SearchingException ex) {
                    Log.throwable(TAG,"SearchingException",ex);
                }

            }
    }

    private void cleanDoc(Document doc , long searchId) {
        int event_count = 0 ;
        ArrayList<String> mExistingcategories = new ArrayList<String>();
        HashSet<String> mUniqueFinalCatogories = new HashSet<String>();
        ArrayList<CategoryPath> mFacetCateogries = new ArrayList<CategoryPath>();
        HashSet<String> eventsToAdd = new HashSet<String>();
        // Assumes every matched document has a "date" field with a Long numeric value.
        Long event_date = (Long) doc.getField("date").numericValue();
        IndexableField [] uriList = doc.getFields(mRemoveField.get(1));

        for (IndexableField uri :uriList )
        {
            String uri_string = uri.stringValue() ;
            // "<event uri> <event title>", the title may contain spaces
            String [] eventUri_string = uri_string.split(" ", 2) ;
            Uri eventUri = Uri.parse(eventUri_string[0]);
            // Each entry must contain a space, or the split yields one element and this index
            // throws.
            String event_title = eventUri_string[1] ;
            EventInDb event_object =  validateEventUri(eventUri) ;
            // Kept only if the id still exists, the title matches ignoring case and the date falls
            // inside the event window; for example, date 1500 with start 1000 and end 2000 passes.
            if(null != event_object && event_title.equalsIgnoreCase(event_object.eventTitle)
                    && event_date >= event_object.startTime &&
                    event_date <= event_object.endTime ) {
                eventsToAdd.add(uri_string) ;
            }
        }

        Document newdoc = auxDoc.get();
        DocumentsUtils.cleanDocumentContent(newdoc);
        // Fills the scratch document with a copy of the hit and collects the hit's category paths
        // into mExistingcategories.
        DCMUtilities.getCopyOfCurrentDoc(doc,
              mExistingcategories,newdoc,true) ;
        // Starts at 1 because entry 0 is a category filter, not a field name.
        for (int field = 1 ; field < mRemoveField.size() ;field++)
        {
            newdoc.removeFields(mRemoveField.get(field));
        }

        Iterator<String> iterator = mExistingcategories.iterator();
        while (iterator.hasNext()) {
           // Substring test, so any path that merely contains entry 0 anywhere is dropped too.
           if(iterator.next().contains(mRemoveField.get(0)))
           {
               iterator.remove();
           }
        }

        // The set removes duplicate paths before the event categories are added.
        mUniqueFinalCatogories.addAll(mExistingcategories);
        for (String  fulluri : eventsToAdd ) {
            int indexof = fulluri.indexOf(" ");
            // Everything after the first space is the title; an entry whose only space is at index
            // 0 is skipped and not counted.
            if(indexof > 0) {
            mUniqueFinalCatogories.add("root_calendar_event;" +
                    fulluri.substring(indexof +1));

            newdoc.add(new StringField("calendar_event",
                    fulluri.substring(indexof +1).toLowerCase(),
                    Field.Store.YES));
            newdoc.add(new TextField("event_uri", fulluri,
                    Field.Store.YES));
            event_count++ ;
            }
            // Tested after every entry, so at most 25 events are added even when more passed
            // validation.
            if(event_count == MAX_EVENTS_SUPPORTED) {
                Log.i(TAG, "Events supported = " , MAX_EVENTS_SUPPORTED);
                break ;
            }
        }
          // The copied "categories" fields are always replaced by the set, so an empty set leaves
          // none.
          updateCategorgyForFacet(mUniqueFinalCatogories,mFacetCateogries, newdoc) ;
        try {
            long newid = mNRTManager.update(newdoc, mFacetCateogries, searchId, false);
            // A different generation means the index changed after this task's searcher was
            // opened.
            if (newid != searchId) {
            Log.i(TAG, " race condition" );
            DCMIndexSearcher dcmIndexSearcher = null;
            ArrayList<Document> doclist = new ArrayList<Document>();
            try {
                // Refreshes so the new searcher sees the latest copy of this uri, then cleans the
                // first match again using Long.MAX_VALUE as the generation.
                mNRTManager.maybeRefreshBlocking();
                dcmIndexSearcher = mNRTManager
                        .getDCMIndexSearcher();

                doclist.clear();
                DCMUtilities.fetchLuceneDocsForUri(dcmIndexSearcher,
                        newdoc.getField("uri").stringValue(),
                        doclist);
                if (!doclist.isEmpty()) {
                    cleanDoc(doclist.get(0),Long.MAX_VALUE) ;
                }
            } catch (IOException e) {
                Log.throwable(TAG,"Calendar race update ",e);
            } finally {
                if (dcmIndexSearcher != null) {
                    // Releases only the refreshed searcher; the task's own searcher stays open
                    // until releaseLuceneReader.
                    dcmIndexSearcher.release();
                }
            }
          }
        } catch (LuceneException e) {
            Log.throwable(TAG,"Calendar update ", e);
        }
    }

    private void updateCategorgyForFacet(HashSet<String> existingCategories,
            ArrayList<CategoryPath> categories, Document newDoc) {
        // Removes the copied category fields before writing the set.
        newDoc.removeFields("categories");
        if(existingCategories.size() > 0) {
            for (String category : existingCategories) {
                // Splits on ';' into path components, so "root_calendar_event;Team sync" becomes a
                // two-level path; a title containing ';' adds more levels.
                categories.add(new CategoryPath(category.split(";")));
                newDoc.add(new StoredField("categories", category));
            }
        }
    }

    /**
     * Returns null when the id is missing or deleted. A failed query is thrown on, so no event is
     * taken for gone while the provider cannot answer. For example, ".../events/42" queries
     * _id = 42.
     */
    private EventInDb validateEventUri(Uri eventUri) {
        // A last segment that is not numeric makes parseId throw; that exception is logged and
        // rethrown below.
        long id = ContentUris.parseId(eventUri);
        String idAsString = String.valueOf(id);
        String[] args = new String[] { idAsString };
        // Column order sets the indices read below: 0 start, 1 end, 2 title.
        final String[] CALENDAR_PROJECTION = { "dtstart", "dtend", "title"};
        Cursor c = null;
        EventInDb eventObject = null ;
        try {
            c = mContentResolver.query(CalendarContract.Events.CONTENT_URI, CALENDAR_PROJECTION,
                    "_id = ? AND deleted = 0", args, null);
            // The resolver gives null when the provider is not there to answer.
            if (c == null) {
                throw new IllegalStateException("Calendar provider unavailable");
            }
            if (c != null && c.getCount() > 0 && c.moveToNext()) {
                // Compared as the index stores it: trimmed, and empty for an untitled event.
                eventObject = new EventInDb(c.getLong(0), c.getLong(1), c.isNull(2) ? "" : c.getString(2).trim()) ;
            }
        } catch (Exception e1) {
            Log.throwable(TAG, "Exception: Validate Event Uri", e1);
            // resync catches only IOException and SearchingException, so this ends the whole run,
            // while internalRun's finally still releases the searcher and client.
            throw e1;
        } finally {
            if (c != null && !c.isClosed()) {
                c.close();
            }
        }
        return eventObject;
    }

    private boolean releaseLuceneReader() throws IOException{
        // A second call does nothing, since the field is nulled after release.
        if (mNRTIndexSearcher != null) {
            mNRTIndexSearcher.release();
            mNRTIndexSearcher = null;
            mNRTSearcherId = 0;
            Log.i(TAG, "releaseLuceneReader done");
        }
       return true ;
    }

    /**
     * Start and end are the provider's dtstart and dtend values, compared directly with the
     * document's "date" value.
     */
    private static class EventInDb {
        long startTime;
        long endTime;
        String eventTitle;
        public EventInDb( long sTime ,long eTime, String title) {
            super();
            startTime = sTime ;
            endTime = eTime ;
            eventTitle = title ;
        }
    }
}
