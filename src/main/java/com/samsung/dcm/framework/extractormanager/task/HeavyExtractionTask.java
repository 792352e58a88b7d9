/*
 * Runs the image extractors that need a later, slower pass over documents already in the Lucene
 * index. It works in batches whose size and pacing come from the current DCMPolicyManager rule.
 * Each batch queries images that no late extractor has marked done yet, ordered by id and past the
 * last processed id. It runs each extractor, then writes the merged results back through the NRT
 * manager, retrying when the index generation has moved. Policy callbacks and shutdown can pause,
 * resume or end the worker thread. A static count of processed commands caps each run, and
 * postHeavyStartIntent uses that count to decide whether to start the service again.
 */
package com.samsung.dcm.framework.extractormanager.task;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.ConditionVariable;

import com.google.common.base.Preconditions;
import com.samsung.commons.Log;
import com.samsung.dcm.documents.ImageMediaDoc;
import com.samsung.dcm.documents.MediaDoc;
import com.samsung.dcm.framework.IntentHandler;
import com.samsung.dcm.framework.configuration.DCMAffinityControl;
import com.samsung.dcm.framework.configuration.DCMConfig;
import com.samsung.dcm.framework.configuration.DCMNotifications;
import com.samsung.dcm.framework.configuration.DCMPolicyManager;
import com.samsung.dcm.framework.configuration.DCMServiceLocator;
import com.samsung.dcm.framework.configuration.DcmTransport;
import com.samsung.dcm.framework.configuration.ExtractorsController;
import com.samsung.dcm.framework.configuration.IDCMPolicyObserver;
import com.samsung.dcm.framework.exceptions.LuceneException;
import com.samsung.dcm.framework.exceptions.SearchingException;
import com.samsung.dcm.framework.extractormanager.Command;
import com.samsung.dcm.framework.extractormanager.DCM_ID;
import com.samsung.dcm.framework.extractormanager.Operation;
import com.samsung.dcm.framework.extractors.Extractor;
import com.samsung.dcm.framework.indexer.utils.DocumentsUtils;
import com.samsung.dcm.framework.lucene.DCMIndexSearcher;
import com.samsung.dcm.framework.lucene.DCMNRTManager;
import com.samsung.dcm.framework.utils.DCMUtilities;
import com.samsung.dcm.framework.utils.SystemUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.StoredField;
import org.apache.lucene.document.StringField;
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
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.TopDocs;

public class HeavyExtractionTask extends DCMTask implements IDCMPolicyObserver {

    /**
     * Default cap on commands written per run; one command is counted per document and extractor
     * pair.
     */
    private static final int kMAX_OSC_COUNT = 500;
    /**
     * Static so postHeavyStartIntent can see whether any instance's worker is running; set in
     * beforeInternalRun and cleared in afterInternalRun.
     */
    private static boolean mIsAlive = false;


    /**
     * Exclusive lower bound on "id" for the next batch query, so documents already handled or
     * skipped are not fetched again in the same run.
     */
    Integer mLastProcessedImageID = -1;
    private final DcmTransport mTransport;
    private DCMPolicyManager mDCMPolicyManager = null;
    private DCMNRTManager mNRTManager = null;
    /**
     * Starts open; policyPause closes it so maybePause blocks, and policyResume or finishNow opens
     * it again.
     */
    private final ConditionVariable mPolicyPauseVariable = new ConditionVariable(true);
    /**
     * Static and overwritten by each constructor, so all instances use the context of the latest
     * one.
     */
    private static Context mContext = null;


    /**
     * Current cap, changed by setHeavyLimit and put back to kMAX_OSC_COUNT when a search finds no
     * pending images.
     */
    private static int m_Current_MAX_OSC_COUNT = kMAX_OSC_COUNT;
    /**
     * Static, so it is shared by all instances; the constructor and postHeavyStartIntent(true)
     * zero it.
     */
    private static int mOSCProcessed = 0;

    // Reusable objects, avoid allocation overhead
    private static ThreadLocal<Document> localDoc = new ThreadLocal<Document>() {
        @Override
        protected Document initialValue() {
            return new Document();
        }
    };
    private static ThreadLocal<Bundle> localbundle = new ThreadLocal<Bundle>() {
        @Override
        protected Bundle initialValue() {
            return new Bundle();
        }
    };
    /**
     * Scratch state for updateDocument, set in beforeInternalRun, so that method must not run
     * before it.
     */
    private ArrayList<CategoryPath> mUpdateCategories;
    private Document mLuceneDoc;

