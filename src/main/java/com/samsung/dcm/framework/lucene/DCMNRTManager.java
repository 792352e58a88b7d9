/*
 * Wraps a Lucene NRTManager around a tracking index writer that WriterFactory opens. It gives
 * callers searchers, document updates and deletes tagged with generation numbers, and it batches
 * commits. Each write schedules a delayed task that pauses heavy extraction, refreshes, commits,
 * and reschedules itself until the searcher is current. intialize must run before the other calls;
 * before that and after close, the ready flag makes most methods throw, return a fallback, or
 * complete listeners at once. mNRTLock guards the searcher list, the listener map and the
 * lifecycle; handleException rolls back, closes and reopens the index after errors, and
 * afterRefresh trims the caches.
 */
package com.samsung.dcm.framework.lucene;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Process;

import com.google.common.base.Preconditions;
import com.samsung.commons.Log;
import com.samsung.dcm.framework.concurrent.DCMThreadFactory;
import com.samsung.dcm.framework.configuration.DCMConfig;
import com.samsung.dcm.framework.configuration.DCMPolicyManager;
import com.samsung.dcm.framework.configuration.DCMServiceLocator;
import com.samsung.dcm.framework.configuration.DcmTransport;
import com.samsung.dcm.framework.exceptions.ClosingIndexException;
import com.samsung.dcm.framework.exceptions.IndexCommitException;
import com.samsung.dcm.framework.exceptions.LuceneException;
import com.samsung.dcm.framework.exceptions.OpeningIndexException;
import com.samsung.dcm.framework.exceptions.OpeningTaxoException;
import com.samsung.dcm.framework.extractormanager.DCMController;
import com.samsung.dcm.framework.extractormanager.task.HeavyExtractionTask;
import com.samsung.dcm.framework.utils.DCMUtilities;
import com.samsung.dcm.framework.utils.SystemUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.lucene.codecs.Codec;
import org.apache.lucene.document.Document;
import org.apache.lucene.facet.index.FacetFields;
import org.apache.lucene.facet.taxonomy.CategoryPath;
import org.apache.lucene.facet.taxonomy.directory.DirectoryTaxonomyReader;
import org.apache.lucene.index.IndexableField;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.NRTManager;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.ReferenceManager;

public class DCMNRTManager implements ReferenceManager.RefreshListener {

    private static final String TAG = DCMNRTManager.class.getSimpleName();
    /**
     * Delay between a write and the scheduled refresh-and-commit task; later writes inside this
     * 2000 ms window reuse the pending task instead of adding another.
     */
    public static final long kRefreshAndCommitDelayms = 2000;
    /**
     * Keep-alive in seconds for idle pool threads; with allowCoreThreadTimeOut set in the
     * constructor, even core threads end after 10 idle seconds.
     */
    private  static final long MAX_LUCENE_TIMEOUT = 10L;
    protected Context mContext = null;

    /**
     * Lucene stuffs
     */
    private NRTManager mNRTManager = null;
    private WriterFactory mLocalWriterfactory;
    private NRTManager.TrackingIndexWriter mTrackingIndexWriter = null;

    /**
     * Static, so one close() marks every instance closed; handleException then skips the rebuild.
     */
    private static boolean mbNRTClosed = false;
    /**
     * Time of the latest exception, compared against mDBInitTime so that an exception older than
     * the current index does not trigger a second rebuild.
     */
    private static long mDBExceptionTime = 0;

    /**
     * Keeps track of which reader(generationID) of the index searcher Lucene is
     * currently using to search
     */
    private DCMCacheManager<IndexSearcher> mSearcherCache = new DCMCacheManager<>();
    /**
     * Maps a document id to the writer generation of its latest update or delete; updateDocument
     * compares it with the caller's generation to skip stale writes.
     */
    private DCMCacheManager<Integer> mDocumentCache = new DCMCacheManager<>();

    /**
     * Guards the searcher list, the refresh-listener map and its counter, and the
     * open/close/rebuild sequence; handleException and close unlock it on every path.
     */
    private final Lock mNRTLock = new ReentrantLock();

    /** Keeps track of commands waiting for a refresh */
    @SuppressLint("UseSparseArrays")
    private HashMap<Long, HashSet<IDCMNRTRefreshListener>> mArrayRefreshMap = new HashMap<>();
    /**
     * Total listeners across all sets; only new entries count, afterRefresh decrements it and a
     * rebuild resets it to zero.
     */
    private int mCommandCount = 0;

