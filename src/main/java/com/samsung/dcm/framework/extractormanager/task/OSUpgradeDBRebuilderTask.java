/*
 * Rebuilds the Lucene image index for one storage volume after an OS upgrade, rewriting each
 * indexed document so it carries the media store's current storage, bucket and FAT volume ids.
 * internalRun acquires a media store client and an NRT searcher. The searcher's generation id is
 * kept in a field and used by every update and delete. resyncDBForOSUpgrade then pages through the
 * matching documents in id order, and updateDoc looks each one up by path, either rewriting it
 * through updateLuceneDB or deleting it when the media store has no row for the path. After the
 * pass both resources are freed in release, the index version preference is stored if absent, and
 * for an external SD card a scan-finished action is sent to the framework service.
 */
package com.samsung.dcm.framework.extractormanager.task;

import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import com.google.common.base.Preconditions;
import com.samsung.commons.Log;
import com.samsung.dcm.documents.ImageMediaDoc;
import com.samsung.dcm.framework.IntentHandler;
import com.samsung.dcm.framework.configuration.DCMConfig;
import com.samsung.dcm.framework.configuration.DCMNotifications;
import com.samsung.dcm.framework.configuration.DCMServiceLocator;
import com.samsung.dcm.framework.configuration.DcmTransport;
import com.samsung.dcm.framework.configuration.ExtractorsController;
import com.samsung.dcm.framework.configuration.StorageController;
import com.samsung.dcm.framework.exceptions.LuceneException;
import com.samsung.dcm.framework.exceptions.SearchingException;
import com.samsung.dcm.framework.extractors.CalendarEventExtractor;
import com.samsung.dcm.framework.extractors.Extractor;
import com.samsung.dcm.framework.lucene.DCMIndexSearcher;
import com.samsung.dcm.framework.lucene.DCMNRTManager;
import com.samsung.dcm.framework.utils.DCMUtilities;
import com.samsung.dcm.framework.utils.SystemUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.IntField;
import org.apache.lucene.document.LongField;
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
import org.apache.lucene.search.Sort;
import org.apache.lucene.search.SortField;
import org.apache.lucene.search.TopDocs;

public class OSUpgradeDBRebuilderTask extends DCMTask {
    private ContentResolver mContentResolver = null;
    private Context mContext = null;
    private DcmTransport mTransport = null;
    private DCMNRTManager mNRTManager = null;
    private DCMIndexSearcher mNRTIndexSearcher = null;
    private ContentProviderClient mMediaStoreClient = null;
    /**
     * Selects the second storage_id value matched by MakeStorageQuery and decides whether
     * internalRun sends the scan-finished intent.
     */
    private boolean mIsExternalSDCard = false;
    private int mStorageId = 0;
    /**
     * Generation id of the searcher taken in createLuceneReader; it is passed as searchId to every
     * update and delete so updateLuceneDB can detect a changed index, and release resets it to 0.
     */
    private long mNRTSearcherId;
    
    /**
     * Column positions in DB_OSUPGRADE_PROJECTION (0 is _id, 1 is storage_id, 2 is bucket_id);
     * updateDoc reads cursor rows by these indexes, so the array order and these constants must
     * change together.
     */
    private static final int NO_STORAGE_ID = 1;
    private static final int  NO_BUCKET_ID = 2;
    private static final String [] DB_OSUPGRADE_PROJECTION = new String[] {
		"_id", "storage_id", "bucket_id"};
    /**
     * Field names in the document layout being replaced; updateLuceneDB moves their values to
     * person_names, user_tags and named_location.
     */
    private static final String FIELD_PERSON = "person";
	private static final String FIELD_USER_TAG = "user_tag";
	private static final String FIELD_NAMED_LOCATION = "namedlocation";
    
