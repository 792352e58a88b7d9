/*
 * Reconciles the Lucene index with the image and video rows of the external MediaStore, then feeds
 * the resulting commands to the DCM controller in batches. internalRun holds one Lucene searcher
 * while a resync pass compares the two stores. That pass deletes stale index entries at once and
 * queues insert, named-place and calendar update commands in mRebuildCmds. After the searcher is
 * released, getNextBatch drains that list 100 at a time, pausing on a latch that finishNow can
 * open early. The outcome is stored with DCMUtilities.setIsRebuildDoneStatus, so a failed or
 * interrupted run is recorded as not done.
 */
package com.samsung.dcm.framework.extractormanager.task;

import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.CalendarContract;
import android.provider.MediaStore;
import android.util.ArrayMap;
import android.util.SparseArray;

import com.google.common.base.Preconditions;
import com.samsung.commons.Algorithms;
import com.samsung.commons.Log;
import com.samsung.dcm.framework.IntentHandler;
import com.samsung.dcm.framework.configuration.DCMConfig;
import com.samsung.dcm.framework.configuration.DCMServiceLocator;
import com.samsung.dcm.framework.configuration.DcmTransport;
import com.samsung.dcm.framework.configuration.ExtractorsController;
import com.samsung.dcm.framework.configuration.StorageController;
import com.samsung.dcm.framework.exceptions.LuceneException;
import com.samsung.dcm.framework.exceptions.SearchingException;
import com.samsung.dcm.framework.extractormanager.Command;
import com.samsung.dcm.framework.extractormanager.CommandFactory;
import com.samsung.dcm.framework.extractormanager.DCMController;
import com.samsung.dcm.framework.extractormanager.DCM_ID;
import com.samsung.dcm.framework.extractormanager.Operation;
import com.samsung.dcm.framework.extractors.CalendarEventExtractor;
import com.samsung.dcm.framework.extractors.Extractor;
import com.samsung.dcm.framework.extractors.NamedPlaceExtractor;
import com.samsung.dcm.framework.lucene.DCMIndexSearcher;
import com.samsung.dcm.framework.lucene.DCMNRTManager;
import com.samsung.dcm.framework.utils.DCMUtilities;
import com.samsung.dcm.framework.utils.SystemUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.lucene.document.Document;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.NumericRangeQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.Sort;
import org.apache.lucene.search.SortField;
import org.apache.lucene.search.TopDocs;

public class DatabaseRebuilderTask extends DCMTask {

	private static final String TAG = DatabaseRebuilderTask.class.getSimpleName();

	/**
	 * Upper bound on commands handed to the controller per loop pass; e.g. 250 queued commands go
	 * out as 100, 100 and 50.
	 */
	private static final int COMMAND_BATCH_SIZE = 100;

	private Context mContext;
	private ContentResolver mContentResolver;
	private DcmTransport mTransport;
	private DCMController mDCMController;
	/**
	 * Created fresh after each executed batch; volatile because finishNow, possibly on another
	 * thread, counts it down to cut the wait short.
	 */
	private volatile CountDownLatch mDBLatch = null;
	private DCMNRTManager mNRTManager;
	private DCMIndexSearcher mNRTIndexSearcher = null;
	/**
	 * Generation id of the searcher taken in createLuceneReader; passed to deleteDocuments during
	 * resync and reset to 0 when the searcher is released.
	 */
	private long mNRTSearcherId;
	private ContentProviderClient mMediaStoreClient;
	/**
	 * _ID is column 0, which is why only the _ID index check in resyncLuceneDB accepts 0 while the
	 * other columns must be above 0.
	 */
	private static final String[] DB_IMAGES_PROJECTION = new String[] { MediaStore.Files.FileColumns._ID, MediaStore.Files.FileColumns.DATA, MediaStore.Files.FileColumns.TITLE, "storage_id",
	    MediaStore.Files.FileColumns.MIME_TYPE };;
	/**
	 * Longest pause after each non-empty batch unless finishNow releases the latch first.
	 */
	private static final long RESYNC_TIMEWAIT_SEC = 5;
	boolean mbFlag = false;

	/**
	 * Chooses the pass in internalRun: true runs only resyncLocation, false runs the full
	 * resyncLuceneDB; resyncLocation sets it back to false after a complete pass.
	 */
	private volatile boolean mbLocationRebuild = false;

	/**
	 * Set by getNextBatch once mRebuildCmds is empty; it keeps the drain loop going and is the
	 * value persisted as the rebuild status in internalRun's finally block.
	 */
	boolean mReBuiltCompleted = false;