    /**
     * Each dependency is checked non-null except the NRT manager, which later calls use without a
     * check.
     */
    public HeavyExtractionTask() {
        DCMConfig config = DCMServiceLocator.get(DCMConfig.class);
        Preconditions.checkNotNull(config, "DCMConfig cannot be null");
        mContext = config.getContext();
        Preconditions.checkNotNull(mContext, "Context cannot be null");
        mTransport = config.getTransport();
        Preconditions.checkNotNull(mTransport, "DcmTransport cannot be null");
        mDCMPolicyManager = mTransport.getDCMPolicyManager();
        Preconditions.checkNotNull(mDCMPolicyManager, "DCMPolicyManager cannot be null");
        mNRTManager = mTransport.getNRTManager();
        mOSCProcessed = 0;
    }

    /**
     * Runs one batch per pass, then pauses if needed and sleeps the rule's timeout. It stops on a
     * stop rule, a finish request, the cap or an interrupt.
     */
    @Override
    public void internalRun() {
        int imagesToProcess;
        try {
            // Each run starts again from the lowest id.
            mLastProcessedImageID = -1;
            do {
                DCMPolicyManager.ProcessingRule currentRule = mDCMPolicyManager.getCurrentRule();
                if (currentRule != null) {
                    if (currentRule.mbStopProcessing) {
                        Log.w(TAG, "processing must be stopped");
                        break;
                    }
                    imagesToProcess = currentRule.mImagesToProcess;

                    // A batch size of zero or below skips extraction for this pass but still goes
                    // through the pause and sleep.
                    if (imagesToProcess > 0) {
                        executeOneBatch(currentRule.mImagesToProcess);
                    }

                    // The cap is checked after the batch, so a run can overshoot it: with a cap of
                    // 500, 480 processed and a batch of 30 commands, the count reaches 510 before
                    // the loop exits.
                    if (isFinishedNow() || (mOSCProcessed >= m_Current_MAX_OSC_COUNT)) {
                        Log.w(TAG, "Exit thread is requested");
                        break;
                    }

                    // Called again on every pass, after this batch's writes.
                    mNRTManager.addRefreshListener(DCMNotifications.getImageUpdateListner());
                    //Slowdown before processing next batch.
                    maybePause();
                    if (isFinishedNow()) {
                        Log.w(TAG, "Exit thread is requested");
                        break;
                    }
                    Log.w(TAG, "Going to sleep for", currentRule.mMinTimeoutInMs);
                    // An interrupt during the sleep lands in the InterruptedException handler and
                    // ends the run quietly.
                    Thread.sleep(currentRule.mMinTimeoutInMs);
                }
            } while (!isFinishedNow());
        } catch (InterruptedException e) {
            Log.d(TAG, "Thread stopped normally ");
        } catch (Exception e) {
            Log.throwable(TAG, "Exception in OSC thread", e);
        }
    }