    public OSUpgradeDBRebuilderTask(Context context, int storageID, boolean isExternalSDCard) {
        // Fails fast with NullPointerException if the context, its content resolver or the
        // registered DCMConfig is null; the NRT manager is taken from the config's transport.
        mContext = Preconditions.checkNotNull(context,"OSUpgradeDBRebuilderTask needs context");
        mStorageId = storageID;
        mIsExternalSDCard = isExternalSDCard;
        mContentResolver = mContext.getContentResolver();
        Preconditions.checkNotNull(mContentResolver, "ContentResolver cannot be null");
        DCMConfig config = DCMServiceLocator.get(DCMConfig.class);
        Preconditions.checkNotNull(config, "Config cannot be null");
        mTransport = config.getTransport();
		mNRTManager = mTransport.getNRTManager();
    }
    
    protected void internalRun () throws Exception {
    	mMediaStoreClient = mContentResolver.acquireContentProviderClient(
                MediaStore.Files.getContentUri("external"));

    	try {
    		/* create Lucene DB reader */
    		createLuceneReader();
    		// The searcher must exist before resyncDBForOSUpgrade pages through it, and the
    		// finally block gives it back even when the resync throws.
    		Log.i(TAG, "resyncDBForOSUpgrade started for storage id" , mStorageId);
    		resyncDBForOSUpgrade();
    	} finally {
    		// Released even when the reader or the resync throws.
    		release();
    	}
        Log.i(TAG, "resyncDBForOSUpgrade finished for storage id " , mStorageId);

        // Records the app's versionName as the index version only when none is stored yet; a
        // missing package is only logged and leaves the value unset.
        String luceneVersion = SystemUtils.getLuceneVersion(this.mContext);
        if(null==luceneVersion){
            try {
                PackageInfo pInfo;
                PackageManager pm = this.mContext.getPackageManager();
                pInfo = pm.getPackageInfo(this.mContext.getPackageName(), 0);
                luceneVersion = pInfo.versionName;
                SystemUtils.setLuceneVersion(this.mContext, luceneVersion);
            } catch (PackageManager.NameNotFoundException e) {
                Log.e(TAG, "Package Name not found:", e.toString());
            }
        }
        // Only an external SD card volume reports that its scan has finished.
        if(mIsExternalSDCard){
            sendIntentForSDScanFinished();
        }
    }

    /**
     * Sends an explicit intent to FrameworkService whose extras nest the request: Origin is
     * DcmController, Operation is PerformAction, and the Data bundle carries the SDScanFinished
     * action plus this task's storage_id.
     */
    void sendIntentForSDScanFinished() {
        Log.i(TAG, "send intent for SD card scan finished for storage id" , mStorageId);
        Intent intent = new Intent("com.samsung.dcm.action.DCM_EXECUTE");
        intent.setClassName("com.samsung.dcm", "com.samsung.dcm.framework.FrameworkService");

        Bundle actionData = new Bundle();
        actionData.putString(IntentHandler.ValidData.Action.toString(), IntentHandler.ValidAction.SDScanFinished.toString());
        actionData.putInt("storage_id", mStorageId);
        
        Bundle extrasBundle = new Bundle();
        extrasBundle.putString(IntentHandler.ValidExtras.Origin.toString(), IntentHandler.ValidOrigins.DcmController.toString());
        extrasBundle.putString(IntentHandler.ValidExtras.Operation.toString(), IntentHandler.OperationType.PerformAction.toString());
        extrasBundle.putBundle(IntentHandler.ValidExtras.Data.toString(), actionData);

        intent.putExtras(extrasBundle);
        mContext.startService(intent);        
    }    

    /**
     * Takes a searcher from the NRT manager and records its generation; the searcher must later be
     * handed back through release. Returns true on every path that completes, and failures surface
     * as exceptions.
     */
    private boolean createLuceneReader() throws IOException, LuceneException {
    	mNRTIndexSearcher = mNRTManager.getDCMIndexSearcher();
		mNRTSearcherId = mNRTIndexSearcher.getGenerationId();

        Log.i(TAG, "createLuceneReader done ", mNRTSearcherId);
    	return true;
    }
   