	/**
	 * Per-row snapshot of a MediaStore entry kept so later steps can find a row's path and storage
	 * id by its _ID.
	 */
	private static class MediaDBContainer {
		private int mId = 0;
		private String mPath = null;
		private String mTitle = null;
		private int mStorageId = 0;

		MediaDBContainer() {

		}
	}

	/**
	 * Work queue filled by the resync methods and consumed from the front by getNextBatch; cleared
	 * at the start of every run so leftovers never carry over.
	 */
	private ArrayList<Command> mRebuildCmds = new ArrayList<Command>();

	/**
	 * Fails fast through Preconditions if the context, its ContentResolver or the DCMConfig is
	 * null; the controller and NRT manager both come from the config's transport.
	 */
	public DatabaseRebuilderTask(Context context) {
		mContext = Preconditions.checkNotNull(context, "DatabaseRebuilderTask needs context");
		mContentResolver = mContext.getContentResolver();
		Preconditions.checkNotNull(mContentResolver, "ContentResolver cannot be null");
		DCMConfig config = DCMServiceLocator.get(DCMConfig.class);
		Preconditions.checkNotNull(config, "Config cannot be null");
		mTransport = config.getTransport();
		mDCMController = mTransport.getDCMController();
		mNRTManager = mTransport.getNRTManager();
	}

	protected void afterInternalRun() {
		super.afterInternalRun();
	}

	protected void internalRun() {
		try {
			long start = System.currentTimeMillis();
			// Reset per run so a previous run's completion flag cannot end the drain loop before
			// any new command is sent.
			mRebuildCmds.clear();
			mReBuiltCompleted = false;
			// get access to provider for MediaStore(ContentProvider) to query the local storage
			mMediaStoreClient = mContentResolver.acquireContentProviderClient(MediaStore.Files.getContentUri("external"));
			// Without the provider no comparison is possible; this return skips the rebuild status
			// update.
			if (mMediaStoreClient == null) {
				return;
			}
			try {
				// The searcher must exist before either pass, since queryLucene and
				// deleteDocuments both depend on it and its generation id.
				createLuceneReader(); // Create a reader to get connected to lucene DB
				if (mbLocationRebuild) {
					resyncLocation();
				} else {
					resyncLuceneDB(); // resync Lucene DB with Media Store DB
				}

				// release the reader before adding any more data to lucene DB
				releaseLuceneReader();

				long end = System.currentTimeMillis();
				Log.d(TAG, "verifyDatabase Time taken =", (end - start), " ms");

				Log.i(TAG, "Starting media manager do operation");
				SystemUtils.setHeavySharedPref(mContext, false);

				// Runs until the queue has been fully handed out and the task is marked finished;
				// an empty batch after the last real one makes getNextBatch call finishNow, which
				// ends the loop.
				while (!mReBuiltCompleted || !isFinishedNow()) {
					ArrayList<Command> commands = getNextBatch();
					if (commands.size() > 0) {
						for (Command cmd : commands) {
							mDCMController.execute(cmd);
						}
						// Each batch is followed by a wait of up to RESYNC_TIMEWAIT_SEC, so 3
						// batches take up to about 15 seconds unless finishNow opens the latch.
						mDBLatch = new CountDownLatch(1);
						boolean retVal = mDBLatch.await(RESYNC_TIMEWAIT_SEC, TimeUnit.SECONDS);
						if (!retVal)
							Log.i(TAG, "waiting time elapsed before the count reached zero");
					}
				}
			} catch (IOException e) {
				Log.throwable(TAG, "Internal run ", e);
				// An index read failure marks the rebuild incomplete; the finally block then
				// persists false.
				mReBuiltCompleted = false;
			} finally {
				try {
					releaseLuceneReader();
					if (null != mMediaStoreClient) {
						mMediaStoreClient.release();
						mMediaStoreClient = null;
					}
				} catch (IOException e) {
					Log.throwable(TAG, "internal run", e);
				}
				// Runs on success and on IOException, so the stored status always matches
				// mReBuiltCompleted after cleanup.
				DCMUtilities.setIsRebuildDoneStatus(mContext, mReBuiltCompleted);
			}
		} catch (Exception e) { // Handle all other exceptions especially SQLExcetion
			// Any other failure, including one thrown from the finally block or by the interrupted
			// await, is recorded as not done so the rebuild will be attempted again.
			Log.throwable(TAG, "InterruptedException", e);
			// DB Rebuild failed. So, this has to be reperformed
			DCMUtilities.setIsRebuildDoneStatus(mContext, false);
		}
	}

