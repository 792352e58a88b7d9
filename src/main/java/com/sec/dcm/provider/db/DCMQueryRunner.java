/*
 * Runs a Lucene query against the near-real-time index and turns the hits into documents or cursor
 * rows for the content provider. run() pages through every hit with searchAfter and keeps the
 * documents in memory, and getLuceneDocuments then serves slices of that list. getCategories
 * counts facets under each requested category root and turns the facet tree into cursor rows,
 * dropping roots, scene types with no file on disk, and categories the query already selected. The
 * searcher is either borrowed from the caller or acquired here, and mISOwner decides whether
 * close() releases it.
 */
package com.sec.dcm.provider.db;

import android.database.Cursor;
import android.database.MatrixCursor;

import com.samsung.commons.Log;
import com.samsung.dcm.framework.configuration.DCMPolicyManager;
import com.samsung.dcm.framework.configuration.DcmTransport;
import com.samsung.dcm.framework.exceptions.LuceneException;
import com.samsung.dcm.framework.exceptions.SearchingException;
import com.samsung.dcm.framework.extractormanager.task.HeavyExtractionTask;
import com.samsung.dcm.framework.lucene.DCMIndexSearcher;
import com.samsung.dcm.framework.lucene.DCMNRTManager;
import com.samsung.dcm.framework.utils.DCMUtilities;
import com.samsung.dcm.framework.utils.SystemUtils;
import com.sec.dcm.provider.customcursor.DCMMatrixCursor;
import com.sec.dcm.provider.dcmcolumns.DCMCategoryColumns;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.lucene.document.Document;
import org.apache.lucene.facet.params.FacetSearchParams;
import org.apache.lucene.facet.search.CountFacetRequest;
import org.apache.lucene.facet.search.FacetRequest;
import org.apache.lucene.facet.search.FacetResult;
import org.apache.lucene.facet.search.FacetResultNode;
import org.apache.lucene.facet.search.FacetsCollector;
import org.apache.lucene.facet.taxonomy.CategoryPath;
import org.apache.lucene.facet.taxonomy.directory.DirectoryTaxonomyReader;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.Collector;
import org.apache.lucene.search.MultiCollector;
import org.apache.lucene.search.NumericRangeQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.TopDocs;
import org.apache.lucene.search.TopScoreDocCollector;

/**
 * This class handles iterating over hits and fetches the
 * actual document from a query.
 */
public class DCMQueryRunner {
	public static final String TAG = DCMQueryRunner.class.getSimpleName();

	/**
	 * Used by every query method; run() releases it and sets it to null in its finally block, so
	 * later calls on the same runner need a fresh searcher.
	 */
	private DCMIndexSearcher mNRTIndexSearcher = null;
	private DirectoryTaxonomyReader mTaxoReader;
	private DCMNRTManager mNRTManager;
	private DcmTransport mTransport;
	private String[] mProjection;
	/**
	 * Holds the documents collected by run(); getLuceneDocuments reads slices of it, and close()
	 * empties it and drops it.
	 */
	private ArrayList<Document> mScoreDocList;
	private DCMLuceneQuery mDCMQuery;
	/**
	 * Stored fields fetched for each hit in run(), built lazily from the projection by
	 * setFieldsToLoad().
	 */
	private Set<String> mFieldsToLoad;
	private boolean mISOwner = true; // true when this runner acquired the searcher itself
	/**
	 * Set when "uri" is projected; run() then drops hits whose stored path fails
	 * SystemUtils.isValidPath.
	 */
	private boolean mISNeedFileCheck = false;
	// The maximum number of hits to fetch per page.
	public static final int MAX_NUM_RESULTS = 500;