    /**
     * Matches documents whose storage_id equals mStorageId or equals 1 for an external SD card (0
     * otherwise); the two SHOULD clauses act as an OR. For example, storage 131073 on an SD card
     * matches storage_id 131073 or 1.
     */
    private BooleanQuery MakeStorageQuery(){    	
    	BooleanQuery storageQuery = new BooleanQuery();
    	int storageid1 = mStorageId;
    	int storageid2 = mIsExternalSDCard ? 1: 0;
        Query rangequery1 = NumericRangeQuery.newIntRange("storage_id", 
        							storageid1, storageid1, true, true);
        storageQuery.add(rangequery1, BooleanClause.Occur.SHOULD); 
        Query rangequery2 = NumericRangeQuery.newIntRange("storage_id", 
        							storageid2, storageid2, true, true);
        storageQuery.add(rangequery2, BooleanClause.Occur.SHOULD);
        
        return storageQuery;
    }
    
    private void resyncDBForOSUpgrade() {
    	BooleanQuery query = MakeStorageQuery();
    	// At most 500 hits per page, sorted by the int field id, so that searchAfter can resume
    	// right after the last processed hit.
    	int nMax = 500;
    	ScoreDoc lastscoreDoc = null;
    	TopDocs topDocs;
    	try {
    		Sort sortby = new Sort(new SortField("id", SortField.Type.INT));
    		do {
    			// page through the results until a page comes back empty
    			topDocs = mNRTIndexSearcher.searchAfter(lastscoreDoc, query, null, nMax, sortby);
    	        Log.i(TAG, "Lucene DB update during OS upgrade started for ", topDocs.scoreDocs.length, " docs");
    	        // Reset so that an empty page leaves it null and ends the loop; otherwise it ends
    	        // up holding this page's last hit as the cursor for the next search.
    	        lastscoreDoc = null;
    	        for (ScoreDoc scoreDoc : topDocs.scoreDocs) {
					Document doc = mNRTIndexSearcher.getDoc(scoreDoc.doc, null);
					//Check if db is already updated      
					if (doc.getField("fatvolume_id") != null) {
						// Returning here ends the whole pass at the first rebuilt document it
						// meets, and it also skips clearing the heavy start flag below.
						Log.i(TAG, "Lucene DB is already an upgraded version,", "OS Upgrade stopped");
						return;
					}
					// updateDoc catches its own exceptions, so one failing document does not stop
					// the page.
					updateDoc(doc);
					lastscoreDoc = scoreDoc;
				}
				//Register the Callback
				mNRTManager.addRefreshListener(DCMNotifications.getImageUpdateListner());			
    		} while(lastscoreDoc != null);
    	} catch (OutOfMemoryError oom) {
           // The three caught failures end the paging but still fall through to clearing the heavy
           // start flag; only the early return above skips it.
           Log.throwable(TAG, "OOM exception", oom);
    	} catch (IOException e) {
    		Log.throwable(TAG, "Exception", e);
    	} catch (SearchingException e) {
    		Log.e(TAG, "SearchingException " + e.toString());
    	}
        // Clear the heavy start flag once the rebuild has run.
        SharedPreferences pref = mContext.getSharedPreferences("Pref", Context.MODE_PRIVATE);
        if(pref != null) {
            SharedPreferences.Editor editor = pref.edit();
            if(editor != null) {
                editor.putBoolean(SystemUtils.kKeyHeavyStartFlag, false);
                editor.commit();
                Log.d(TAG, "setHeavySharedPref set as ", false);
            }
        }    
    }
    