	/**
	 * Opening the latch first lets internalRun stop waiting at once; if no batch has been sent yet
	 * the latch is null and only the base finish runs.
	 */
	public void finishNow() {
		if (mDBLatch != null) {
			mDBLatch.countDown();
		}
		super.finishNow();
	}

	/*
	 * Create a search reader
	 */
	private boolean createLuceneReader() throws IOException, LuceneException {
		// Records the searcher's generation id alongside it; always returns true, errors surface
		// as exceptions.
		mNRTIndexSearcher = mNRTManager.getDCMIndexSearcher();
		mNRTSearcherId = mNRTIndexSearcher.getGenerationId();
		Log.i(TAG, "createLuceneReader done");
		return true;
	}

	/*
	 * Queue named place updates for non-deleted documents that have location data but no named location
	 */
	private void resyncLocation() throws IOException, SearchingException {
		Log.i(TAG, "resyncLocation  ");
		BooleanQuery query = new BooleanQuery();
		Log.i(TAG, "resyncLocation: querying only for documents with deleted = 0");
		// Unlike resyncLuceneDB this pass does not filter by storage_id, so documents on any
		// volume are checked.
		NumericRangeQuery<Integer> atomicquery = NumericRangeQuery.newIntRange("deleted", 0, 0, true, true);
		query.add(atomicquery, BooleanClause.Occur.MUST);

		ScoreDoc lastscoreDoc = null;
		Set<Integer> luceneIdList = null;
		ArrayList<Integer> mediaStoreIdList = new ArrayList<Integer>();
		SparseArray<Document> luceneDocsList = null;
		// Only the location list is wanted here; the null id and document collections make
		// queryLucene skip them.
		queryLucene(lastscoreDoc, query, luceneIdList, luceneDocsList, mediaStoreIdList);
		Log.i(TAG, "No of Location data to be added: ", mediaStoreIdList.size());
		Uri external_uri = MediaStore.Files.getContentUri("external");
		CommandFactory commandFactory = new CommandFactory(ExtractorsController.getInstance());
		Set<Extractor> extractors = new HashSet<Extractor>();
		extractors.add(ExtractorsController.getInstance().getExtractorInstance(NamedPlaceExtractor.class));
		// Each id with coordinates but no named location becomes a low-priority update run only
		// through NamedPlaceExtractor.
		for (int i = 0; i < mediaStoreIdList.size(); i++) {
			if (isFinishedNow()) {
				return;
			}
			Uri locationUri = Uri.parse(external_uri + "/" + String.valueOf(mediaStoreIdList.get(i)));
			Command updateCmd = commandFactory.createUpdateCommand(new DCM_ID(locationUri), extractors, Operation.Priority.LOW);
			Bundle bundle = new Bundle();
			// The Fields entry carries an empty bundle, unlike the calendar pass which puts its
			// CALENDAR_RESYNC flag there.
			bundle.putBundle(IntentHandler.ValidData.Fields.toString(), new Bundle());
			updateCmd.setData(bundle);
			mRebuildCmds.add(updateCmd);
		}
		// Not reached when the task stops early, so an interrupted location pass stays requested.
		mbLocationRebuild = false;
	}