    /**
     * Searches up to imagesToProcess pending images in ascending id order. It runs every late
     * extractor on each one and writes the results in a single updateDocuments call. The return
     * value is just the argument, and internalRun ignores it.
     */
    private int executeOneBatch(int imagesToProcess) {

        ArrayList<Command> commands = null;
        DCMIndexSearcher luceneDCMSearcher = null;
        ScoreDoc[] hits;
        TopDocs topdocs;
        // Built before the search from the current mLastProcessedImageID, so the previous batch's
        // progress narrows this one.
        BooleanQuery query = getLuceneQuery(MediaDoc.DocType.IMAGE, ImageMediaDoc.class);
        try {
            // Refreshing first makes the previous batch's "true" markers visible, so those
            // documents drop out of the query.
            mNRTManager.maybeRefreshBlocking();
            luceneDCMSearcher = mNRTManager.getDCMIndexSearcher();
            Preconditions.checkNotNull(luceneDCMSearcher, "IndexSearcher cannot be null");

            // Sort documents by id
            SortField sfield = new SortField("id", SortField.Type.INT);
            Sort sortby = new Sort(sfield);
            topdocs = luceneDCMSearcher.searchAfter(null, query, null, imagesToProcess, sortby);
            Log.i(TAG, "executeOneBatch:VA Pending Images =", topdocs.totalHits);

            // With no pending images, the shared preference is set so postHeavyStartIntent stops
            // sending start intents, and the task is asked to finish. The empty hit list then
            // falls through.
            if (topdocs.totalHits == 0) {
                SystemUtils.setHeavySharedPref(mContext, true);
                m_Current_MAX_OSC_COUNT = kMAX_OSC_COUNT;
                finishNow();
            }

            commands = new ArrayList<Command>();
            hits = topdocs.scoreDocs;

            for (ScoreDoc hit : hits) {
                maybePause();
                if (isFinishedNow()) {
                    break;
                }
                // The stored document from this search is used only to run the extractors;
                // updateDocuments fetches the document again by uri before writing.
                Document doc = luceneDCMSearcher.getDoc(hit.doc, null /* vistor */);
                Set<Extractor> extractorSet = ExtractorsController.getInstance()
                        .getLateExtractorsForClass(ImageMediaDoc.class);
                String path = doc.getField("path").stringValue();
                if (null != extractorSet) {
                    for (Extractor extractor : extractorSet) {
                        // An invalid path records the document's id and leaves the extractor loop,
                        // so no extractor runs on it and later queries skip it.
                        if (SystemUtils.isValidPathforOSC(path) == false) {
                            mLastProcessedImageID =
                                    doc.getField("id").numericValue().intValue();
                            break;
                        }
                        Bundle outdata = (Bundle) extractor.process(doc);
                        Log.d(TAG, "outdata :", outdata);
                        String uri = doc.getField("uri").stringValue();
                        // One UPDATE command per document and extractor, keyed by the document's
                        // uri.
                        Command cmd = new Command(new DCM_ID(Uri.parse(uri)), Operation.UPDATE);
                        if (null != outdata) {
                            cmd.setData(outdata);
                        }
                        commands.add(cmd);
                        cmd.setExtractors(extractor);
                        maybePause();
                    }
                }
                if (isFinishedNow()) {
                    break;
                }
            }
            // During shutdown nothing is written, and the documents keep their "false" markers so
            // a later run picks them up.
            if (SystemUtils.isSystemShutdown() == false) {
                if (commands.size() > 0) {
                    updateDocuments(commands);
                    mOSCProcessed += commands.size();
                }
                commands.clear();
            }
        } catch (IOException e) {
            Log.throwable(TAG, "Exception", e);
        } catch (SearchingException e) {
            Log.throwable(TAG, "SearchingException", e);
        } catch (LuceneException e) {
            Log.throwable(TAG, "LuceneException", e);
        } finally {
            // The searcher is released on every path, including failed searches.
            if (luceneDCMSearcher != null) {
                luceneDCMSearcher.release();
            }
        }

        return imagesToProcess;

    }

    /**
     * Uses one refresh and one searcher for all commands. Any exception is logged and abandons the
     * remaining commands.
     */
    private void updateDocuments(ArrayList<Command> commands) {
        DCMIndexSearcher searcher = null;
        try {
            mNRTManager.maybeRefreshBlocking();
            searcher = mNRTManager.getDCMIndexSearcher();
            for (Command command : commands) {
                if (SystemUtils.isSystemShutdown()) {
                    break;
                }
                Bundle outdata = command.getData().get();
                Uri uri = command.getDCMID().getUri();
                String selection = uri.toString();
                ArrayList<Document> imageDocList = new ArrayList<Document>();
                DCMUtilities.fetchLuceneDocsForUri(searcher, selection, imageDocList);
                // A uri with no indexed document is skipped.
                if (imageDocList == null || imageDocList.size() == 0) {
                    Log.i(TAG, "No Document found for the uri");
                    continue;
                }
                Document doc = imageDocList.get(0);
                Set<Extractor> extractorSet = command.getExtractors();
                for (Extractor extractor : extractorSet) {
                    // Every write uses the generation of this searcher; the public overload
                    // returns without writing when outdata is null. In that case the extractor is
                    // not marked, but the id below still advances, so the document is not retried
                    // in this run.
                    updateDocument(extractor, null, doc, outdata, searcher.getGenerationId());
                    mLastProcessedImageID = doc.getField("id").numericValue().intValue();
                }
            }
        } catch (Exception e) {
            Log.throwable(TAG, "Exception:", e);
        } finally {
            if (searcher != null) {
                searcher.release();
            }
        }
    }