    /**
     * Searchers handed out and not yet released, so a rebuild can invalidate each one.
     */
    private ArrayList<DCMIndexSearcher> mDCMIndexSearcherList = new ArrayList<>();

    /**
     * The pool runs the refresh-and-commit task; mScheduledFuture is non-null while a run is
     * pending, which keeps at most one scheduled at a time.
     */
    public ScheduledThreadPoolExecutor mScheduledTPExecutor = null;
    private Runnable mRunnableTask = null;
    private ScheduledFuture<?> mScheduledFuture = null;

    /**
     * Volatile because most methods read these fields without taking mNRTLock.
     */
    private volatile boolean mbNRTReady = false;
    private volatile long mDBInitTime = 0;


    /**
     * Only configures the writer factory and the executor; nothing is opened and the ready flag
     * stays false until intialize() is called. Codec.forName fails if no codec named "DCMCodec" is
     * registered.
     */
    public DCMNRTManager(Context ctx, File indexdir, File taxonomydir) {
        mContext = Preconditions.checkNotNull(ctx, "Context must not be null");
        mLocalWriterfactory = new WriterFactory(mContext);
        mLocalWriterfactory.setIndexDir(indexdir);
        mLocalWriterfactory.setTaxoDir(taxonomydir);
        mLocalWriterfactory.setCodec(Codec.forName("DCMCodec"));

        DCMThreadFactory factory =  DCMThreadFactory.getLuceneFactory();
        mScheduledTPExecutor = new ScheduledThreadPoolExecutor(factory.getMaxThreadCount(),factory);
        mScheduledTPExecutor.setKeepAliveTime(MAX_LUCENE_TIMEOUT , TimeUnit.SECONDS);
        mScheduledTPExecutor.allowCoreThreadTimeOut(true);

        // Runs on a pool thread at background priority. The pause is sent only if a heavy
        // extraction is alive, and the finally block resumes it even when commitAndRefresh throws.
        mRunnableTask = new Runnable(){
            @Override public void run(){
                Process.setThreadPriority(Process.myTid(), Process.THREAD_PRIORITY_BACKGROUND);
                final DCMConfig config = DCMServiceLocator.get(DCMConfig.class);
                final DcmTransport transport = config.getTransport();
                final DCMController controller =  transport.getDCMController();
                // Read once so the resume matches the pause even if the extraction task ends
                // during the commit.
                final boolean sendPauseResume = HeavyExtractionTask.isAlive();
                try {
                    if (sendPauseResume)
                        controller.pauseHeavyTask(DCMPolicyManager.CPUIntensiveTaskPolicy.LUCENE_COMMIT);
                    commitAndRefresh();
                } finally {
                    if (sendPauseResume)
                        controller.resumeHeavyTask(DCMPolicyManager.CPUIntensiveTaskPolicy.LUCENE_COMMIT);
                }
            }
        }

        ;
    }

    protected boolean isNRTReady() {
        return mbNRTReady;
    }

    /**
     * Acquiring raises the reader's reference count, so every searcher returned must later go
     * through releaseIndexSearcher. The searcher is recorded in the searcher cache under its
     * generation and kept in mDCMIndexSearcherList for invalidation on rebuild. On
     * OutOfMemoryError it returns null.
     */
    public DCMIndexSearcher getDCMIndexSearcher() throws IOException, LuceneException {
        if (!mbNRTReady){
            throw new LuceneException("getDCMIndexSearcher Lucene is not ready");
        }
        DCMIndexSearcher object = null;
        long start = System.currentTimeMillis();
        mNRTLock.lock();
        try {
            IndexSearcher indexSearcher = mNRTManager.acquire();
            int refcount = indexSearcher.getIndexReader().getRefCount();
            long generationid = mNRTManager.getCurrentSearchingGen();
            Log.d(TAG, "getIndexSearcher refcount =", refcount," id = ", generationid);
            mSearcherCache.add(indexSearcher, generationid);
            object = new DCMIndexSearcher(this, indexSearcher,generationid);
            mDCMIndexSearcherList.add(object);
        } catch (OutOfMemoryError err) {
              Log.throwable(TAG, "OOM", err);
              SystemUtils.handlerOOM();
        } finally {
            mNRTLock.unlock();
            start = System.currentTimeMillis() - start;
            Log.d(TAG, "[DCM_Performance] Real getDCMIndexSearcher : [" , start , "]ms");
        }

        return object;
    }