	/**
	 * Pages through matches in ascending "id" order, 1000 per page, with searchAfter. A null
	 * collection skips that output. mediaStoreIdList only gets ids that have location__y but no
	 * named_location. Returns false when finished early or out of memory. IOException and
	 * SearchingException end paging and are thrown on, so a partial list is never taken as whole.
	 */
	private boolean queryLucene(ScoreDoc lastscoreDoc, BooleanQuery query, Set<Integer> luceneIdList, SparseArray<Document> luceneDocsList, ArrayList<Integer> mediaStoreIdList) throws IOException, SearchingException {
		// Page size for searchAfter; a large index is read in pages of up to 1000 hits.
		int nMax = 1000;
		try {
			SortField sfield = new SortField("id", SortField.Type.INT);
			Sort sortby = new Sort(sfield);

			ArrayList<String> fieldsToLoadList = new ArrayList<String>();
			fieldsToLoadList.add("id");
			fieldsToLoadList.add("location__y");
			fieldsToLoadList.add("named_location");
			fieldsToLoadList.add("uri");
			fieldsToLoadList.add("path");
			fieldsToLoadList.add("title");

			Set<String> fieldsToLoad = new HashSet<String>(fieldsToLoadList);

			do {
				if (isFinishedNow()) {
					return false;
				}
				// With lastscoreDoc null the first page starts at the top; later pages continue
				// after the last hit of the previous page in id order.
				TopDocs topDocs = mNRTIndexSearcher.searchAfter(lastscoreDoc, query, null, nMax, sortby);

				Log.i(TAG, "topDocs hits =", topDocs.totalHits);
				// Cleared before each page so a page with no hits leaves it null and ends the
				// do-while loop.
				lastscoreDoc = null;
				for (ScoreDoc scoreDoc : topDocs.scoreDocs) {
					if (isFinishedNow()) {
						return false;
					}
					Document doc = mNRTIndexSearcher.getDoc(scoreDoc.doc, fieldsToLoad);
					// Assumes every matched document stores a numeric id field; that id doubles as
					// the MediaStore _ID in the callers.
					int id = doc.getField("id").numericValue().intValue();

					if (luceneIdList != null) {
						luceneIdList.add(id);
					}

					// A document counts as needing named-place work only when location__y is
					// present and named_location is absent.
					if ((mediaStoreIdList != null) && (doc.get("location__y") != null) && (doc.getField("named_location") == null)) {
						mediaStoreIdList.add(id);
					}

					if (luceneDocsList != null) {
						// SparseArray.put replaces an earlier document with the same id, so
						// duplicates keep the last one read.
						luceneDocsList.put(id, doc);
					}

					lastscoreDoc = scoreDoc;
				}

			} while (lastscoreDoc != null);
		} catch (OutOfMemoryError e) {
			// Out of memory stops paging and returns false, leaving whatever the collections
			// gathered so far.
			Log.throwable(TAG, "OOM exception", e);
			return false;
		} catch (IOException e) {
			Log.throwable(TAG, "Exception", e);
			throw e;
		} catch (SearchingException e) {
			e.printStackTrace();
			throw e;
		}
		Log.d(TAG, "resyncLuceneDB Lucene Query ended ");
		return true;
	}