    /**
     * All clauses are MUST. The query needs an id above mLastProcessedImageID, deleted equal to 0,
     * the storage query, "false" in the field named after each late extractor's class, and the
     * given doctype. With a last id of -1, ids 0 through Integer.MAX_VALUE - 1 match.
     */
    private BooleanQuery getLuceneQuery(MediaDoc.DocType type, Class<? extends MediaDoc> classtype) {
        BooleanQuery query = new BooleanQuery();

        // Add id clause
        Query atomicQuery;
        atomicQuery = NumericRangeQuery.newIntRange("id", mLastProcessedImageID,
                Integer.MAX_VALUE, false, false);
        query.add(atomicQuery, BooleanClause.Occur.MUST);

        // Add deleted field clause
        atomicQuery = NumericRangeQuery.newIntRange("deleted", 0, 0, true, true);
        query.add(atomicQuery, BooleanClause.Occur.MUST);

        // Add internal or cloud storage clause
        BooleanQuery storageQuery = DCMUtilities.getStorageQuery();
        query.add(storageQuery, BooleanClause.Occur.MUST);

        // Add plugin field clauses
        Set<Extractor> extractorSet = ExtractorsController.getInstance()
                .getLateExtractorsForClass(classtype);
        if (null != extractorSet) {
            for (Extractor extractor : extractorSet) {
                String name = extractor.getClass().getSimpleName();
                // A document lacking any one of these fields has no "false" term there and never
                // matches.
                atomicQuery = new TermQuery(new Term(name, "false"));
                query.add(atomicQuery, BooleanClause.Occur.MUST);
                Log.i(TAG, "Lucene being queried for", name);
            }
        }

        // Add DocType clause
        atomicQuery = NumericRangeQuery.newIntRange("doctype", type.ordinal(), type.ordinal(), true,
                true);
        query.add(atomicQuery, BooleanClause.Occur.MUST);

        return query;
    }

    /**
     * Policy callback: true resumes processing and false pauses it at the next maybePause.
     */
    @Override
    public void onCanProcess(boolean state) {
        Log.d(TAG, "onCanProcess ", state);
        if (state) {
            policyResume();
        } else {
            policyPause();
        }
    }


    public void policyPause() {
        Log.i(TAG, "Heavy task pausing due to policy request");
        mPolicyPauseVariable.close();
    }

    public void policyResume() {
        Log.i(TAG, "Heavy task resuming due to policy request");
        mPolicyPauseVariable.open();
    }

    /**
     * Waits on the base task's pause first, then on the policy gate.
     */
    @Override
    protected void maybePause() {
        super.maybePause();
        mPolicyPauseVariable.block();
    }

    /**
     * Opening the gate wakes a thread blocked in maybePause so it can see the finish request.
     */
    @Override
    public void finishNow() {
        super.finishNow();
        mPolicyPauseVariable.open();
    }

    /**
     * Called when the system is shutting down.
     */
    @Override
    public void onShutDown() {
        // Both pauses are released before finishing so a blocked worker can reach its exit check.
        policyResume();
        resume();
        finishNow();
    }

    public void updateBundle(Class<?> importer, MediaDoc mediadoc, Document lucenedoc,
            Bundle indata) {
    }

    /**
     * A null lucenedoc throws from checkNotNull; a null outdata writes nothing and leaves the
     * extractor unmarked.
     */
    public void updateDocument(Extractor plugin, MediaDoc mediadoc, Document lucenedoc,
            Bundle outdata, long useGenerationid) throws LuceneException {
        Preconditions.checkNotNull(lucenedoc, "Document cannot be null ");
        if (outdata == null || lucenedoc == null) {
            return;
        }
        updateDocument(plugin, lucenedoc, outdata, useGenerationid);
    }