    /**
     * Builds a replacement from a copy made by DCMUtilities.getCopyOfCurrentDoc, which also fills
     * categories for the facet update, rewrites ids and renamed fields, and submits it under
     * searchId. The original doc is left untouched, so the collision retry can start again from
     * it.
     */
    private void updateLuceneDB(Document doc, int storageId, int fatVolumeId, long bucketId, long searchId) {
    	Document newDoc;
    	ArrayList<CategoryPath> categories = new ArrayList<CategoryPath>();
    	newDoc = new Document();

		// Values are read from the original before the copy is changed; the sets drop duplicates
		// and order, so each distinct value is written once under its new name.
		Set<String> existingPersonNames = convertToStringSet(doc.getFields(FIELD_PERSON));
		Set<String> existingUserTags = convertToStringSet(doc.getFields(FIELD_USER_TAG));
		Set<String> existingNamedLocation = convertToStringSet(doc
				.getFields(FIELD_NAMED_LOCATION));
        
        DCMUtilities.getCopyOfCurrentDoc(doc, categories, newDoc);
        
		Set<Extractor> extractors = ExtractorsController.getInstance().getLateExtractorsForClass(
                ImageMediaDoc.class);

		// In Lucene, removeField drops only the first field with that name, while removeFields
		// drops every one.
		newDoc.removeField("storage_id");
		newDoc.add(new IntField("storage_id", storageId, Field.Store.YES));

		// adding other fields
		newDoc.removeFields(FIELD_PERSON);
		for (String tag : existingPersonNames) {
			newDoc.add(new StringField("person_names", tag, Field.Store.YES));
		}

		newDoc.removeFields(FIELD_USER_TAG);
		for (String tag : existingUserTags) {
			newDoc.add(new StringField("user_tags", tag, Field.Store.YES));
		}

		newDoc.removeFields(FIELD_NAMED_LOCATION);
		for (String tag : existingNamedLocation) {
			newDoc.add(new StringField("named_location", tag, Field.Store.YES));
		}
		// Each late image extractor gets a marker field named after its class. The marker is
		// "false" when osc_status is 0 and "true" otherwise. Documents without osc_status get none.
		IndexableField oscStatus = newDoc.getField("osc_status");
		if (oscStatus != null && oscStatus.numericValue().intValue() == 0) {
			if (extractors != null) {
				for (Extractor ext : extractors) {
					StringField field = new StringField(ext.getClass().getSimpleName(), "false",
							Field.Store.YES);
					Log.d(TAG, "Plugin", ext.getClass().getSimpleName(), " set as false");
					newDoc.add(field);
				}
			}
		} else if (oscStatus != null) {
			if (extractors != null) {
				for (Extractor ext : extractors) {
					StringField field = new StringField(ext.getClass().getSimpleName(), "true",
							Field.Store.YES);
					Log.d(TAG, "Plugin", ext.getClass().getSimpleName(), " set as true");
					newDoc.add(field);
				}
			}
		}

		// Adding fatvolume_id marks the document as rebuilt, and resyncDBForOSUpgrade stops when
		// it meets a document carrying it. Ids the media store did not supply arrive here as -1
		// from updateDoc.
		newDoc.removeField("bucket_id");
		newDoc.add(new LongField("bucket_id", bucketId, Field.Store.YES));
        newDoc.add(new IntField("fatvolume_id", fatVolumeId, Field.Store.YES));
        
        // Only the calendar extractor runs here; its output replaces calendar_event and event_uri
        // on the new document before the update.
        Set<Extractor> extractorsList = new HashSet<Extractor>();
		extractorsList.add(ExtractorsController.getInstance().getExtractorInstance(
				CalendarEventExtractor.class));
		addDataFromCalendarExtractor(extractorsList, newDoc);
		try {
			long gen = mNRTManager.update(newDoc, categories, searchId, false);
			// A generation other than searchId means the index changed since the read. The update
			// is then retried once after a blocking refresh, from the document as read, so no
			// field is added twice. The retry passes Long.MAX_VALUE, which disables this check,
			// so recursion stops one level deep.
			if(gen != searchId && searchId != Long.MAX_VALUE) {
				Log.d(TAG,"Colision! Reupdating...");
				mNRTManager.maybeRefreshBlocking();
				updateLuceneDB(doc, storageId, fatVolumeId, bucketId, Long.MAX_VALUE);
			}
		} catch (LuceneException e) {
			Log.e(TAG, "Exception " + e.toString());
		}
	}
    