    /**
     * Returns true when not ready, so callers neither schedule commits nor park listeners. Returns
     * false if the check throws.
     */
    private boolean isSearcherCurrent() {
        boolean bSearcherCur = false;
        if (!mbNRTReady){
              Log.e(TAG, "isSearcherCurrent", "Not ready");
            return true;
         }
        try {
            bSearcherCur = mNRTManager.isSearcherCurrent();
            Log.i(TAG, "isSearcherCurrent =", bSearcherCur);
        } catch (Exception e) {
            Log.throwable(TAG, "isSearcherCurrent", e);
        }
        return bSearcherCur;
    }

    /**
     * Does a maybeRefreshBlocking() on the NRTManager instance if the searcher is not current.
     */
    public void maybeRefreshBlocking() {
        // The refresh runs only when the searcher is stale. Any failure goes to handleException,
        // which may rebuild the whole index.
        if (mbNRTReady ) {
            long start = System.currentTimeMillis();
            Log.d(TAG,"maybeRefreshBlocking ");
            try {
                if (!mNRTManager.isSearcherCurrent()) {
                    mNRTManager.maybeRefreshBlocking();
                }
            }  catch (IOException ioex) {
                handleException(ioex);
            } catch (Exception ex) {
                handleException(ex);
            }
            start = System.currentTimeMillis() - start;
            Log.d(TAG, "[DCM_Performance] Real maybeRefresh : [" , start , "]ms");
        }
    }

    /**
     * Removes the wrapper from the tracking list, then returns the searcher to NRTManager, which
     * drops its reference. When not ready, nothing is released and only an error is logged.
     */
    protected void releaseIndexSearcher(DCMIndexSearcher ds) {
        if (mbNRTReady) {
            mNRTLock.lock();
            try {
                int refcount = ds.getIndexReader().getRefCount();
                Log.d(TAG, "releaseIndexSearcher id =",ds.getGenerationId(), " ref = ", refcount);
                mDCMIndexSearcherList.remove(ds);
                mNRTManager.release(ds.getIndexSearcher());
            } catch (OutOfMemoryError err) {
                Log.throwable(TAG, "OOM", err);
                SystemUtils.handlerOOM();
            } catch(IOException ex) {
                Log.throwable(TAG,"releaseIndexSearcher", ex );
            } catch (Exception ex) {
                Log.throwable(TAG,"Exception", ex);
            } finally {
                mNRTLock.unlock();
            }
        } else {
            Log.e(TAG, "releaseIndexSearcher called when not ready ");
        }
    }