    /**
     * Marks the plugin as done on the document, merges the extracted data and
     * writes it to the index, retrying on a newer document if the generation changed.
     *
     * @param plugin
     * @param lucenedoc
     * @param outdata
     * @param useGenerationid
     */
    private void updateDocument(Extractor plugin, Document lucenedoc,
            Bundle outdata, long useGenerationid) throws LuceneException {

        // mLuceneDoc and mUpdateCategories are reused across calls, so they are emptied first to
        // keep the previous document's fields out.
        DocumentsUtils.cleanDocumentContent(mLuceneDoc);
        mUpdateCategories.clear();
        String name = plugin.getClass().getSimpleName();
        StringField field = new StringField(name, "true", Field.Store.YES);
        // Removing the field first leaves a single value, and changing it from "false" to "true"
        // stops this document matching getLuceneQuery.
        lucenedoc.removeFields(name);
        lucenedoc.add(field);
        Log.d(TAG, "Plugin", name, " set as 1");

        updateFieldsInDoc(outdata, lucenedoc, mUpdateCategories, mLuceneDoc);
        long newgenid = mNRTManager.update(mLuceneDoc, mUpdateCategories, useGenerationid, false);
        // A different returned generation means the update raced another write. The document is
        // fetched again by uri and the update is redone with Long.MAX_VALUE. Recursion continues
        // while the returned generation differs from the one passed in.
        if (newgenid != useGenerationid) {
            Log.i(TAG, "race generationid =", useGenerationid, " newgenid = ", newgenid);
            mNRTManager.maybeRefreshBlocking();
            DCMIndexSearcher indexsearcher = null;
            ArrayList<Document> doclist = new ArrayList<Document>();
            try {
                indexsearcher = mNRTManager.getDCMIndexSearcher();
                DCMUtilities.fetchLuceneDocsForUri(indexsearcher, mLuceneDoc.getField("uri")
                        .stringValue(), doclist);
            } catch (IOException e) {
                Log.throwable(TAG, "IOException ", e);
            } finally {
                if (indexsearcher != null) {
                    indexsearcher.release();
                }
            }
            // If the uri no longer finds a document, the update is dropped.
            if (doclist.size() > 0) {
                updateDocument(plugin, doclist.get(0), outdata, Long.MAX_VALUE);
            }
        }
    }

    /**
     * Copies newDoc into updateDoc and newCategories. It then merges the bundle's scene and
     * subscene lists into the existing values, using sets to drop duplicates, and rewrites those
     * fields. For scene "Beach" it adds category "root_scene_type;Beach" and scene_type "beach".
     */
    private void updateFieldsInDoc(Bundle bundle, Document newDoc,
            ArrayList<CategoryPath> newCategories, Document updateDoc) {

        // Each list is null when its key is absent; the null checks below skip it.
        ArrayList<String> scenetypeToBeAdded = bundle
                .getStringArrayList("OSC_SCENETYPE_TO_BE_ADDED");
        ArrayList<String> subscenetypeToBeAdded = bundle
                .getStringArrayList("OSC_SUBSCENETYPE_TO_BE_ADDED");
        Set<String> existingSceneTypes = new HashSet<String>();
        Set<String> existingSubsceneTypes = new HashSet<String>();
        Set<String> existingCategories = new HashSet<String>();

        DCMUtilities.getCopyOfCurrentDoc(newDoc, newCategories, updateDoc);
        final IndexableField[] matchingsceneFields = updateDoc.getFields("scene_type");
        for (int i = 0; i < matchingsceneFields.length; i++) {
            final IndexableField field = matchingsceneFields[i];
            existingSceneTypes.add(field.stringValue());
        }

        final IndexableField[] matchingsubsceneFields = updateDoc.getFields("subscene_type");
        for (int i = 0; i < matchingsubsceneFields.length; i++) {
            final IndexableField subscenefield = matchingsubsceneFields[i];
            existingSubsceneTypes.add(subscenefield.stringValue());
        }

        final IndexableField[] matchingcategoryFields = updateDoc.getFields("categories");
        for (int i = 0; i < matchingcategoryFields.length; i++) {
            final IndexableField categoryfield = matchingcategoryFields[i];
            existingCategories.add(categoryfield.stringValue());
        }

        if (scenetypeToBeAdded != null) {
            for (String scene : scenetypeToBeAdded) {
                if (existingCategories.contains("root_scene_type" + ";" + scene) == false) {
                    existingCategories.add("root_scene_type" + ";" + scene);
                }
                String value = scene.toLowerCase();
                existingSceneTypes.add(value);
            }
        }

        if (subscenetypeToBeAdded != null) {
            for (String subscene : subscenetypeToBeAdded) {
                if (existingCategories.contains("root_subscene_type" + ";" + subscene) == false) {
                    existingCategories.add("root_subscene_type" + ";" + subscene);
                }
                String subscenevalue = subscene.toLowerCase();
                existingSubsceneTypes.add(subscenevalue);
            }
        }
        // Fields are rebuilt from HashSets, so their order in the document is not fixed.
        updateDoc.removeFields("scene_type");
        Iterator<String> iterator = existingSceneTypes.iterator();
        while (iterator.hasNext()) {
            String value = iterator.next();
            Field newValue = new StringField("scene_type", value, Field.Store.YES);
            updateDoc.add(newValue);
        }
        updateDoc.removeFields("subscene_type");
        Iterator<String> iterator_subscene = existingSubsceneTypes.iterator();
        while (iterator_subscene.hasNext()) {
            String value = iterator_subscene.next();
            Field newValue = new StringField("subscene_type", value, Field.Store.YES);
            updateDoc.add(newValue);
        }

        // Categories are rebuilt only when the set is non-empty, and newCategories is then
        // replaced entirely. Each value is split on ";" into path parts, so
        // "root_scene_type;Beach" becomes ["root_scene_type", "Beach"].
        if (existingCategories.size() > 0) {
            newCategories.clear();
            updateDoc.removeFields("categories");
            Iterator<String> iterator_cat = existingCategories.iterator();
            while (iterator_cat.hasNext()) {
                String value = iterator_cat.next();
                newCategories.add(new CategoryPath(value.split(";")));
                Field newValue = new StoredField("categories", value);
                updateDoc.add(newValue);
            }
        }
    }