    /**
     * Looks up the document's path in the media store. If any rows come back, their storage_id and
     * bucket_id drive the rewrite, and fatVolumeId is derived from storageId through
     * StorageController. With no rows, the document is deleted by its uri term and id. Any
     * exception is logged and swallowed, so the caller moves on to the next document.
     */
    private void updateDoc(Document doc) {
		Integer id = doc.getField("id").numericValue().intValue();
		String path = doc.getField("path").stringValue();
		Uri external_uri = MediaStore.Files.getContentUri("external");
		Uri uri = Uri.parse(external_uri + "/" + id.toString());
		// update storage id field if it maps with bucket
		int storageId = -1, fatVolumeId = -1;
		long bucketId = -1;
		Cursor cursor = null;

		try {
			cursor = mMediaStoreClient.query(external_uri, DB_OSUPGRADE_PROJECTION,
					"_data = ?", new String[] { path }, null, null);
			// A null cursor counts as no match, so the document is deleted.
			if (null != cursor && cursor.getCount() > 0) {
				// When several rows share the path, later rows overwrite earlier values column by
				// column, and a null column keeps the previous value.
				while (cursor.moveToNext()) {
					if (!cursor.isNull(NO_STORAGE_ID)) {
						storageId = cursor.getInt(NO_STORAGE_ID);
						fatVolumeId = StorageController.getInstController()
								.getFatVolumeId(storageId);
					}
					if (!cursor.isNull(NO_BUCKET_ID)) {
						bucketId = cursor.getLong(NO_BUCKET_ID);
					}
				}
				updateLuceneDB(doc, storageId, fatVolumeId, bucketId, mNRTSearcherId);
			} else {
				// to delete this uri document from lucene db
				Term term = new Term("uri", uri.toString());
				// The delete is tied to the same searcher generation that updates use.
				mNRTManager.deleteDocuments(mNRTSearcherId, term, id);
			}
		} catch (Exception e) {
			Log.throwable(TAG, "Unhandled exception",e);
		} finally {
			if (cursor != null) {
				cursor.close();
				cursor = null;
			}
		}
	}
    
    /**
     * Gives back the searcher and the media store client and clears their fields, so a second call
     * does nothing; it returns true whenever it completes.
     */
    private boolean release() throws IOException {    	
    	if(mNRTIndexSearcher != null) {
    		mNRTIndexSearcher.release();
    		mNRTIndexSearcher = null;
			mNRTSearcherId = 0;

    		Log.i(TAG, "releaseLuceneReader done");
    	}
		if (mMediaStoreClient != null) {
			mMediaStoreClient.release();
			mMediaStoreClient = null;
		}
		return true;
	}
    
	/**
	 * An empty array yields an empty set, and the matching rewrite loop then adds nothing.
	 */
	private Set<String> convertToStringSet(IndexableField[] indexableFields) {
		Set<String> fields = new HashSet<String>();
		for (IndexableField field : indexableFields) {
			fields.add(field.stringValue());
		}
		return fields;
	}
	
	/**
	 * Runs each extractor on the document. When one returns a Bundle containing EVENT_LIST, all
	 * calendar_event and event_uri fields are replaced by the listed events. A present key with a
	 * null list still clears both fields, and results of other types are ignored.
	 */
	private void addDataFromCalendarExtractor(Set<Extractor> extractors, Document document) {
		for (Extractor ext : extractors) {
			Object data = ext.process(document);
			if (data instanceof Bundle) {
				Bundle inBundle = (Bundle) data;
				if (inBundle.containsKey("EVENT_LIST")) {
					ArrayList<String> eventList = inBundle.getStringArrayList("EVENT_LIST");

					document.removeFields("calendar_event");
					document.removeFields("event_uri");

					if (eventList != null) {
						for (int i = 0; i < eventList.size(); i++) {
							String event = eventList.get(i);

							// split the event into uri and title

							int delimPosition = event.indexOf(" ");
							String uri = event.substring(0, delimPosition);
							String title = event.substring(delimPosition + 1);

							// calendar_event keeps the lowercased title as one untokenized term
							// for exact matching, while event_uri is tokenized text keeping the
							// uri and the original title.
							document.add(new StringField("calendar_event", title
									.toLowerCase(), Field.Store.YES));
							document.add(new TextField("event_uri", uri + " " + title,
									Field.Store.YES));
						}
					}
				}
			}
		}

	}
}