	/*
	 * Re-sync Lucene index with Android media DB. Note that Lucene is the master here. So, queries to Lucene must be minimized
	 */
	private void resyncLuceneDB() throws LuceneException, IOException {
		Log.d(TAG, "resyncLuceneDB started ");
		Uri external_uri = MediaStore.Files.getContentUri("external");
		Uri _uri;
		// query to get only photos and videos from Media Store DB
		final String selectionMedia = MediaStore.Files.FileColumns.MEDIA_TYPE + " = ? OR " + MediaStore.Files.FileColumns.MEDIA_TYPE + " = ?";
		final String[] selectionArgsMedia = new String[] { String.valueOf(MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE), String.valueOf(MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO) };
		Cursor cursor = null;

		// Four views of the same cursor rows: ordered id set, id to row data, path to id, and id
		// to mime type.
		Set<Integer> mediadbIdlist = new LinkedHashSet<Integer>();
		SparseArray<MediaDBContainer> mediaDBContainerList = new SparseArray<MediaDBContainer>();
		ArrayMap<String, Integer> mediastorePathIdMap = new ArrayMap<String, Integer>();
		ArrayMap<Integer, String> mediastoreIdMimeMap = new ArrayMap<Integer, String>();

		try {
			// query to get Media Store DB
			cursor = mMediaStoreClient.query(external_uri, DB_IMAGES_PROJECTION, selectionMedia, selectionArgsMedia, null, null);
			if (cursor == null) {
				Log.e(TAG, "Media cursor returned null cannot proceed.");
				throw new LuceneException("Media cursor returned null");
			}

			while (cursor.moveToNext()) {
				if (isFinishedNow()) {
					return;
				}

				MediaDBContainer data = new MediaDBContainer();
				int columnid = cursor.getColumnIndex(MediaStore.Files.FileColumns._ID);
				// Rows without an _ID column leave mId at 0 and are not added to the id set or
				// mime map.
				if (columnid >= 0) {
					// get the id from database
					int rowId = cursor.getInt(columnid);
					data.mId = rowId;
					mediadbIdlist.add(rowId);
					columnid = cursor.getColumnIndex(MediaStore.Files.FileColumns.MIME_TYPE);
					if (columnid >= 0) {
						String mime = cursor.getString(columnid);
						mediastoreIdMimeMap.put(rowId, mime);
					}
				}
				columnid = cursor.getColumnIndex(MediaStore.Files.FileColumns.DATA);
				if (columnid > 0) {
					// get path from database
					data.mPath = cursor.getString(columnid);
				}
				columnid = cursor.getColumnIndex(MediaStore.Files.FileColumns.TITLE);
				if (columnid > 0) {
					data.mTitle = cursor.getString(columnid);
				}
				columnid = cursor.getColumnIndex("storage_id");
				if (columnid > 0) {
					data.mStorageId = cursor.getInt(columnid);
				}
				// append suits ids that arrive in increasing order; rows still keyed 0 share one
				// slot.
				mediaDBContainerList.append(data.mId, data);
				// If two rows report the same path the later row's id wins; a null path is stored
				// as a key too.
				mediastorePathIdMap.put(data.mPath, data.mId);
			}
		} catch (Exception e) { // Handle all other exceptions especially SQLExcetion
			Log.throwable(TAG, "Unhandled exception", e);
			// A failed scan fails the rebuild, which is then not recorded as done.
			throw new LuceneException(e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		Log.d(TAG, "resyncLuceneDB MediaDBQuery ended ");

		SparseArray<Document> luceneDocsList = new SparseArray<Document>();
		Set<Integer> luceneIdList = new LinkedHashSet<Integer>();
		ArrayList<Integer> mediaStoreIdList = new ArrayList<Integer>();
		ScoreDoc lastscoreDoc;

		BooleanQuery query = new BooleanQuery();
		// Only live documents on currently mounted volumes are compared against MediaStore.
		Query q = NumericRangeQuery.newIntRange("deleted", 0, 0, true, true);
		query.add(q, BooleanClause.Occur.MUST);

		List<Integer> mountedStorageIdList = StorageController.getInstController().getMountedVolumeList();
		BooleanQuery querySid = new BooleanQuery();
		// One SHOULD clause per mounted storage id, so a document matches if its storage_id equals
		// any of them.
		for (Iterator i = mountedStorageIdList.iterator(); i.hasNext();) {
			int storage_id = (Integer) i.next();
			q = NumericRangeQuery.newIntRange("storage_id", storage_id, storage_id, true, true);
			querySid.add(q, BooleanClause.Occur.SHOULD);
		}
		// With no mounted volumes querySid has no clauses, and an empty BooleanQuery matches
		// nothing, so no Lucene ids are collected.
		query.add(querySid, BooleanClause.Occur.MUST);
		lastscoreDoc = null;
		// Fills the live id set, their documents and the ids needing named-place work in one paged
		// scan.
		queryLucene(lastscoreDoc, query, luceneIdList, luceneDocsList, mediaStoreIdList);
		/*
		 * Now we have a list of Media Store IDs (mediadbIdlist) and a list of Lucene IDs (luceneIdlist) As first step in resync process, let's get common unseen Uris,
		 */
		ArrayList<Integer> commonidlist = new ArrayList<Integer>();
		Log.d(TAG, "No of Uris from media DB: ", mediadbIdlist.size());
		Log.d(TAG, "No of Uris from lucene DB: ", luceneIdList.size());

		commonidlist.clear();
		commonidlist.addAll(luceneIdList);
		// Intersection of the two id sets; e.g. MediaStore {1,2,3} and Lucene {2,3,4} give common
		// {2,3}.
		commonidlist.retainAll(mediadbIdlist);

		Log.d(TAG, "No of Uris that are common: ", commonidlist.size());

		// After these removals Lucene keeps only ids to delete and MediaStore only ids to insert;
		// in the example that is {4} and {1}.
		luceneIdList.removeAll(commonidlist);
		mediadbIdlist.removeAll(commonidlist);

		Log.d(TAG, "No of Uris to Add: ", mediadbIdlist.size());
		Log.i(TAG, "SDCard status = ", Environment.getExternalStorageState());

		CommandFactory commandFactory = new CommandFactory(ExtractorsController.getInstance());
		// Lets check if any uris from lucene db are deleted and set the uri from
		// media db to be added
		BooleanQuery query2 = new BooleanQuery();
		// Finds documents flagged deleted on mounted volumes, which may correspond to files that
		// are back in MediaStore under a new id.
		NumericRangeQuery<Integer> atomicquery2 = NumericRangeQuery.newIntRange("deleted", 1, 1, true, true);
		query2.add(atomicquery2, BooleanClause.Occur.MUST);
		query2.add(querySid, BooleanClause.Occur.MUST);

		lastscoreDoc = null;
		Set<Integer> deletedIdList = new HashSet<Integer>();
		SparseArray<Document> deletedDocsList = new SparseArray<Document>();
		ArrayList<Integer> deletedLocationList = new ArrayList<Integer>();
		queryLucene(lastscoreDoc, query2, deletedIdList, deletedDocsList, deletedLocationList);
		Log.d(TAG, "No of Uris with deleted flag as 1 =  " + deletedIdList.size());
		for (Integer docId : deletedIdList) {
			Document doc_lucene = deletedDocsList.get(docId);

			if (doc_lucene != null) {
				// Matches by file path rather than by id, because a returning file can reappear
				// under a different MediaStore id.
				Integer new_uriId = mediastorePathIdMap.get(doc_lucene.getField("path").stringValue());
				if (new_uriId != null) {
					int uriid = new_uriId;
					_uri = Uri.parse(external_uri + "/" + uriid);
					String mimestring = mediastoreIdMimeMap.get(uriid);
					// Rows with no known mime type are skipped here and may still be inserted by
					// the plain insert loop below if their id remains in mediadbIdlist.
					if (null != mimestring) {
						_uri = Algorithms.appendMimeToUri(_uri, mimestring);
						String path = mediaDBContainerList.get(uriid).mPath;
						Log.v(TAG, "Changing deleted flag for uri=", _uri, ", with path=", path, "and  mime=", mimestring);
						DCM_ID dcmId = new DCM_ID(_uri, path);
						Command insertUpdateCommand = commandFactory.createInsertCommand(dcmId, Operation.Priority.LOW);
						// Marked as a storage-card action and tagged with the row's storage id,
						// with the path carried in the DCM_ID.
						insertUpdateCommand.setIsSdCardAction(true);
						insertUpdateCommand.setStorageId(mediaDBContainerList.get(uriid).mStorageId);
						mRebuildCmds.add(insertUpdateCommand);
						// Removing the id stops the plain insert loop below from queueing a second
						// command for the same file.
						mediadbIdlist.remove(new_uriId);
					}
				}
			}
		}
		Log.d(TAG, "No of Uris to add: ", mediadbIdlist.size());
		// Each remaining MediaStore id becomes an insert; ids without a mime entry are left out.
		for (int id : mediadbIdlist) {
			if (isFinishedNow()) {
				return;
			}
			Uri uri = Uri.parse(external_uri.toString() + "/" + id);
			Log.v(TAG, "Inserting with id=", id);
			String mimestring = mediastoreIdMimeMap.get(id);
			if (null != mimestring) {
				uri = Algorithms.appendMimeToUri(uri, mimestring);
				Log.v(TAG, "Inserting uri=", uri, ", with mime=", mimestring);
				Command insertCommand = commandFactory.createInsertCommand(new DCM_ID(uri), Operation.Priority.LOW);
				if (mediaDBContainerList.get(id) != null) {
					insertCommand.setStorageId(mediaDBContainerList.get(id).mStorageId);
				}
				mRebuildCmds.add(insertCommand);
			}
		}

		Log.d(TAG, "No of Uris to remove: ", luceneIdList.size());
		// Stale documents are deleted directly through the NRT manager instead of being queued as
		// commands.
		for (int id : luceneIdList) {
			if (isFinishedNow()) {
				return;
			}
			Uri uri = Uri.parse(external_uri.toString() + "/" + id);
			// The delete term uses the bare external uri plus id, with no mime appended.
			Term t = new Term("uri", uri.toString());

			mNRTManager.deleteDocuments(mNRTSearcherId, t, id);
		}

		//check for uris with location data
		Log.d(TAG, "No of Location data to be added: ", mediaStoreIdList.size());
		Set<Extractor> extractors = new HashSet<Extractor>();
		extractors.add(ExtractorsController.getInstance().getExtractorInstance(NamedPlaceExtractor.class));
		// Same named-place update as resyncLocation, driven by the ids collected from the
		// live-document scan.
		for (int i = 0; i < mediaStoreIdList.size(); i++) {
			if (isFinishedNow()) {
				return;
			}
			Uri locationUri = Uri.parse(external_uri + "/" + String.valueOf(mediaStoreIdList.get(i)));
			Command updateCmd = commandFactory.createUpdateCommand(new DCM_ID(locationUri), extractors, Operation.Priority.LOW);
			Bundle bundle = new Bundle();
			bundle.putBundle(IntentHandler.ValidData.Fields.toString(), new Bundle());
			updateCmd.setData(bundle);
			mRebuildCmds.add(updateCmd);
		}
		boolean calendarResync = false;
		// Calendar work is redone only when the stored flag says calendar processing has not
		// finished.
		if (!DCMUtilities.isCalendarProcessingFinished(mContext)) {
			calendarResync = true;
		}
		if (calendarResync) {
			Log.d(TAG, "calendar resync required");
			resyncCalendarEvents();
			DCMUtilities.setCalendarProcessingStarted(mContext, false);
		} else {
			Log.d(TAG, "calendar resync not required");
		}
	}

	/**
	 * For each DCM document dated within the span of the calendar events, send an update calendar command
	 */
	private void resyncCalendarEvents() throws IOException, SearchingException {
		Log.d(TAG, "resyncCalendarEvents started ");
		Cursor cursor = null;

		// DTSTART is read as column 0 and DTEND as column 1.
		String[] CALENDAR_PROJECTION = { CalendarContract.Events.DTSTART, CalendarContract.Events.DTEND };
		long minStartTime;
		long maxEndTime;
		try {
			// Sentinels so the first event sets both bounds; with no events the range stays
			// inverted and matches no documents.
			minStartTime = Long.MAX_VALUE;
			maxEndTime = Long.MIN_VALUE;
			cursor = mContentResolver.query(CalendarContract.Events.CONTENT_URI, CALENDAR_PROJECTION, null, null, null);
			if ((cursor != null) && (cursor.getCount() > 0)) {
				// Scans every event to find the earliest start and latest end, stopping early if
				// the task is finished.
				for (; cursor.moveToNext() && !isFinishedNow();) {
					long startTime = cursor.getLong(0);
					long endTime = cursor.getLong(1);
					Log.d(TAG, "startTime = [", startTime, "]", "endTime = [", endTime, "]");
					if (startTime < minStartTime) {
						minStartTime = startTime;
					}
					if (endTime > maxEndTime) {
						maxEndTime = endTime;
					}
				}
			}
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
		Log.d(TAG, "minStartTime = [", minStartTime, "]", "maxEndTime = [", maxEndTime, "]");
		BooleanQuery query = new BooleanQuery();

		Query atomicQueryDeleted = NumericRangeQuery.newIntRange("deleted", 0, 0, true, true);
		query.add(atomicQueryDeleted, BooleanClause.Occur.MUST);

		// One inclusive date range spans all events; e.g. events 100..200 and 150..400 select live
		// documents dated 100 to 400.
		NumericRangeQuery<Long> numericQuery = NumericRangeQuery.newLongRange("date", minStartTime, maxEndTime, true, true);
		query.add(numericQuery, BooleanClause.Occur.MUST);
		ScoreDoc lastscoreDoc = null;

		Set<Integer> luceneIdList = new LinkedHashSet<Integer>();
		SparseArray<Document> luceneDocsList = null;
		ArrayList<Integer> mediaStoreIdList = null;
		// Only document ids are needed, so the document map and location list are passed as null.
		queryLucene(lastscoreDoc, query, luceneIdList, luceneDocsList, mediaStoreIdList);
		CommandFactory commandFactory = new CommandFactory(ExtractorsController.getInstance());
		Set<Extractor> extractors = new HashSet<Extractor>();
		extractors.add(ExtractorsController.getInstance().getExtractorInstance(CalendarEventExtractor.class));
		Uri external_uri = MediaStore.Files.getContentUri("external");
		for (int mediaStoreId : luceneIdList) {
			if (isFinishedNow()) {
				break;
			}
			Uri uri = Uri.parse(external_uri + "/" + String.valueOf(mediaStoreId));
			Command command = commandFactory.createUpdateCommand(new DCM_ID(uri), extractors, Operation.Priority.LOW);
			Bundle dataBundle = new Bundle();
			// CALENDAR_RESYNC marks the update as a resync for CalendarEventExtractor.
			dataBundle.putBoolean("CALENDAR_RESYNC", true);
			Bundle bundle = new Bundle();
			bundle.putBundle(IntentHandler.ValidData.Fields.toString(), dataBundle);
			command.setData(bundle);
			Log.d(TAG, "Sending resync command for doc uri ", uri.toString());
			mRebuildCmds.add(command);
		}
	}

	/*
	 * Release Lucene reader
	 */
	private boolean releaseLuceneReader() throws IOException {
		// The null check makes the call idempotent, which matters because internalRun calls it
		// after the pass and again in its finally block.
		if (mNRTIndexSearcher != null) {
			mNRTIndexSearcher.release();
			mNRTIndexSearcher = null;
			mNRTSearcherId = 0;
			Log.i(TAG, "releaseLuceneReader done");
		}
		return true;
	}

	public ArrayList<Command> getNextBatch() {
		ArrayList<Command> batch = new ArrayList<Command>();

		// Takes up to 100 commands from the front; with 250 queued the calls return 100, 100, 50
		// and then an empty batch.
		int commandsToCopy = Math.min(COMMAND_BATCH_SIZE, mRebuildCmds.size());
		final List<Command> rebuildCmdsView = mRebuildCmds.subList(0, commandsToCopy);
		batch.addAll(rebuildCmdsView);
		// Clearing the subList view removes those commands from mRebuildCmds itself, so the copy
		// in batch is the only holder.
		rebuildCmdsView.clear();

		Log.d(TAG, "getNextBatch commands to process within this batch = ", batch.size());
		Log.d(TAG, "getNextBatch commands still waiting to be processed = ", mRebuildCmds.size());

		// An empty queue marks the rebuild complete; only a call that also got no commands
		// finishes the task, so the last real batch is still executed and awaited.
		if (mRebuildCmds.isEmpty()) {
			mReBuiltCompleted = true;
			if (batch.size() == 0) {
				finishNow();
			}
		}

		return batch;
	}

	public boolean postDBrebuildIntent(boolean rebuildLocation) {
		Log.i(TAG, "postDBrebuildIntent rebuildLocation = ", rebuildLocation);
		// Explicit intent to FrameworkService asking it to run the RebuildDB action with
		// DcmController as origin.
		Intent dbRebuild = new Intent("com.samsung.dcm.action.DCM_EXECUTE");
		dbRebuild.setClassName("com.samsung.dcm", "com.samsung.dcm.framework.FrameworkService");

		Bundle ActionData = new Bundle();
		ActionData.putString(IntentHandler.ValidData.Action.toString(), IntentHandler.ValidAction.RebuildDB.toString());

		Bundle bundle = new Bundle();
		bundle.putString(IntentHandler.ValidExtras.Origin.toString(), IntentHandler.ValidOrigins.DcmController.toString());
		bundle.putString(IntentHandler.ValidExtras.Operation.toString(), IntentHandler.OperationType.PerformAction.toString());
		// The RebuildLocation option is attached only when requested, so a full rebuild sends no
		// Options bundle.
		if (true == rebuildLocation) {
			Bundle option = new Bundle();
			option.putBoolean(IntentHandler.ValidOption.RebuildLocation.toString(), rebuildLocation);
			ActionData.putBundle(IntentHandler.ValidData.Options.toString(), option);
		}
		bundle.putBundle(IntentHandler.ValidExtras.Data.toString(), ActionData);
		dbRebuild.putExtras(bundle);
		// Returns true once the start request has been issued; it does not wait for the service.
		mContext.startService(dbRebuild);
		return true;
	}

	/*
	 * Delete documents flagged as deleted on the volumes matched by the storage query
	 */
	public void doStorageDBCleanup() {
		Log.i(TAG, "Cleaner called");

		BooleanQuery query = new BooleanQuery();
		// Targets documents flagged deleted that also match the storage query supplied by
		// DCMUtilities.getStorageQuery.
		Query q = NumericRangeQuery.newIntRange("deleted", 1, 1, true, true);

		query.add(q, BooleanClause.Occur.MUST);

		BooleanQuery nonMountedVolumesQuery = DCMUtilities.getStorageQuery();
		query.add(nonMountedVolumesQuery, BooleanClause.Occur.MUST);
		try {
			// A single call removes every matching document instead of paging through them.
			mNRTManager.deleteDocuments(Long.MAX_VALUE, query);
		} catch (LuceneException e) {
			Log.throwable(TAG, "doStorageDBCleanup", e);
			// A failed cleanup marks the rebuild as not done so it is retried.
			DCMUtilities.setIsRebuildDoneStatus(mContext, false);
		}
	}

	/**
	 * Set before the task runs to choose the location-only pass; the field is volatile, so
	 * internalRun sees the change.
	 */
	public synchronized void setLocationRebuild(boolean flag) {
		mbLocationRebuild = flag;
	}

	public synchronized boolean getLocationRebuild() {
		return mbLocationRebuild;
	}
}