    public static boolean isAlive() {
        return mIsAlive;
    }


    /**
     * The return value is true only when reset is requested, no worker is alive and the cap is
     * above zero. Sending the intent does not affect it, so reset=false always returns false.
     */
    public boolean postHeavyStartIntent(boolean reset) {
        boolean processed = false;

        if (reset) {
            mOSCProcessed = 0;
            processed = true;
        }

        // Start conditions are: no worker running, count under the cap, OSC enabled, battery and
        // memory OK, and the heavy shared preference not set.
        if (mIsAlive == false && mOSCProcessed < m_Current_MAX_OSC_COUNT) {
            if ((SystemUtils.isOSCEnabled()
                    && SystemUtils.isBatterOK(mContext)
                    && SystemUtils.isMemoryOK(mContext) && SystemUtils.getHeavySharedPref(mContext) != true)) {
                Log.i(TAG, "send intent to start OSC - startService");
                // Explicit intent to FrameworkService. The nested Data bundle carries the StartOsc
                // action, and Origin and Operation go in the outer extras.
                Intent intent = new Intent("com.samsung.dcm.action.DCM_EXECUTE");
                intent.setClassName("com.samsung.dcm", "com.samsung.dcm.framework.FrameworkService");

                Bundle actionData = new Bundle();
                actionData.putString(IntentHandler.ValidData.Action.toString(),
                        IntentHandler.ValidAction.StartOsc.toString());

                Bundle extrasBundle = new Bundle();
                extrasBundle.putString(IntentHandler.ValidExtras.Origin.toString(),
                        IntentHandler.ValidOrigins.DcmController.toString());
                extrasBundle.putString(IntentHandler.ValidExtras.Operation.toString(),
                        IntentHandler.OperationType.PerformAction.toString());
                extrasBundle.putBundle(IntentHandler.ValidExtras.Data.toString(), actionData);

                intent.putExtras(extrasBundle);
                mContext.startService(intent);
            } else {
                Log.d(TAG, "postOscStartIntent(), reset : ", reset, " NOT SENT");
                return processed;
            }
        } else {
            Log.i(TAG, "postHeavyStartIntent skipped");
            processed = false;
        }
        return processed;
    }

    @Override
    public void reset() {
        // Rewinds the id bound so the next run queries from the start.
        mLastProcessedImageID = -1;
        super.reset();
    }

    @Override
    protected void beforeInternalRun() {
        android.os.Process.setThreadPriority(HEAVY_TASK_PRIORITY);
        mIsAlive = true;
        localbundle.get();
        mLuceneDoc = localDoc.get();
        mUpdateCategories = new ArrayList<CategoryPath>();
        mDCMPolicyManager.registerDCMPolicyObserver(this);
        DCMAffinityControl.setAffinityForThread(android.os.Process.myTid(), 0, 1, 2, 3);
        mNRTManager.maybeRefreshBlocking();
        
        
        Set<Extractor> extractorSet = ExtractorsController.getInstance().getLateExtractorsForClass(ImageMediaDoc.class);
        for (Extractor ext : extractorSet) {
            ext.initialize();
        }
    }

    @Override
    protected void afterInternalRun() {
        localbundle.remove();
        localDoc.remove();
        mDCMPolicyManager.unregisterDCMPolicyObserver(this);
        mIsAlive = false;
        
        Set<Extractor> extractorSet = ExtractorsController.getInstance().getLateExtractorsForClass(ImageMediaDoc.class);
        for (Extractor ext : extractorSet) {
            ext.release();
        }
    }

    /**
     * Static, so it changes the cap for all instances; internalRun reads it after each batch.
     */
    public void setHeavyLimit(int limit) {
        m_Current_MAX_OSC_COUNT = limit;
    }

}