	/**
	 * Wraps a searcher that the caller already holds, so mISOwner is false and close() will not
	 * release it.
	 */
	public DCMQueryRunner(DCMNRTManager nrtManager, DCMIndexSearcher indexSearcher, DCMLuceneQuery dcmQuery,
	                      String[] projection, String sortOrder) {
		mNRTIndexSearcher = indexSearcher;
		mDCMQuery = dcmQuery;
		mNRTManager = nrtManager;
		mProjection = projection;
		mISOwner = false;
		mISNeedFileCheck = false;
	}

	/**
	 * Acquires its own searcher from the transport's NRT manager and fails with IOException when
	 * none can be had, so a built runner always has a searcher to query.
	 */
	public DCMQueryRunner(String[] projection, DCMLuceneQuery query, DcmTransport transport,
	                      String sortOrder) throws IOException {
		mProjection = projection;
		mDCMQuery = query;
		mTransport = transport;
		mNRTManager = transport.getNRTManager();
		mTaxoReader = mNRTManager.getTaxoReader();
		mScoreDocList = new ArrayList<Document>();

		try {
			mNRTIndexSearcher = mNRTManager.getDCMIndexSearcher();
		} catch (LuceneException e) {
			Log.throwable(TAG, "DCMQueryRunner ", e);
		}

		if (mNRTIndexSearcher == null) {
			throw new IOException();
		}

		mISOwner = true;
		mISNeedFileCheck = false;
	}

	public String[] getColumnNames() {
		return mProjection;
	}

	/**
	 * Populate the set of fields from the Lucene document
	 * that we will use.
	 */
	private void setFieldsToLoad() {
		// Worked example: projection [uri, person_names] becomes [uri, categories, path], and the
		// uri column turns on the file check.
		ArrayList<String> fieldsToLoadList = new ArrayList<String>(Arrays.asList(mProjection));
		refineFieldsToLoadList(fieldsToLoadList, false);    // We may not need categories
		// The path field is loaded only so run() can test whether the file still exists.
		if (fieldsToLoadList.contains("uri")) {
			fieldsToLoadList.add("path");
			mISNeedFileCheck = true;
		}

		mFieldsToLoad = new HashSet<String>(fieldsToLoadList);
	}

	/**
	 * Category columns are not stored fields of their own, so they are removed and replaced by the
	 * single "categories" field. It is added when any of them was removed or when bDefault is
	 * true.
	 */
	private void refineFieldsToLoadList(ArrayList<String> fieldsList, boolean bDefault) {
		boolean isCategoryRequired = false;
		boolean result = false;
		result = fieldsList.remove("named_location");
		isCategoryRequired = isCategoryRequired || result;
		result = fieldsList.remove("person_names");
		isCategoryRequired = isCategoryRequired || result;
		result = fieldsList.remove("calendar_event");
		isCategoryRequired = isCategoryRequired || result;
		result = fieldsList.remove("user_tags");
		isCategoryRequired = isCategoryRequired || result;
		result = fieldsList.remove("scene_type");
		isCategoryRequired = isCategoryRequired || result;
		result = fieldsList.remove("subscene_type");
		isCategoryRequired = isCategoryRequired || result;
		isCategoryRequired = isCategoryRequired || bDefault;

		if (isCategoryRequired) {
			fieldsList.add("categories");
		}
	}

	/**
	 * Maps a facet label to its category type by the root it contains, and falls back to named
	 * location when no root matches.
	 */
	private DCMCategoryColumns.DCMCategoryType getCatType(String category) {
		DCMCategoryColumns.DCMCategoryType mCatType = DCMCategoryColumns.DCMCategoryType.CATEGORY_NAMED_LOCATION;
		if (category.contains("root_named_location")) {
			mCatType = DCMCategoryColumns.DCMCategoryType.CATEGORY_NAMED_LOCATION;
		} else if (category.contains("root_person")) {
			mCatType = DCMCategoryColumns.DCMCategoryType.CATEGORY_PERSON_NAME;
		} else if (category.contains("root_calendar_event")) {
			mCatType = DCMCategoryColumns.DCMCategoryType.CATEGORY_CALENDAR_EVENT;
		} else if (category.contains("root_user_tag")) {
			mCatType = DCMCategoryColumns.DCMCategoryType.CATEGORY_USER_TAG;
		} else if (category.contains("root_scene_type")) {
			mCatType = DCMCategoryColumns.DCMCategoryType.CATEGORY_SCENE_TYPE;
		} else if (category.contains("root_subscene_type")) {
			mCatType = DCMCategoryColumns.DCMCategoryType.CATEGORY_SUBSCENE_TYPE;
		}

		Log.d(TAG, "getCatType: Stripped Category:", category);
		return mCatType;
	}

