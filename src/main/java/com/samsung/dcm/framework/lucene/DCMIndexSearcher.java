package com.samsung.dcm.framework.lucene;

import com.google.common.base.Preconditions;
import com.samsung.commons.Log;
import com.samsung.dcm.framework.exceptions.SearchingException;

import java.io.IOException;
import java.util.Set;

import org.apache.lucene.document.Document;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.Collector;
import org.apache.lucene.search.Filter;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.Sort;
import org.apache.lucene.search.TopDocs;

/**
 *
 * <code>DCMIndexSearcher</code> {@link IndexSearcher} wrapper
 */

public final class DCMIndexSearcher {

    /** TAG*/
    private static final String TAG = DCMIndexSearcher.class.getSimpleName();

    /** The index searcher  */
    private IndexSearcher mIndexSearcher = null;

    /** Generation of the index searcher */
    private long mGenerationId = 0;
    /** is  the index searcher still valid ? */
    private boolean mbIndexSearcherIsValid = true;

    /** The DCMNRTManager that contains this searcher */
    private final DCMNRTManager mParent;

    /** Creation time of this wrapper */
    private long mLifestart = 0;

    /**
     * Constructor.
     *
     *
     * @param parent
     *            The owning DCMNRTManager
     * @param indexSearcher
     *            The referenced IndexSearcher
     * @param generationId
     *            The {@link IndexSearcher} generation Id
     */
    public DCMIndexSearcher(final DCMNRTManager parent, final IndexSearcher indexSearcher, final long generationId) {

        mParent = Preconditions.checkNotNull(parent, "DCMNRTManager cannot be null");
        mIndexSearcher = Preconditions.checkNotNull(indexSearcher, "IndexSearcher cannot be null");
        mGenerationId = generationId;
        // The lifetime logged by release is measured from here.
        mLifestart=System.currentTimeMillis();
    }

    /**
     * See {@link IndexSearcher#searchAfter(ScoreDoc, Query, Filter, int, Sort)}
     * or {@link IndexSearcher#searchAfter(ScoreDoc, Query, Filter, int)} for
     * details.
     *
     */
    public TopDocs searchAfter(final ScoreDoc after, final Query query, final Filter filter, final int n,
            final Sort sort) throws IOException, SearchingException {
        // Once invalidated, a wrapper never becomes valid again; reintiatize does not reset the
        // flag. Every search then throws until a new wrapper is made.
        if (!mbIndexSearcherIsValid) {
            throw new SearchingException("Must recreate IndexSearcher");
        }
        final long start = System.currentTimeMillis();
        try {
            // A null sort selects the unsorted overload.
            if (sort != null) {
                return mIndexSearcher.searchAfter(after, query, filter, n, sort);
            } else {
                return mIndexSearcher.searchAfter(after, query, filter, n);
            }
        } catch (final Exception general) {
            // Any failure, IOException included, goes to the parent's handleException. The caller
            // sees only SearchingException.
            mParent.handleException(general);
            throw new SearchingException("Must recreate IndexSearcher");
        } finally {
            // The elapsed time is logged on success and failure alike.
            final long end = System.currentTimeMillis() - start;
            Log.d(TAG, "[DCM_Performance] Real searchAfter : [", end, "]ms");
        }

    }

    /**
     * Get document specified by specified id.
     *
     * See {@link IndexSearcher#doc(int)},
     * {@link IndexSearcher#doc(int, Set)} for details.
     *
     */
    public Document getDoc(final int docID, final Set<String> fieldsToLoad) throws IOException, SearchingException {
        if (!mbIndexSearcherIsValid) {
            throw new SearchingException("Must recreate IndexSearcher");
        }
        try {
            // A null fieldsToLoad loads all stored fields.
            return (fieldsToLoad != null) ? mIndexSearcher.doc(docID, fieldsToLoad) : mIndexSearcher.doc(docID);
        } catch (final Exception general) {
            mParent.handleException(general);
            throw new SearchingException("Must recreate IndexSearcher");
        }
    }

    /**
     * This API is to be used only by DCMNRTManager.
     *
     * Modify DCMIndexSearcher.
     *
     * @param indexSearcher
     * @param generationId
     */
    protected void reintiatize(final IndexSearcher indexSearcher, final long generationId) {
        // Only the searcher and generation change; the validity flag and mLifestart are kept.
        mIndexSearcher = Preconditions.checkNotNull(indexSearcher, "IndexSearcher cannot be null");
        mGenerationId = generationId;
    }

    /**
     * @return the mGenerationId
     */
    public long getGenerationId() {
        return mGenerationId;
    }

    /**
     * This api is to be used only by DCMNRTManager.
     *
     * @return the mIndexSearcher
     */
    protected IndexSearcher getIndexSearcher() {
        return mIndexSearcher;
    }

    /**
     * This API is to be used only by DCMNRTManager.
     *
     * Invalidate the IndexSearcher.
     *
     */
    protected void invalidateIndexSearcher() {
        mbIndexSearcherIsValid = false;
    }

    /**
     * Call owning DCMNRTManager's
     * {@link DCMNRTManager#releaseIndexSearcher(DCMIndexSearcher)} with this s
     * earcher reference.
     */
    public void release() {
        mParent.releaseIndexSearcher(this);
        final long end = System.currentTimeMillis() - mLifestart;
        Log.d(TAG, "[DCM_Performance] Searcher alive for : [", end, "]ms");
    }

    /**
     * Get the index reader.
     *
     * See {@link IndexSearcher#getIndexReader()} for details.
     *
     */
    public IndexReader getIndexReader() {
        // Unlike the search methods, this does not check the validity flag.
        return mIndexSearcher.getIndexReader();
    }

    /**
     * Search the query.
     *
     * See {@link IndexSearcher#search(Query, Filter, org.apache.lucene.search.Collector)}
     * for details.
     *
     */
    public void search(final BooleanQuery query, final Filter filter, final org.apache.lucene.search.Collector results)
            throws IOException, SearchingException {
        if (!mbIndexSearcherIsValid) {
            throw new SearchingException("Must recreate IndexSearcher");
        }
        final long start = System.currentTimeMillis();
        try {
            mIndexSearcher.search(query, filter, results);
        } catch (final Exception general) {
            mParent.handleException(general);
            throw new SearchingException("Must recreate IndexSearcher");
        } finally {
            final long end = System.currentTimeMillis() - start;
            Log.d(TAG, "[DCM_Performance] Real search : [", end, "]ms");
        }

    }
}