    /**
     * The lock is taken before the flag check so that close cannot overlap a rebuild or a searcher
     * acquire; both branches unlock. A second call finds the flag false and does nothing.
     */
    public void close() {
        mNRTLock.lock();
        if (mbNRTReady) {
            mbNRTReady = false;
            mbNRTClosed = true;
            try {
                try {
                    mNRTManager.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
                mNRTManager = null;
                try {
                    mLocalWriterfactory.close(false);
                } catch (ClosingIndexException e) {

                    Log.e(TAG, "ClosingIndexException", e.toString());
                }
                mLocalWriterfactory = null;
            } catch (OutOfMemoryError err) {
                Log.e(TAG, "OOM", err.toString());
            } finally {
               mNRTLock.unlock();
            }
        } else {
            mNRTLock.unlock();
        }
    }

    /**
     * Refresh comes first so that pending listeners see the writes, then commit persists them. The
     * reschedule passes true so the task stops once the searcher is current.
     */
    protected void commitAndRefresh() {
        Log.i(TAG, "commitAndRefresh started");
        try {
            maybeRefreshBlocking();
            commit();
            doScheduleCommit(true);
        } catch (OutOfMemoryError err) {
            Log.throwable(TAG, "OOM", err);
            SystemUtils.handlerOOM();
        } catch (IndexCommitException ie) {
            handleException(ie);
        } catch (Exception e) {
            handleException(e);
        }
    }

    /** Schedules a commit to the index. 
      * Any subsequent scheduled request is ignored.
      */
    synchronized private void doScheduleCommit(boolean bFromRunnable) {
       // The running task clears its own future so that a new one can be scheduled. Example: a
       // write at 0 ms schedules a run at 2000 ms; writes at 500 ms and 1500 ms see a future and
       // only log the time left; at 2000 ms the task commits and reschedules only if the searcher
       // is still stale.
       if (bFromRunnable) {
       	mScheduledFuture = null;
       	// let's check if nrt is current 
	    if (isSearcherCurrent())
            return;
       }
       // The method is synchronized so that this check and the assignment cannot interleave
       // between writer threads and the pool thread.
       if (mScheduledFuture==null) {
            Log.v(TAG, "doScheduleCommit OK");
       	 mScheduledFuture = mScheduledTPExecutor.schedule(mRunnableTask, kRefreshAndCommitDelayms , TimeUnit.MILLISECONDS);
       } else
         Log.v(TAG, "doScheduleCommit time left =", mScheduledFuture.getDelay(TimeUnit.MILLISECONDS));
    }

    /**
     * Writes pending changes (if any) to disk.
     */
    private void commit() throws IndexCommitException {
        // Returns without error when not ready, so a task that was scheduled before close or a
        // rebuild does nothing.
        if (!mbNRTReady){
            Log.e(TAG, "commit", "Already closed ?");
            return;
        }
        long start = System.currentTimeMillis();

        // afterCommit is skipped when the commit throws, because the exception leaves the method
        // first.
        DCMUtilities.beforeCommit(mContext);
        try {
            mLocalWriterfactory.commit();
        } catch (IOException e) {
            throw new IndexCommitException("Error in committing index", e);
        }
        DCMUtilities.afterCommit(mContext);
        start = System.currentTimeMillis() - start;
        Log.d(TAG, "[DCM_Performance] Real commit : [" , start , "]ms");
    }

    /**
     * Delete given document(s) from index.
     *
     * @param generationid
     *            - generation id
     * @param query
     *            - query
     * @return long - generation id
     * @throws LuceneException
     *             Lucene related exception
     */
    public long deleteDocuments(Long generationid, Query query) throws LuceneException {
        // The returned value is the writer generation of this delete; the caller's generation is
        // returned only when the delete call fails. A commit is scheduled even on failure.
        if (!mbNRTReady){
            throw new LuceneException("deleteDocumentsby query doc not deleted");
        }
        long deleteGenId = 0;
        if (generationid != null) {
            deleteGenId = generationid.longValue();
        }
        try {
            deleteGenId = mTrackingIndexWriter.deleteDocuments(query);
        } catch (OutOfMemoryError err) {
            Log.throwable(TAG, "OOM", err);
            SystemUtils.handlerOOM();
        } catch (IOException ex) {
            Log.throwable(TAG,"deleteDocuments Exception", ex);
        } catch (Exception ex) {
            handleException(ex);
        } finally {
        		doScheduleCommit(false);
        }
        return deleteGenId;
    }

    /**
     * Unlike the query variant, this records the delete generation for id, so a later
     * updateDocument with an older generation will not re-add the deleted document.
     */
    public long deleteDocuments(Long generationid, Term t,Integer id ) throws LuceneException {
        if (!mbNRTReady){
            throw new LuceneException("deleteDocumentsDoc not deleted");
        }
        long deleteGenId = 0;
        if (generationid != null) {
            deleteGenId = generationid.longValue();
        }
        try {
            deleteGenId = mTrackingIndexWriter.deleteDocuments(t);
            mDocumentCache.add(id, deleteGenId);
        } catch (OutOfMemoryError err) {
            Log.throwable(TAG, "OOM", err);
            SystemUtils.handlerOOM();
        } catch (IOException ex) {
            Log.throwable(TAG,"deleteDocuments Exception", ex);
        } catch (Exception ex) {
            handleException(ex);
        } finally {
    		  doScheduleCommit(false);
        }
        return deleteGenId;
    }

    /**
     * API Updates given document in the index.
     *
     * @param t
     *            - term which contains document to update
     * @param doc
     *            - new document
     * @return long - index generation id
     * @throws LuceneException
     *             Lucene related exception
     */

    public long updateDocument(Term t, Iterable<? extends IndexableField> doc, Long generatonid,Integer id)
            throws LuceneException {
        // Write only when the cached generation for id is not newer than the caller's. Example:
        // the caller read at generation 5 and id was deleted at 7, so 7 > 5 and the update is
        // skipped, returning 7. If the cache holds 3, the update runs and the cache gets the new
        // generation, while the caller's 5 is returned.
        if (!mbNRTReady){
            throw new LuceneException("updateDocumentDoc not updated");
        }
        Preconditions.checkNotNull(generatonid, "Searcher id cannot be null");
        Preconditions.checkNotNull(generatonid, "reference cannot be null");
        long updateGenId = 0;
        if (generatonid != null) {
            updateGenId = generatonid.longValue();
        }
        // The value cached for id by earlier add calls; it is read before the lock-free write, so
        // it reflects only operations already recorded.
        long updateDocGenId = mDocumentCache.checkCache(id);
        try {
            if (updateDocGenId <= updateGenId) {
                long newGenId = mTrackingIndexWriter.updateDocument(t, doc);
                mDocumentCache.add(id, newGenId);
                Log.d(TAG, "mDocumentCache size  =", mDocumentCache.size());
            } else {
                updateGenId = updateDocGenId;
                Log.d(TAG, "Document is modified update on generation id =", updateGenId);
            }
        } catch (OutOfMemoryError err) {
            Log.throwable(TAG, "OOM", err);
            SystemUtils.handlerOOM();
        } catch (IOException ex) {
            Log.throwable(TAG,"updateDocument Exception", ex);
        } catch (Exception ex) {
            handleException(ex);
        } finally {
    		 doScheduleCommit(false);
        }
        return updateGenId;
    }

    /**
     * API to register refresh listeners.
     *
     * @param dcmNRTRefreshListener
     *            The listener
     */
    public void addRefreshListener(IDCMNRTRefreshListener dcmNRTRefreshListener) {
        // When not ready, the listener completes at once, because no refresh will come to notify
        // it.
        if (!mbNRTReady){
            dcmNRTRefreshListener.onCompleted();
            return;
        }
        mNRTLock.lock();
        try {
            Preconditions.checkNotNull(dcmNRTRefreshListener, "DCMNRTRefreshListener cannot be null");
            if (isSearcherCurrent()) {
                dcmNRTRefreshListener.onCompleted();
                Log.d(TAG, "addRefreshListner completed");
            } else {
                // Registers under the current writer generation. Example: registered at 4, later
                // writes raise the writer to 6, and the next refresh completes it because 4 < 6.
                long id = mTrackingIndexWriter.getGeneration();
                Log.d(TAG, "addRefreshListner pending id =" , id);
                HashSet<IDCMNRTRefreshListener> previousCallBacks = mArrayRefreshMap.get(id);
                if (previousCallBacks == null) {
                    previousCallBacks = new HashSet<IDCMNRTRefreshListener>();
                    mArrayRefreshMap.put(id, previousCallBacks);
                }
                // A HashSet ignores the same listener added twice for one generation, so the
                // counter only grows for new entries.
                boolean bSuccess = previousCallBacks.add(dcmNRTRefreshListener);
                if (bSuccess)
                    mCommandCount++;
                else
                    Log.d(TAG, "addRefreshListener ", dcmNRTRefreshListener, " not added");
            }
        } catch (Exception e) {
            Log.throwable(TAG, "Exception", e);
        } finally {
            mNRTLock.unlock();
        }
    }

    /**
     * NRTManager is about to refresh the searcher index. See
     * {@link ReferenceManager.RefreshListener#beforeRefresh()}.
     */
    @Override
    public void beforeRefresh() throws IOException {
        // nothing to be done yet
    }

    /**
     * Invoked by the NRTManager instance upon a refresh. Notifies the listeners
     * registered for generations older than the current writer generation and
     * trims the searcher and document caches.
     * 
     * @param didRefresh whether the searcher was refreshed
     * @see ReferenceManager.RefreshListener#afterRefresh(boolean)
     */
    @Override
    public void afterRefresh(boolean didRefresh) throws IOException {
        // Called by NRTManager after each refresh attempt, whether or not the searcher changed; it
        // takes mNRTLock, so it waits for any thread holding it.
        mNRTLock.lock();
        try {
            long nowid = mNRTManager.getCurrentSearchingGen();
            long genid = mTrackingIndexWriter.getGeneration();
            Set<Long> registeredId = mArrayRefreshMap.keySet();
            ArrayList<Long> keyList = new ArrayList<>();
            // Only generations strictly below the writer's are completed; a listener registered at
            // the current generation waits for a later write and refresh.
            for (long key : registeredId) {
                if (key  < genid) {
                    HashSet<IDCMNRTRefreshListener> completedList = mArrayRefreshMap.get(Long.valueOf(key));
                    keyList.add(Long.valueOf(key));
                    for (IDCMNRTRefreshListener listener : completedList) {
                        listener.onCompleted();
                        mCommandCount--;
                    }
                }
            }
            // Remove the commands that were executed.
            for (Long key : keyList) {
                mArrayRefreshMap.remove(key);
            }
            Log.d(TAG, "afterRefresh Pending = ",mArrayRefreshMap.size());
            long removedid;
            mSearcherCache.verifyIS();
            // The result bounds how much of the document cache is cleared; when no searcher is
            // cached, the bound falls back to one below the writer generation.
            removedid = mSearcherCache.getoldestid(genid -1);
            if ( mSearcherCache.size() == 0)
                mDocumentCache.clearCache(genid -1 );
            else
                mDocumentCache.clearCache(removedid);
            Log.d(TAG, " afterRefresh stats mSearcherCache =", mSearcherCache.size(),
                    " removedid = " , removedid, " nowid = ", nowid, " genid = ", genid,
                    " mDocumentCache size = ",mDocumentCache.size());
            Log.d(TAG,"afterRefresh ", "Pending RefreshMap =",mCommandCount);
        } catch (Exception e) {
            Log.throwable(TAG, "Exception", e);
        } finally {
            mNRTLock.unlock();
        }
    }

    /**
     * Facet fields for paths are added before indexing, and an IOException there stops the write.
     * The document must carry a numeric "id" field and the key field chosen by bUsePath ("path" or
     * "uri"), because getField returns null for a missing field.
     */
    public long update(Document document, ArrayList<CategoryPath> paths, long generationId, Boolean bUsePath)
            throws LuceneException {
        if (!mbNRTReady){
            throw new LuceneException("updateDoc not updated");
        }
        try {
            mLocalWriterfactory.getFacetFields().addFields(document, paths);
        } catch (IOException e) {
            // TODO log exception
            e.printStackTrace();
            // The document is not written without its category fields.
            throw new LuceneException(e);
        }
        Term t;
        if ( bUsePath) {
            t = new Term("path", document.getField("path").stringValue());
        } else {
            t = new Term("uri", document.getField("uri").stringValue());
        }
        int id = document.getField("id").numericValue().intValue();
        return updateDocument(t, document, Long.valueOf(generationId), id);
    }

    /**
     * Returns null when not ready, so callers must check it; it is synchronized on the instance,
     * like intialize.
     */
    synchronized public DirectoryTaxonomyReader getTaxoReader() throws IOException {
            if (!mbNRTReady) {
                return null;
            }
            return mLocalWriterfactory.getTaxoReader();
    }

    /**
     * Runs with mNRTLock held, and every branch unlocks exactly once; the early return inside the
     * try still unlocks through the finally. Any exception reaching here marks the index not ready
     * and rebuilds it, unless the manager is already closed, the system is shutting down, or the
     * index was reopened after the exception.
     */
    protected void handleException(Exception ex ) {
        // Stamped before waiting for the lock, so a rebuild that another thread finishes meanwhile
        // is newer than this exception and is not done again.
        mDBExceptionTime = System.currentTimeMillis();
        mNRTLock.lock();

        Log.e(TAG,"handleException", ex.getMessage() );
        Log.throwable(TAG,"handleException ", ex);
        
        // Covers both a closed manager and one never initialized, where there is nothing to roll
        // back.
        if (mbNRTClosed || mNRTManager == null ) {
            Log.e(TAG, "Already is closed state ", " will simply return");
            mNRTLock.unlock();
        } else {
            mbNRTReady = false;
            if (SystemUtils.isSystemShutdown()) { //system immediate shutdown do not initialize
                // Marks the transport as shutting down and leaves the index not ready, without
                // reopening it.
                DCMServiceLocator.get(DCMConfig.class).getTransport().setSystemOnShutdown(true);
                Log.e(TAG, "Shutdown started ", " will simply return");
                mNRTLock.unlock();
            } else {
                try {
                    if (mDBInitTime > mDBExceptionTime) {
                        Log.e(TAG, "DB was loaded after exception ", " Returning");
                        // The index reopened meanwhile stays in use.
                        mbNRTReady = true;
                        return;
                    }
  
                    // The failure state is flagged before the rebuild and set back to success only
                    // if a new NRTManager exists afterwards.
                    DCMServiceLocator.get(DCMConfig.class).setSuccessState(false);
                    DCMUtilities.setIsRebuildDoneStatus(mContext, false) ;
                    // Outstanding searchers belong to the manager about to close, so each is
                    // invalidated rather than released.
                    for (DCMIndexSearcher d: mDCMIndexSearcherList) {
                        d.invalidateIndexSearcher();
                    }
                    try {
                        // Rollback discards uncommitted changes before the writer is closed, so
                        // the reopened index starts from the last commit.
                        mLocalWriterfactory.rollback();
                        mLocalWriterfactory.close(false);
                    } catch (IOException e) {
                        e.printStackTrace();
                    } catch (ClosingIndexException ece) {
                        ece.printStackTrace();
                    }
                    try {
                        mNRTManager.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    mNRTManager = null;
                    // The new writer counts generations from the start again, so those recorded
                    // for the old one are dropped.
                    mDocumentCache.clearAll();

                    // intialize requires mNRTManager to be null, which the assignment above
                    // ensures; on failure resetLuceneDatabase ends the process.
                    resetLuceneDatabase();
                    // Listeners waiting on the old writer's generations are told now, since the
                    // new writer may not reach those generations for a long time.
                    for (HashSet<IDCMNRTRefreshListener> listeners : mArrayRefreshMap.values()) {
                        for (IDCMNRTRefreshListener listener : listeners) {
                            listener.onCompleted();
                        }
                    }
                    mArrayRefreshMap.clear();
                    mCommandCount = 0;

                    // Set again only by a successful intialize inside resetLuceneDatabase.
                    if ( mNRTManager != null) {
                        DCMServiceLocator.get(DCMConfig.class).setSuccessState(true);
                    } else {
                        Log.e(TAG, "Unable to restart Lucene DB ", "Exit process");
                        SystemUtils.killself();
                    }
                } finally {
                    mNRTLock.unlock();
                }
            }
        }
    }

    /**
     * Each open failure ends the process, because no usable index remains once the old one was
     * closed.
     */
    private void resetLuceneDatabase() {
        try {
            intialize();
        } catch (IOException e) {
            e.printStackTrace();
            SystemUtils.killself();
        } catch (OpeningIndexException e) {
            e.printStackTrace();
            SystemUtils.killself();
        } catch (OpeningTaxoException e) {
            e.printStackTrace();
            SystemUtils.killself();
        }
    }

    /**
     * Opens the writer and the taxonomy through the factory; getIndexWriter is only usable after
     * this.
     */
    private void intializeLuceneDatabase() throws OpeningIndexException, IOException,
            OpeningTaxoException {
        mLocalWriterfactory.open();
    }

    /**
     * Throws when not ready instead of returning a factory object from a closed or rebuilding
     * index.
     */
    public FacetFields getFacetFields() throws LuceneException {
        if (!mbNRTReady) {
            throw new LuceneException("getFacetFieldsLucene not ready");
        }
        return mLocalWriterfactory.getFacetFields();
    }


     /**
      * Must run once before other calls, and again after a rebuild has set mNRTManager to null;
      * otherwise checkArgument throws. The listener is added before the ready flag is set, so the
      * first refresh reaches afterRefresh. mDBInitTime is stamped last, for handleException's
      * comparison.
      */
     synchronized public void intialize() throws IOException, OpeningIndexException, OpeningTaxoException {
        Log.i(TAG, "intialize");
        Preconditions.checkArgument(mNRTManager == null, "NRT must be null");
        intializeLuceneDatabase();
        mTrackingIndexWriter = new NRTManager.TrackingIndexWriter(mLocalWriterfactory.getIndexWriter());

        // A null searcher factory is passed; this instance is the only listener registered on the
        // manager.
        mNRTManager = new NRTManager(mTrackingIndexWriter, null);

        mNRTManager.addListener(this);
        mbNRTReady = true;
        mDBInitTime = System.currentTimeMillis();
    }

    /**
     * Returns -1 when not ready, which callers can tell apart from a real generation.
     */
    public long getCurrentSearchId() {
        if (!mbNRTReady) {
            return -1;
        }
        Preconditions.checkArgument(mNRTManager != null, "NRT must be intialized");
        return mNRTManager.getCurrentSearchingGen();
    }
}