	/**
	 * Matches documents that are not marked deleted, whose scene_type term equals the lowercased
	 * name, and that pass the storage query, since all three clauses are MUST.
	 */
	private Query buildQuery(String category) {
		BooleanQuery query = new BooleanQuery();
		Query mAtomicQuery;
		mAtomicQuery = NumericRangeQuery.newIntRange("deleted", 0, 0, true, true);
		query.add(mAtomicQuery, BooleanClause.Occur.MUST);
		mAtomicQuery = new TermQuery(new Term("scene_type", category.toLowerCase()));
		query.add(mAtomicQuery, BooleanClause.Occur.MUST);

		BooleanQuery storageQuery = DCMUtilities.getStorageQuery();
		query.add(storageQuery, BooleanClause.Occur.MUST);
		return query;
	}

	/**
	 * Returns true as soon as one hit in the first MAX_NUM_RESULTS has a stored path that
	 * SystemUtils.isValidPath accepts. It returns false when there are no hits, when no path
	 * passes, or when the search throws.
	 */
	private boolean validateCategory(DCMIndexSearcher indexSearcher, Query query) {
		boolean isValidCat = false;
		Set<String> field = new HashSet<String>();
		field.add("path");

		try {
			TopDocs topDocs = indexSearcher.searchAfter(null, query, null, MAX_NUM_RESULTS, null);
			if (topDocs.totalHits > 0) {
				String docPath;
				for (ScoreDoc scoreDoc : topDocs.scoreDocs) {
					docPath = indexSearcher.getDoc(scoreDoc.doc, field).get("path");

					if (docPath != null && SystemUtils.isValidPath(docPath)) {
						return true;
					}
				}
			}
		} catch (IOException e) {
			Log.throwable(TAG, "Exception caught! ", e);
		} catch (SearchingException e) {
			Log.throwable(TAG, "SearchingException caught! ", e);
		}

		return isValidCat;
	}


	/**
	 * Adds one row per facet label "root;name". Labels that are only a root, such as "root_person"
	 * or "root_person;", are skipped because they have no name after the first ';'.
	 */
	private void addCategoryListRow(MatrixCursor catlistCur, String[] projection, String category, int media_count) {
		DCMCategoryColumns.DCMCategoryType type = getCatType(category);

		int indexof = category.indexOf(";");
		if (indexof < 0 || indexof == category.length() - 1) {
			Log.d(TAG, "Ignoring if the data has only category roots, category:", category);
			return;
		}

		// Example: "root_scene_type;beach" yields categoryName "beach" with type
		// CATEGORY_SCENE_TYPE.
		String categoryName = category.substring(indexof + 1);
		// Scene types are listed only when the index still holds an undeleted document for them
		// whose file exists. That costs an extra search for each such label.
		if (type == DCMCategoryColumns.DCMCategoryType.CATEGORY_SCENE_TYPE) {
			long startQuery = System.currentTimeMillis();
			Log.d(TAG, "Document search in index dir for scenetype:", categoryName);
			Query query = buildQuery(categoryName);

			boolean isValidCat = validateCategory(mNRTIndexSearcher, query);
			if (!isValidCat) {
				Log.i(TAG, "Document count in index dir for scene type:", categoryName, "is <= 0");
				return;
			}
			long endQuery = (System.currentTimeMillis() - startQuery);
			Log.w(TAG, "Query for Doc in category search :", endQuery, "ms");
		}

		// Categories already selected by the query are not listed again
		if (mDCMQuery.getSelectedList() != null) {
			for (CategoryData selCat : mDCMQuery.getSelectedList()) {
				// Compares type and value together, whereas CategoryData.equals compares the value
				// alone.
				if (selCat.mCatType.equals(type) && selCat.mCategoryValue.equals(categoryName)) {
					return;
				}
			}
		}
		MatrixCursor.RowBuilder row = catlistCur.newRow();
		Log.d(TAG, "addCategoryListRow: Stripped Category:", categoryName, " Type:", type, " media_count:", media_count);

		// Fills values in projection order; projection columns other than these three get null.
		for (String pro : projection) {
			if (pro.equals("category_name")) {
				row.add(categoryName);
			} else if (pro.equals("category_type")) {
				// The type is written as its enum ordinal, so reordering DCMCategoryType changes
				// what readers of this column receive.
				row.add(type.ordinal());
			} else if (pro.equals("media_count")) {
				row.add(media_count);
			} else {
				row.add(null);
			}
		}
	}

	/**
	 * Walks each facet result from its root down through five levels of sub-results, which matches
	 * the depth of 5 set in getCategories. Each node, including the root, goes through
	 * addCategoryListRow.
	 */
	private void collectFacets(MatrixCursor cursor, FacetsCollector facetsCollector) throws IOException {
		// Retrieve results
		if (facetsCollector != null) {
			List<FacetResult> facetResults;
			try {
				facetResults = facetsCollector.getFacetResults();
			} catch (IOException e) {
				throw new IOException(e);
			}
			for (FacetResult fr : facetResults) {
				FacetResultNode frn = fr.getFacetResultNode();
				String delimiter = ";";
				// Labels are joined with ';', the same delimiter addCategoryListRow splits on and
				// getCategoryPath builds with.
				addCategoryListRow(cursor, mProjection, frn.label.toString(delimiter.charAt(0)), (int) frn.value);
				if (frn.subResults.size() > 0) {
					for (FacetResultNode sfrn : frn.subResults) {
						addCategoryListRow(cursor, mProjection, sfrn.label.toString(delimiter.charAt(0)), (int) sfrn.value);
						if (sfrn.subResults.size() > 0) {
							for (FacetResultNode ssfrn : sfrn.subResults) {
								addCategoryListRow(cursor, mProjection, ssfrn.label.toString(delimiter.charAt(0)), (int) ssfrn.value);
								if (ssfrn.subResults.size() > 0) {
									for (FacetResultNode sssfrn : ssfrn.subResults) {
										addCategoryListRow(cursor, mProjection, sssfrn.label.toString(delimiter.charAt(0)), (int) sssfrn.value);
										if (sssfrn.subResults.size() > 0) {
											for (FacetResultNode ssssfrn : sssfrn.subResults) {
												addCategoryListRow(cursor, mProjection, ssssfrn.label.toString(delimiter.charAt(0)), (int) ssssfrn.value);
												if (ssssfrn.subResults.size() > 0) {
													for (FacetResultNode sssssfrn : ssssfrn.subResults) {
														addCategoryListRow(cursor, mProjection, sssssfrn.label.toString(delimiter.charAt(0)), (int) sssssfrn.value);
													}
												}
											}
										}
									}
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Collects all hits from the Lucene database and stores the fetched documents.
	 */
	public int run() throws IOException {
		// lastscoreDoc is the cursor for searchAfter; it stays null after a page only when that
		// page returned no hits.
		ScoreDoc lastscoreDoc = null;
		// Starts at -1 so that the first page's totalHits can seed the count of hits still to
		// visit.
		int pendingDocs = -1;

		// The field will be set only prior to the first call to run()

		if (mFieldsToLoad == null || mFieldsToLoad.size() == 0) {
			setFieldsToLoad();
		}

		// A running heavy extraction task is paused for the whole query and resumed in finally, so
		// the pause and the resume always come as a pair.
		boolean sendPauseResume = HeavyExtractionTask.isAlive();
		try {
			if (sendPauseResume) {
				mTransport.getDCMController().pauseHeavyTask(DCMPolicyManager.CPUIntensiveTaskPolicy.CP_QUERY);
			}

			// Example: with 1200 hits, the pages hold 500, 500 and 200 hits. pendingDocs then
			// reaches 0 and the loop ends without asking for another, empty page.
			do {
				TopDocs topDocs = mNRTIndexSearcher.searchAfter(lastscoreDoc, mDCMQuery.getQuery(), mDCMQuery.getFilter(), MAX_NUM_RESULTS, null);
				lastscoreDoc = null;

				if (pendingDocs < 0) {
					pendingDocs = topDocs.totalHits;
				}

				for (ScoreDoc scoreDoc : topDocs.scoreDocs) {
					boolean canAddDoc = true;
					try {
						// Fetches only mFieldsToLoad. A SearchingException for one document skips
						// that document, but the document still moves the cursor and the count
						// forward.
						Document doc = mNRTIndexSearcher.getDoc(scoreDoc.doc, mFieldsToLoad);

						if (mISNeedFileCheck) {
							String path = doc.get("path");
							// A document with no stored path is kept; only a present but invalid
							// path drops it.
							if (path != null && !SystemUtils.isValidPath(path)) {
								Log.d(TAG, "Not Valid ,skipping adding to List");
								canAddDoc = false;
							}
						}

						if (canAddDoc) {
							mScoreDocList.add(doc);
						}
					} catch (SearchingException e) {
						e.printStackTrace();
					}
					lastscoreDoc = scoreDoc;
					pendingDocs--;
				}

				if (pendingDocs == 0) {
					Log.d(TAG, "NO REPEATED ");
					lastscoreDoc = null;
				}

			} while (lastscoreDoc != null);
		} catch (Throwable e) {
			Log.e(TAG, "Exception in fetchScoreDocs:", e.toString());
			close();
			throw new IOException(e);
		} finally {
			// The searcher is released even when this runner did not acquire it, and it is set to
			// null, so run() works only once per runner.
			if (mNRTIndexSearcher != null) {
				mNRTIndexSearcher.release();
				mNRTIndexSearcher = null;
				mNRTManager = null;
			}
			if (sendPauseResume) {
				mTransport.getDCMController().resumeHeavyTask(DCMPolicyManager.CPUIntensiveTaskPolicy.CP_QUERY);
			}
		}
		// Returns the number of documents kept after the file check, which can be less than
		// totalHits.
		return mScoreDocList.size();
	}

	/**
	 * Pages through every hit the same way as run(), but loads all stored fields, runs no file
	 * check, keeps results out of mScoreDocList and leaves the searcher unreleased.
	 */
	public ArrayList<Document> getDocuments() throws IOException {

		ScoreDoc lastscoreDoc = null;
		ArrayList<Document> docList = new ArrayList<Document>();
		int pendingDocs = -1;
		try {
			do {
				TopDocs topDocs = mNRTIndexSearcher.searchAfter(lastscoreDoc, mDCMQuery.getQuery(), mDCMQuery.getFilter(), MAX_NUM_RESULTS, null);
				lastscoreDoc = null;

				if (pendingDocs < 0) {
					pendingDocs = topDocs.totalHits;
				}

				for (ScoreDoc scoreDoc : topDocs.scoreDocs) {
					Document doc = mNRTIndexSearcher.getDoc(scoreDoc.doc, null);
					pendingDocs--;
					docList.add(doc);
					lastscoreDoc = scoreDoc;
				}

				if (pendingDocs == 0) {
					Log.d(TAG, "getDocuments NO REPEATED ");
					lastscoreDoc = null;
				}

			} while (lastscoreDoc != null);
		} catch (Throwable e) {
			Log.e(TAG, "Exception in fetchScoreDocs:", e.toString());
			throw new IOException(e);
		}
		return docList;
	}

	/**
	 * Counts the facets of the query's categories and returns them as cursor rows.
	 */
	public Cursor getCategories() {
		// The returned cursor is null when the search or the facet collection fails.
		MatrixCursor catListCountCursor = new DCMMatrixCursor(mProjection, "category");
		FacetsCollector facetsCollector = null;

		ArrayList<FacetRequest> facetRequests = new ArrayList<FacetRequest>();

		ArrayList<CategoryData> catList = mDCMQuery.getCategoryList();

		// Each category value is a ';'-separated root path. It gets a count request with no limit
		// on results, nodes down to depth 5, and every node of the tree reported.
		for (int i = 0; i < catList.size(); i++) {
			String category_root = catList.get(i).mCategoryValue;
			CountFacetRequest mReq = new CountFacetRequest(new CategoryPath(category_root.split(";")), Integer.MAX_VALUE);
			mReq.setDepth(5);
			mReq.setResultMode(FacetRequest.ResultMode.PER_NODE_IN_TREE);
			facetRequests.add(mReq);
		}
		if (facetRequests.size() > 0) {
			FacetSearchParams facetSearchParams = new FacetSearchParams(facetRequests);
			facetsCollector = FacetsCollector.create(facetSearchParams, mNRTIndexSearcher.getIndexReader(), mTaxoReader);
			facetsCollector.reset();
		}

		// A collector keeping just one top hit runs beside the facet collector in the same search,
		// so the facet counts cover every matching document.
		Collector docsCollector = TopScoreDocCollector.create(1, false);

		try {
			mNRTIndexSearcher.search((BooleanQuery) mDCMQuery.getQuery(), mDCMQuery.getFilter(), MultiCollector.wrap(docsCollector, facetsCollector));
			collectFacets(catListCountCursor, facetsCollector);
		} catch (IOException e) {
			closeCursorSilently(catListCountCursor);
			catListCountCursor = null;
		} catch (Throwable t) {
			Log.throwable(TAG, "Exception at throwable:", t);
			closeCursorSilently(catListCountCursor);
			catListCountCursor = null;
		}

		return catListCountCursor;
	}

	/**
	 * Closes the cursor if it is still open and only logs a failure, so the error paths that call
	 * it do not throw.
	 */
	private void closeCursorSilently(Cursor cursor) {
		try {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		} catch (Throwable e) {
			Log.e(TAG, "Cursor Close failed");
		}
	}

	/**
	 * Returns size fetched documents starting at startPos.
	 */
	public ArrayList<Document> getLuceneDocuments(int startPos, int size) throws IOException {
		// Copies size entries from the list filled by run(), starting at startPos. ArrayList.get
		// throws IndexOutOfBoundsException when the range runs past the end.
		ArrayList<Document> docList = new ArrayList<Document>();
		for (int i = 0; i < size; ++i) {
			docList.add(mScoreDocList.get(startPos++));
		}
		return docList;
	}

	/**
	 * Joins all values of the field with commas, for example ["a","b"] becomes "a,b". It returns
	 * the text "null" when the field has no values.
	 */
	private String processStringFieldList(Document doc, String fieldName) {
		ArrayList<String> listOfStrings = new ArrayList<String>(Arrays.asList(doc.getValues(fieldName)));
		String listAsString = "";

		for (String string : listOfStrings) {
			if (listAsString.isEmpty()) {
				listAsString += string;
			} else {
				listAsString += "," + string;
			}
		}

		if (listAsString.isEmpty()) {
			listAsString = "null";
		}

		return listAsString;
	}

	/**
	 * Clears the fetched documents and releases the searcher (if owned)
	 * and the taxonomy reader.
	 */
	public void close() {
		// Drops the documents collected by run().
		if (mScoreDocList != null) {
			mScoreDocList.clear();
			mScoreDocList = null;
		}
		try {
			if (mNRTIndexSearcher != null) {
				// A borrowed searcher is only dropped, not released. The taxonomy reader is closed
				// in either case, whenever it is set.
				if (mISOwner) {
					mNRTIndexSearcher.release();
				}
				mNRTIndexSearcher = null;
				mNRTManager = null;
				Log.i(TAG, " NRTSearcher released");
			}
			if (mTaxoReader != null) {
				mTaxoReader.close();
				mTaxoReader = null;
			}
		} catch (Exception ioe) {
			Log.e(TAG, "Exception" + ioe.toString());
		}
	}

	/**
	 * Builds one row holding the total hit count of the query without its filter, plus whether the
	 * heavy extraction task is alive. It returns null when the search fails.
	 */
	public Cursor getPendingCount() {
		MatrixCursor pendingCountCursor = new MatrixCursor(mProjection);

		try {
			// totalHits counts every match, even though at most MAX_NUM_RESULTS hits are returned.
			TopDocs topdoc = mNRTIndexSearcher.searchAfter(null, mDCMQuery.getQuery(), null, MAX_NUM_RESULTS, null);
			MatrixCursor.RowBuilder row = pendingCountCursor.newRow();
			// RowBuilder.add with a column name fills that value only if the column is in
			// mProjection.
			row.add(DCMCategoryColumns.PENDING_FULL_PROJECTION[0], topdoc.totalHits);
			row.add(DCMCategoryColumns.PENDING_FULL_PROJECTION[1], HeavyExtractionTask.isAlive() ? "VA running" : "VA not running");
		} catch (SearchingException | IOException e) {
			closeCursorSilently(pendingCountCursor);
			pendingCountCursor = null;
		}

		return pendingCountCursor;
	}

	/**
	 * Holds a category value and its type. getCategories reads the value as a facet root path, and
	 * addCategoryListRow compares both fields against rows.
	 */
	public static class CategoryData {
		public String mCategoryValue;
		DCMCategoryColumns.DCMCategoryType mCatType;

		public CategoryData(String catValue, DCMCategoryColumns.DCMCategoryType catType) {
			this.mCategoryValue = catValue;
			this.mCatType = catType;
		}

		/**
		 * Hashes only the value, to stay consistent with equals.
		 */
		@Override
		public int hashCode() {
			return mCategoryValue.hashCode();
		}

		/**
		 * Two entries with the same value but different types count as equal, so a HashSet keeps
		 * only one of them.
		 */
		@Override
		public boolean equals(Object data) {
			boolean result = false;
			if ((data != null) && (data instanceof CategoryData)) {
				CategoryData catData = (CategoryData) data;
				if (this.mCategoryValue.equals(catData.mCategoryValue)) {
					result = true;
				}
			}
			return result;
		}

		/**
		 * Prefixes the value with the root of its type; for example, a scene type "beach" gives
		 * "root_scene_type;beach".
		 */
		public String getCategoryPath() {
			String catPath = null;
			switch (mCatType) {
				case CATEGORY_NAMED_LOCATION:
					catPath = "root_named_location;" + mCategoryValue;
					break;
				case CATEGORY_PERSON_NAME:
					catPath = "root_person;" + mCategoryValue;
					break;
				case CATEGORY_CALENDAR_EVENT:
					catPath = "root_calendar_event;" + mCategoryValue;
					break;
				case CATEGORY_USER_TAG:
					catPath = "root_user_tag;" + mCategoryValue;
					break;
				case CATEGORY_SCENE_TYPE:
					catPath = "root_scene_type;" + mCategoryValue;
					break;
				case CATEGORY_SUBSCENE_TYPE:
					catPath = "root_subscene_type;" + mCategoryValue;
					break;
			}
			return catPath;
		}
	}
}
