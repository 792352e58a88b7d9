/*
 * Runs a loop that takes indexing commands from a shared container and applies each one to a
 * Lucene index through an NRT manager. Inserts scan the media and run extractors before indexing.
 * Updates copy the stored document, merge in the changes from the command's data bundle and write
 * it back. Deletes either remove one document or mark the documents of a storage as deleted. Each
 * write carries the search generation it was based on, and a differing commit generation leads to
 * a retry, preceded by a refresh in the update and bulk-delete paths. SD-card inserts first try to
 * revive a document marked deleted at the same path and volume.
 */
package com.samsung.dcm.framework.extractormanager.task;

import android.content.ContentUris;
import android.net.Uri;
import android.os.Bundle;

import com.google.common.base.Preconditions;
import com.samsung.commons.Log;
import com.samsung.dcm.documents.AudioMediaDoc;
import com.samsung.dcm.documents.ImageMediaDoc;
import com.samsung.dcm.documents.MediaDoc;
import com.samsung.dcm.documents.VideoMediaDoc;
import com.samsung.dcm.framework.IntentHandler;
import com.samsung.dcm.framework.configuration.DCMConfig;
import com.samsung.dcm.framework.configuration.DCMServiceLocator;
import com.samsung.dcm.framework.configuration.ExtractorsController;
import com.samsung.dcm.framework.configuration.StorageController;
import com.samsung.dcm.framework.exceptions.IndexingException;
import com.samsung.dcm.framework.exceptions.LuceneException;
import com.samsung.dcm.framework.exceptions.SearchingException;
import com.samsung.dcm.framework.exceptions.UpdatingException;
import com.samsung.dcm.framework.extractormanager.Command;
import com.samsung.dcm.framework.extractormanager.DCMContainer;
import com.samsung.dcm.framework.extractors.CalendarEventExtractor;
import com.samsung.dcm.framework.extractors.Extractor;
import com.samsung.dcm.framework.extractors.NamedPlaceExtractor;
import com.samsung.dcm.framework.extractors.PersonNameExtractor;
import com.samsung.dcm.framework.indexer.IMediaDocConverter;
import com.samsung.dcm.framework.indexer.utils.DocumentsUtils;
import com.samsung.dcm.framework.lucene.DCMIndexSearcher;
import com.samsung.dcm.framework.lucene.DCMNRTManager;
import com.samsung.dcm.framework.scanner.MediaProviderScanner;
import com.samsung.dcm.framework.utils.DCMUtilities;
import com.spatial4j.core.context.SpatialContext;
import com.spatial4j.core.shape.Shape;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.lucene.document.Document;
import org.apache.lucene.document.DoubleField;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.IntField;
import org.apache.lucene.document.StoredField;
import org.apache.lucene.document.StringField;
import org.apache.lucene.document.TextField;
import org.apache.lucene.facet.taxonomy.CategoryPath;
import org.apache.lucene.index.IndexableField;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.Filter;
import org.apache.lucene.search.NumericRangeFilter;
import org.apache.lucene.search.NumericRangeQuery;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.TopDocs;
import org.apache.lucene.spatial.SpatialStrategy;
import org.apache.lucene.spatial.vector.PointVectorStrategy;

public class Worker extends DCMTask {
    private static final String TAG = Worker.class.getSimpleName();
    /**
     * Page size for the bulk-delete search; a page that returns fewer hits than this ends the
     * paging loop.
     */
    private static final int BULK_DELETE_BATCH_SIZE = 1000;
    private final DCMContainer mContainer;
    private final DCMNRTManager mNRTManager;
    private final MediaProviderScanner mScanner;
    /**
     * Indexer over the same NRT manager, used for plain inserts, delayed plugin info and
     * single-URI deletes.
     */
    private final NRTMediaIndexer mIndexer;

    public Worker(DCMContainer container, MediaProviderScanner scanner) {
        this.mContainer = Preconditions.checkNotNull(container);
        this.mScanner = Preconditions.checkNotNull(scanner);
        // The NRT manager comes from the configured transport; construction fails with
        // NullPointerException if the container, scanner or manager is null.
        this.mNRTManager = Preconditions.checkNotNull(DCMServiceLocator.get(DCMConfig.class).getTransport()
                .getNRTManager());
        this.mIndexer = new NRTMediaIndexer(this.mNRTManager, new Document());
    }

    /**
     * Loops until the task is finished, pausing when asked. A null command from the container ends
     * the loop, and an interrupt while waiting is logged and also ends it. LuceneException from
     * the handlers propagates to the caller.
     */
    @Override
    protected void internalRun() throws LuceneException {
        try {
            while (!(isFinishedNow())) {
                maybePause();
                Command command = this.mContainer.take();
                if (command == null) {
                    Log.d(TAG, "No command exiting");
                    return;
                }
                Log.d(TAG, "Took command from container. URI = ", command.getDCMID().getUri(), " for id = ",
                        command.getCommandIds());
                switch (command.getOperation()) {
                    case INSERT:
                    case QUICK_INSERT:
                        boolean sdCard = command.isSdCardAction();
                        // SD-card inserts try the bulk path first. When it revives an existing
                        // deleted document the command is done; on no match or a failure the full
                        // scan-and-index insert runs.
                        if (sdCard && processBulkInsert(command)) {
                            continue;
                        }
                        processInsert(command);
                        break;
                    case UPDATE:
                    case QUICK_UPDATE:
                        // Updates start from the manager's current search generation, which
                        // processUpdate may raise to its searcher's generation.
                        processUpdate(command, this.mNRTManager.getCurrentSearchId());
                        if (command.isHighPriority()) {
                            Log.d(TAG, "high priority command, calling maybeRefreshBlocking");
                            // High-priority updates block until a refreshed searcher is open, so a
                            // following search sees the change; low-priority ones leave visibility
                            // to a later refresh.
                            this.mNRTManager.maybeRefreshBlocking();
                        } else {
                            Log.d(TAG, "low priority command, not calling maybeRefreshBlocking");
                        }
                        break;
                    case DELETE:
                    case QUICK_DELETE:
                        // SD-card deletes mark the storage's live documents as deleted instead of
                        // removing a single URI.
                        if (command.isSdCardAction()) {
                            processBulkDelete(command);
                        } else {
                            processDelete(command);
                        }
                }
            }
        } catch (InterruptedException e) {
            Log.throwable(TAG, "Thread got interrupted!", e);
        }
    }

    /**
     * Returns true only when a document marked deleted with the command's path and FAT volume id
     * exists and was rewritten. It returns false on no match or on UpdatingException or
     * IOException, so the caller falls back to a full insert. The searcher is released in all
     * cases.
     */
    private boolean processBulkInsert(Command command) throws LuceneException {
        DCMIndexSearcher searcher = null;
        long start = System.currentTimeMillis();
        int fatVolumeId = StorageController.getInstController().getFatVolumeId(command.getStorageId());
        Log.d(TAG, "Processing BULK Insert command: ", command.getDCMID().getUri(), " fat volume Id:", fatVolumeId);

        boolean processedBulk = false;
        try {
            searcher = this.mNRTManager.getDCMIndexSearcher();
            if (searcher == null) {
                throw new UpdatingException("Searcher is null");
            }
            // Matches on path plus FAT volume id, restricted to deleted=1; only the first hit is
            // fetched and used.
            BooleanQuery query = buildQueryMatchingDocs(command.getDCMID().getPath(), fatVolumeId, true);
            List<Document> documentsToUpdate = runLuceneQuery(searcher, query, 1);
            // The generation of this searcher is the one the update below is checked against.
            long searchId = searcher.getGenerationId();
            Log.d(TAG, "BULK insert found ", Integer.valueOf(documentsToUpdate.size()), " documents");
            if (documentsToUpdate.size() > 0) {
                ArrayList<CategoryPath> categories = new ArrayList<>();
                Document document = new Document();
                // Copies the stored fields into a fresh document and collects its facet categories
                // into the list.
                DCMUtilities.getCopyOfCurrentDoc(documentsToUpdate.get(0), categories, document);
                Bundle data;
                // With a fields bundle present, data is that same bundle object, so the deleted,
                // uri and id values below are also written into the command's own data.
                if (hasDataBundle(command)) {
                    Log.i(TAG, "Command has data bundle, it means that update has come");
                    data = command.getData().get().getBundle(IntentHandler.ValidData.Fields.toString());
                } else {
                    // Without one, the command gets a new fields bundle carrying the two resync
                    // flags, so addDataFromExtractors below finds a bundle and runs. Data stays a
                    // separate empty bundle that only carries the three values set below.
                    data = new Bundle();
                    Bundle dataBundle = new Bundle();
                    dataBundle.putBoolean("CALENDAR_RESYNC", true);
                    dataBundle.putBoolean("PERSON_NAME_RESYNC", true);
                    Bundle b = new Bundle();
                    b.putBundle(IntentHandler.ValidData.Fields.toString(), dataBundle);
                    command.setData(b);
                }
                // Revives the document: deleted becomes 0, and uri and id take the command's URI.
                // For example, a URI ending in /42 gives id 42, the parsed long narrowed to int.
                data.putInt("deleted", 0);
                data.putString("uri", command.getDCMID().getUri().toString());
                data.putInt("id", (int) ContentUris.parseId(command.getDCMID().getUri()));
                updateLuceneDoc(data, document, categories);
                // Only the calendar-event and person-name extractors are rerun here; they replace
                // whatever extractors the command carried.
                Set<Extractor> extractors = new HashSet<>();
                extractors.add(ExtractorsController.getInstance().getExtractorInstance(CalendarEventExtractor.class));
                extractors.add(ExtractorsController.getInstance().getExtractorInstance(PersonNameExtractor.class));
                command.setExtractors(extractors);
                // After this clear, the list passed to update holds only what the extractor step
                // rebuilds from the document's categories fields. It stays empty if neither
                // extractor returns a list bundle or the category set is empty.
                categories.clear();
                addDataFromExtractors(command, document, categories);

                Log.v(TAG, "processBulkInsert: ", document);
                long commitId = this.mNRTManager.update(document, categories, searchId, true);
                Log.d(TAG, "Updating: commitId=", Long.valueOf(commitId), ", searchId=", Long.valueOf(searchId));
                // A differing commit generation triggers one more update with the same searchId;
                // that second result is not checked.
                if (commitId != searchId) {
                    Log.d(TAG, "Colision! Reupdating...");
                    this.mNRTManager.update(document, categories, searchId, true);
                }
                categories.clear();
                fireCommandCallbacks(command, CommandStatus.COMPLETED);
                processedBulk = true;
            }
        } catch (UpdatingException e) {
            Log.throwable(TAG, "UpdatingException caught during BULK indexing! ", e);
        } catch (IOException e) {
            Log.throwable(TAG, "IOException caught during BULK indexing! ", e);
        } finally {
            if (searcher != null) {
                searcher.release();
            }
        }
        long end = System.currentTimeMillis() - start;
        Log.d(TAG, "[DCM_Performance] Real processBulkInsert : [", Long.valueOf(end), "]ms processedBulk = "
                + processedBulk);
        return processedBulk;
    }

    /**
     * Scans the media, runs the command's extractors on the typed document, then indexes it. A
     * failed scan, an interrupt between extractors or an indexing error ends with an aborted
     * callback. Document types other than image, audio and video return without any callback.
     */
    private void processInsert(Command command) {
        long start = System.currentTimeMillis();
        Log.d(TAG, "Processing Insert command: ", command);
        MediaDoc mediaDoc = this.mScanner.scan(command.getDCMID());
        if (mediaDoc == null) {
            Log.w(TAG, "Scanning failed, aborting command processing");
            fireCommandCallbacks(command, CommandStatus.ABORTED);
            return;
        }
        // The FAT volume id is stored on the document so that processBulkInsert's path-and-volume
        // query can match it later.
        int fatVolumeId = StorageController.getInstController().getFatVolumeId(mediaDoc.getStorageId());
        Log.d(TAG, "Storing sdcard Id in DB", Integer.valueOf(fatVolumeId), " for path:", mediaDoc.getPath().get());
        mediaDoc.setFatVolumeId(fatVolumeId);
        switch (command.getDocType().get()) {
            case IMAGE:
                // The interrupt flag is checked before each extractor, so an interrupt stops the
                // loop between extractors, not during one.
                for (Extractor extractor : command.getExtractors()) {
                    if (command.isInterrupted()) {
                        fireCommandCallbacks(command, CommandStatus.ABORTED);
                        return;
                    }
                    maybePause();
                    extractor.process((ImageMediaDoc) mediaDoc);
                }
                break;
            case AUDIO:
                for (Extractor extractor : command.getExtractors()) {
                    if (command.isInterrupted()) {
                        fireCommandCallbacks(command, CommandStatus.ABORTED);
                        return;
                    }
                    maybePause();
                    extractor.process((AudioMediaDoc) mediaDoc);
                }
                break;
            case VIDEO:
                for (Extractor extractor : command.getExtractors()) {
                    if (command.isInterrupted()) {
                        fireCommandCallbacks(command, CommandStatus.ABORTED);
                        return;
                    }
                    maybePause();
                    extractor.process((VideoMediaDoc) mediaDoc);
                }
                break;
            default:
                return;
        }
        // Each insert that reaches indexing carries the category root_metadata;DUMMY, so the
        // document has at least one category.
        String dummyCategory = "root_metadata" + ";" + "DUMMY";
        mediaDoc.addCategory(dummyCategory);
        Log.d(TAG, "added dummy CATEGORY_ROOT_METADATA");
        try {
            // With a fields bundle, the document is converted and merged with the bundle's changes
            // in a single write; otherwise it is indexed as scanned.
            if (hasDataBundle(command)) {
                Log.d(TAG, "Converting and updating mediaDoc");
                Bundle data = command.getData().get().getBundle(IntentHandler.ValidData.Fields.toString());
                convertAndUpdate(data, mediaDoc);
            } else {
                long searchId = this.mNRTManager.getCurrentSearchId();
                long commitId = this.mIndexer.indexDocument(mediaDoc, searchId);
                Log.d(TAG, "Indexing: commitId=", Long.valueOf(commitId), ", genId=", Long.valueOf(searchId));
                // On a generation mismatch the same document is indexed again with the same
                // searchId; the second result is not checked.
                if (commitId != searchId) {
                    Log.d(TAG, "Collision! Reindexing: commitId=", Long.valueOf(commitId), ", searchId=",
                            Long.valueOf(searchId));
                    this.mIndexer.indexDocument(mediaDoc, searchId);
                }
            }
        } catch (IndexingException e) {
            Log.throwable(TAG, "IndexingException caught! ", e);
            // Indexing errors mark the command interrupted, so the status check below reports it
            // as aborted.
            command.interrupt();
        } catch (LuceneException e) {
            Log.throwable(TAG, "processInsert", e);
            command.interrupt();
        }

        if (command.isInterrupted()) {
            fireCommandCallbacks(command, CommandStatus.ABORTED);
        } else {
            fireCommandCallbacks(command, CommandStatus.COMPLETED);
        }
        long end = System.currentTimeMillis() - start;
        Log.d(TAG, "[DCM_Performance] Real processInsert : [", Long.valueOf(end), "]ms");
    }

    /**
     * Finds the live (deleted=0) document for the command's URI, optionally reruns extractors,
     * merges the bundle's changes and writes the result back. Commands without a fields bundle
     * only get a completed callback. The method retries itself once by recursion with
     * Long.MAX_VALUE as searchId, which also stops any further recursion.
     */
    private void processUpdate(Command command, long searchId) throws LuceneException {
        long start = System.currentTimeMillis();
        // Decided before any work is done; an empty extractor set skips addDataFromExtractors for
        // every matched document.
        boolean useExtractors = command.getExtractors().size() > 0;
        DCMIndexSearcher searcher = null;
        try {
            if (hasDataBundle(command)) {
                Bundle data = command.getData().get().getBundle(IntentHandler.ValidData.Fields.toString());
                Log.d(TAG, "Updating document with data - ", Arrays.toString(data.keySet().toArray()));

                searcher = this.mNRTManager.getDCMIndexSearcher();
                if (searcher == null) {
                    throw new UpdatingException("Searcher is null");
                }
                BooleanQuery query = buildQueryMatchingDocs(command.getDCMID().getUri(), false);
                // At most one document is fetched, even if several match.
                List<Document> documentsToUpdate = runLuceneQuery(searcher, query, 1);
                Log.d(TAG, "Updating: documentsToUpdate =", Integer.valueOf(documentsToUpdate.size()));
                // The write is checked against the newer of the caller's generation and this
                // searcher's generation; for example, 7 and 9 gives 9.
                searchId = Math.max(searchId, searcher.getGenerationId());
                // Stays -1 when no document matched, which differs from any real searchId, so an
                // empty result also leads to one refresh-and-retry pass.
                long commitId = -1L;
                for (Document iterDoc : documentsToUpdate) {
                    ArrayList<CategoryPath> categories = new ArrayList<>();
                    Document document = new Document();
                    DCMUtilities.getCopyOfCurrentDoc(iterDoc, categories, document);
                    int docType = document.getField("doctype").numericValue().intValue();
                    if ((data.containsKey("OSC_SCENETYPE_TO_BE_ADDED"))
                            && (docType == MediaDoc.DocType.IMAGE.ordinal())) {
                        // -1 marks an absent faceCount field. Only in that case is the image
                        // rescanned for faces and the field replaced, so images that already have
                        // a stored count are not rescanned.
                        int faceCount = -1;
                        IndexableField faceCountField = document.getField("faceCount");
                        if (faceCountField != null) {
                            faceCount = faceCountField.numericValue().intValue();
                        }
                        if (faceCount == -1) {
                            String uriValue = document.getField("uri").stringValue();
                            faceCount = this.mScanner.scanForFaceCount(uriValue, MediaDoc.DocType.IMAGE);
                            document.removeField("faceCount");
                            document.add(new IntField("faceCount", faceCount, Field.Store.YES));
                        }
                    }
                    // Extractors run before updateLuceneDoc so that the place names they put into
                    // the bundle are applied in the same pass.
                    if (useExtractors) {
                        addDataFromExtractors(command, document, categories);
                    }

                    updateLuceneDoc(data, document, categories);
                    Log.v(TAG, "processUpdate: ", document);
                    // The interrupt flag is checked after the document is built but before it is
                    // written, so an aborted command leaves that document unchanged in the index.
                    if (command.isInterrupted()) {
                        fireCommandCallbacks(command, CommandStatus.ABORTED);
                        Log.i(TAG, "processUpdate interrupted");
                        return;
                    }
                    commitId = this.mNRTManager.update(document, categories, searchId, false);
                    Log.d(TAG, "Updating: commitId=", Long.valueOf(commitId), ", searchId=", Long.valueOf(searchId));
                }
                // On a generation mismatch retry once after refreshing, without a generation check
                if ((commitId != searchId) && (searchId != Long.MAX_VALUE)) {
                    // The inner call fires the callback, and this call then returns without firing
                    // it again; the finally block still releases this call's searcher.
                    Log.d(TAG, "Colision! Reupdating...");
                    this.mNRTManager.maybeRefreshBlocking();
                    processUpdate(command, Long.MAX_VALUE);
                    return;
                }
            }
        } catch (UpdatingException e) {
            Log.throwable(TAG, "UpdatingException caught! ", e);
        } catch (IOException e) {
            Log.throwable(TAG, "IOException caught! ", e);
        } finally {
            if (searcher != null) {
                searcher.release();
            }
        }
        // Also reached after a caught UpdatingException or IOException, so those failures still
        // report completed.
        fireCommandCallbacks(command, CommandStatus.COMPLETED);
        long end = System.currentTimeMillis() - start;
        Log.d(TAG, "[DCM_Performance] Real processUpdate : [", Long.valueOf(end), "]ms");
    }

    /**
     * Runs each of the command's extractors on the Lucene document and folds their bundle results
     * into the document, the category list and the command's fields bundle. It does nothing when
     * the fields bundle is absent. The command's data must be present, because get() is called on
     * it directly.
     */
    private void addDataFromExtractors(Command command, Document document, List<CategoryPath> categories) {
        Set<Extractor> extractors = command.getExtractors();
        Bundle b = command.getData().get().getBundle(IntentHandler.ValidData.Fields.toString());
        if (b == null) {
            Log.i(TAG, "NO fields bundle Extractor will not run");
            return;
        }
        for (Extractor ext : extractors) {
            // The named-place extractor only gets new location fields when the bundle has a
            // latitude; longitude is then read from the same bundle, defaulting to 0.0 if it is
            // absent.
            if ((ext instanceof NamedPlaceExtractor) && b.containsKey("latitude")) {
                document.removeField("location__x");
                document.removeField("location__y");
                SpatialContext spatialContext = SpatialContext.GEO;
                SpatialStrategy spatialStrategy = new PointVectorStrategy(spatialContext, "location");
                if (document.getField("location") != null) {
                    document.removeField("location");
                }
                // The first category starting with root_named_location gives the previous place;
                // for example, root_named_location;Paris yields Paris, which is recorded for
                // updateLuceneDoc to drop.
                Set<String> categoryNameFields = convertToStringSet(document.getFields("categories"));
                for (String name : categoryNameFields) {
                    if (name.startsWith("root_named_location")) {
                        String oldLocation = name.split(";")[1];
                        b.putString("nameplace_to_be_removed", oldLocation);
                        break;
                    }
                }

                double lat = b.getDouble("latitude");
                double lon = b.getDouble("longitude");
                Shape point = spatialContext.makePoint(lon, lat);
                Field[] createdFields;
                // PointVectorStrategy yields the coordinate fields under the location prefix. They
                // are added as created here, not rewrapped as stored DoubleFields the way
                // updateLuceneDoc does it.
                int fieldCount = (createdFields = spatialStrategy.createIndexableFields(point)).length;
                for (int index = 0; index < fieldCount; index++) {
                    IndexableField f = createdFields[index];
                    document.add(f);
                }
            }
            // Bundle results are handled by key: a place name, an event list or a person-name
            // list, checked in that order, with only the first matching key used. Other results
            // are ignored.
            Object data = ext.process(document);
            if ((data instanceof Bundle)) {
                Bundle inBundle = (Bundle) data;
                if (inBundle.containsKey("nameplace_to_be_added")) {
                    // Copied into the fields bundle so that a later updateLuceneDoc call adds the
                    // place category and the named_location field.
                    b.putString("nameplace_to_be_added", inBundle.getString("nameplace_to_be_added"));
                } else if (inBundle.containsKey("EVENT_LIST")) {
                    // Existing calendar fields and root_calendar_event categories are dropped
                    // first, so the list fully replaces the previous events; a null list just
                    // clears them.
                    ArrayList<String> eventList = inBundle.getStringArrayList("EVENT_LIST");
                    document.removeFields("calendar_event");
                    document.removeFields("event_uri");
                    Set<String> existingCategories = convertToStringSet(document.getFields("categories"));
                    if (existingCategories.size() > 0) {
                        Iterator<String> iter = existingCategories.iterator();
                        while (iter.hasNext()) {
                            String category = iter.next();
                            if (category.contains("root_calendar_event")) {
                                iter.remove();
                            }
                        }
                    }
                    if (eventList != null) {
                        for (int i = 0; i < eventList.size(); i++) {
                            String event = eventList.get(i);
                            // Each entry is split at its first space into uri and title. For
                            // example, "e12 Team sync" gives calendar_event "team sync", event_uri
                            // "e12 Team sync" and category root_calendar_event;Team sync.
                            int delimPosition = event.indexOf(" ");
                            String uri = event.substring(0, delimPosition);
                            String title = event.substring(delimPosition + 1);
                            document.add(new StringField("calendar_event", title.toLowerCase(), Field.Store.YES));
                            document.add(new TextField("event_uri", uri + " "
                                    + title, Field.Store.YES));
                            existingCategories.add("root_calendar_event" + ";" + title);
                        }
                    }
                    // Categories are rewritten only when the set is non-empty; if removing the
                    // events emptied it, the stored categories fields and the list keep their
                    // previous content.
                    if (existingCategories.size() > 0) {
                        categories.clear();
                        document.removeFields("categories");
                        for (String category : existingCategories) {
                            categories.add(new CategoryPath(category.split(";")));
                            document.add(new StoredField("categories", category));
                        }
                    }
                } else if (inBundle.containsKey("PERSON_NAME_LIST")) {
                    ArrayList<String> personNameList = inBundle.getStringArrayList("PERSON_NAME_LIST");
                    // Same replace pattern for people: person_names fields and root_person
                    // categories are removed, then rebuilt from the list, with names lowercased in
                    // the field but kept as given in the category.
                    Set<String> existingCategories = convertToStringSet(document.getFields("categories"));
                    document.removeFields("person_names");
                    if (existingCategories.size() > 0) {
                        Iterator<String> iter = existingCategories.iterator();
                        while (iter.hasNext()) {
                            String category = iter.next();
                            if (category.contains("root_person")) {
                                iter.remove();
                            }
                        }
                    }
                    if (personNameList != null) {
                        for (String name : personNameList) {
                            document.add(new StringField("person_names", name.toLowerCase(), Field.Store.YES));
                            existingCategories.add("root_person" + ";" + name);
                        }
                    }
                    if (existingCategories.size() > 0) {
                        categories.clear();
                        document.removeFields("categories");
                        for (String category : existingCategories) {
                            categories.add(new CategoryPath(category.split(";")));
                            document.add(new StoredField("categories", category));
                        }
                    }
                }
            }
        }
    }

    /**
     * Marks the live documents whose storage_id equals the command's storage as deleted
     * (deleted=1) instead of removing them, paging through hits in batches until done or the task
     * finishes. The completed callback fires from the finally block, so it fires on success, on
     * IOException and on early exit alike.
     */
    private void processBulkDelete(Command command) throws LuceneException {
        // Refreshes first so the searcher sees earlier writes before any page is read.
        this.mNRTManager.maybeRefreshBlocking();

        int fatVolumeId = StorageController.getInstController().getFatVolumeId(command.getStorageId());
        Log.i(TAG, "processBulkDelete: storageid=", command.getStorageId(), " fatVolume Id=", fatVolumeId);

        DCMIndexSearcher nrtSearcher = null;
        try {
            nrtSearcher = this.mNRTManager.getDCMIndexSearcher();
            long searchId = nrtSearcher.getGenerationId();
            BooleanQuery query = buildQueryDocsOnSdCard(command.getStorageId());
            // Only documents with deleted=0 are paged, so documents already marked are skipped.
            Filter filter =
                    NumericRangeFilter.newIntRange("deleted", Integer.valueOf(0), Integer.valueOf(0), true, true);
            ScoreDoc after = null;
            boolean searchAgain = true;
            ArrayList<CategoryPath> categories = new ArrayList<>();
            Document newDocument = new Document();
            while (searchAgain) {
                // searchAfter continues from the last hit of the previous page; after is null for
                // the first page.
                TopDocs topdocs = nrtSearcher.searchAfter(after, query, filter, BULK_DELETE_BATCH_SIZE, null);
                Log.i(TAG, "Hits = ", Integer.valueOf(topdocs.totalHits), " processing = ",
                        Integer.valueOf(topdocs.scoreDocs.length));
                for (ScoreDoc scoreDoc : topdocs.scoreDocs) {
                    Document oldDocument = nrtSearcher.getDoc(scoreDoc.doc, null);
                    // A differing generation means the index moved after this searcher opened. The
                    // code then refreshes, re-reads the current version of the document by uri
                    // from a fresh searcher, and marks that version deleted with Long.MAX_VALUE as
                    // searchId.
                    if (applyBulkDelete(newDocument, oldDocument, searchId, categories) != searchId) {
                        Log.i(TAG, "Colision! during bulk delete must not occur ");
                        this.mNRTManager.maybeRefreshBlocking();
                        DCMIndexSearcher newseracher = this.mNRTManager.getDCMIndexSearcher();
                        ArrayList<Document> imageDocList = new ArrayList<>();
                        try {
                            DCMUtilities.fetchLuceneDocsForUri(newseracher,
                                    oldDocument.getField("uri").stringValue(), imageDocList);
                            if (imageDocList.size() > 0) {
                                applyBulkDelete(newDocument, imageDocList.get(0), Long.MAX_VALUE, categories);
                            }
                        } finally {
                            if (newseracher != null) {
                                newseracher.release();
                            }
                        }
                    }
                    after = scoreDoc;
                    // Returning here skips the final refresh; the finally block still releases the
                    // searcher and fires the callback.
                    if (isFinishedNow()) {
                        return;
                    }
                }
                // A full page means more hits may follow. For example, 2500 hits are read as 1000,
                // 1000 and 500; exactly 1000 hits costs one extra empty search.
                searchAgain = topdocs.scoreDocs.length >= BULK_DELETE_BATCH_SIZE;
            }
            // The final refresh makes the deletions visible to later searches.
            this.mNRTManager.maybeRefreshBlocking();
        } catch (IOException e) {
            Log.throwable(TAG, "IOException caught during bulk delete!: ", e);
        } finally {
            if (nrtSearcher != null) {
                nrtSearcher.release();
            }
            fireCommandCallbacks(command, CommandStatus.COMPLETED);
        }
    }

    /**
     * Rebuilds the reused newDocument and category list from oldDocument, sets deleted to 1,
     * writes the result and returns the commit generation for the caller to compare with searchId.
     * Both buffers are cleared first, so nothing carries over from the previous document.
     */
    private long applyBulkDelete(Document newDocument, Document oldDocument, long searchId,
                                 ArrayList<CategoryPath> categories) throws LuceneException {
        DocumentsUtils.cleanDocumentContent(newDocument);
        categories.clear();
        DCMUtilities.getCopyOfCurrentDoc(oldDocument, categories, newDocument);
        newDocument.removeField("deleted");
        newDocument.add(new IntField("deleted", 1, Field.Store.YES));
        return this.mNRTManager.update(newDocument, categories, searchId, false);
    }

    /**
     * Removes the single document for the command's URI through the indexer. The commit generation
     * is only logged and never retried. The completed callback fires even when an
     * UpdatingException is caught.
     */
    private void processDelete(Command command) {
        long start = System.currentTimeMillis();
        try {
            long searchId = this.mNRTManager.getCurrentSearchId();
            long commitId = this.mIndexer.deleteDoc(command.getDCMID().getUri(), searchId);
            Log.d(TAG, "Deleting: commitId=", Long.valueOf(commitId), ", genId=", Long.valueOf(searchId));
        } catch (UpdatingException e) {
            Log.throwable(TAG, "Exception caught while deleting documents!: ", e);
        } finally {
            fireCommandCallbacks(command, CommandStatus.COMPLETED);
        }
        long end = System.currentTimeMillis() - start;
        Log.d(TAG, "[DCM_Performance] Real processDelete : [", Long.valueOf(end), "]ms");
    }

    /**
     * Returns up to max_expected stored documents for the query, in the searcher's result order.
     * IO and search errors are logged and yield whatever was collected, possibly an empty list.
     */
    private List<Document> runLuceneQuery(DCMIndexSearcher indexSearcher, BooleanQuery query, int max_expected) {
        List<Document> documents = new ArrayList<>();
        try {
            ScoreDoc[] scoreDocs = indexSearcher.searchAfter(null, query, null, max_expected, null).scoreDocs;
            for (ScoreDoc scoreDoc : scoreDocs) {
                Document document = indexSearcher.getDoc(scoreDoc.doc, null);
                documents.add(document);
            }
        } catch (IOException e) {
            Log.throwable(TAG, "Exception caught! ", e);
        } catch (SearchingException e) {
            Log.throwable(TAG, "SearchingException caught! ", e);
        }
        return documents;
    }

    /**
     * Applies the changes named in the bundle to the document in place and rebuilds the category
     * list from the document's categories. Absent keys leave their fields as they are; the
     * sentinel defaults are 0.0 for the coordinates and -1 for deleted and id.
     */
    private void updateLuceneDoc(Bundle b, Document doc, List<CategoryPath> categories) {
        ArrayList<String> facetagsToBeAdded = b.getStringArrayList("facetags_to_be_added");
        ArrayList<String> facetagsToBeRemoved = b.getStringArrayList("facetags_to_be_removed");
        ArrayList<String> scenetypeToBeAdded = b.getStringArrayList("OSC_SCENETYPE_TO_BE_ADDED");
        ArrayList<String> subscenetypeToBeAdded = b.getStringArrayList("OSC_SUBSCENETYPE_TO_BE_ADDED");
        String namePlace = b.getString("nameplace_to_be_added");
        String oldNamePlace = b.getString("nameplace_to_be_removed");
        String filePath = b.getString("file_path");
        double latitude = b.getDouble("latitude", 0.0D);
        double longitude = b.getDouble("longitude", 0.0D);
        int deleted = b.getInt("deleted", -1);
        String uri = b.getString("uri");
        int field_id = b.getInt("id", -1);


        // Multivalued fields are read into sets so duplicates collapse; they are written back in
        // set order further below.
        Set<String> existingPersonNames = convertToStringSet(doc.getFields("person_names"));
        Set<String> existingSceneTypes = convertToStringSet(doc.getFields("scene_type"));
        Set<String> existingSubsceneTypes = convertToStringSet(doc.getFields("subscene_type"));
        Set<String> existingCategories = convertToStringSet(doc.getFields("categories"));
        if (facetagsToBeRemoved != null) {
            for (String tag : facetagsToBeRemoved) {
                String name;
                // A tag starting with profile is kept whole as the category name, while other tags
                // use the part after the first slash. person_names always takes the part after the
                // first slash, lowercased: p/Ann gives root_person;Ann and ann, while profile/Bob
                // gives root_person;profile/Bob and bob.
                if (tag.startsWith("profile"))
                    name = tag;
                else
                    name = tag.split("/")[1];
                existingCategories.remove("root_person" + ";" + name);
                existingPersonNames.remove(tag.split("/")[1].toLowerCase());
            }
        }
        if (facetagsToBeAdded != null) {
            for (String tag : facetagsToBeAdded) {
                String name;
                if (tag.startsWith("profile"))
                    name = tag;
                else
                    name = tag.split("/")[1];
                existingCategories.add("root_person" + ";" + name);
                existingPersonNames.add(tag.split("/")[1].toLowerCase());
            }
        }
        // Scene and subscene tags are only ever added here, never removed; the category keeps the
        // tag's case, while the field value is lowercased.
        if (scenetypeToBeAdded != null) {
            for (String tag : scenetypeToBeAdded) {
                if (!(existingCategories.contains("root_scene_type" + ";" + tag))) {
                    existingCategories.add("root_scene_type" + ";" + tag);
                }
                existingSceneTypes.add(tag.toLowerCase());
            }
        }
        if (subscenetypeToBeAdded != null) {
            for (String tag : subscenetypeToBeAdded) {
                if (!(existingCategories.contains("root_subscene_type" + ";" + tag))) {
                    existingCategories.add("root_subscene_type" + ";" + tag);
                }
                existingSubsceneTypes.add(tag.toLowerCase());
            }
        }

        // An old place clears named_location and its category before any new place is added.
        if ((oldNamePlace != null) && (!oldNamePlace.isEmpty())) {
            doc.removeField("named_location");
            existingCategories.remove("root_named_location" + ";" + oldNamePlace);
        }

        if ((namePlace != null) && (!namePlace.isEmpty())) {
            existingCategories.add("root_named_location" + ";" + namePlace);
        }
        // A new file path replaces path and both title fields, the title being the part after the
        // last slash; for example, a/b/c.jpg gives c.jpg and its lowercased form.
        if (filePath != null) {
            int delimPosition = filePath.lastIndexOf('/');
            String fileName = filePath.substring(delimPosition + 1);
            doc.removeField("title");
            doc.removeField("title_lower");
            doc.add(new StringField("title", fileName, Field.Store.YES));
            doc.add(new StringField("title_lower", fileName.toLowerCase(), Field.Store.YES));
            doc.removeField("path");
            doc.add(new StringField("path", filePath, Field.Store.YES));
        }
        // The location is rewritten only when both coordinates are non-zero, so a point whose
        // latitude or longitude is exactly 0 is never written from the bundle.
        if ((latitude != 0.0D) && (longitude != 0.0D)) {
            doc.removeField("location__x");
            doc.removeField("location__y");
            SpatialContext spatialContext = SpatialContext.GEO;
            SpatialStrategy spatialStrategy = new PointVectorStrategy(spatialContext, "location");
            if (doc.getField("location") != null) {
                doc.removeField("location");
            }
            Shape point = spatialContext.makePoint(longitude, latitude);
            Field[] createdFields = spatialStrategy.createIndexableFields(point);
            int fieldCount = createdFields.length;
            for (int index = 0; index < fieldCount; index++) {
                IndexableField f = createdFields[index];
                // Each coordinate is re-added as a stored DoubleField that carries the strategy
                // field's name and value.
                doc.add(new DoubleField(f.name(), f.numericValue().doubleValue(), Field.Store.YES));
            }
            // A new location with no new place name drops the stale named_location field.
            if (namePlace == null) {
                doc.removeField("named_location");
            }
        }
        if (namePlace != null) {
            doc.removeField("named_location");
            doc.add(new StringField("named_location", namePlace.toLowerCase(), Field.Store.YES));
        }
        // -1 means the key was absent; any other value, including 0, replaces the field.
        if (-1 != deleted) {
            doc.removeField("deleted");
            doc.add(new IntField("deleted", deleted, Field.Store.YES));
        }
        if (-1 != field_id) {
            doc.removeField("id");
            doc.add(new IntField("id", field_id, Field.Store.YES));
        }
        if (uri != null) {
            doc.removeField("uri");
            doc.add(new StringField("uri", uri, Field.Store.YES));
        }
        // These three fields are always fully rewritten from their sets, even when no change to
        // them was requested.
        doc.removeFields("person_names");
        for (String tag : existingPersonNames) {
            doc.add(new StringField("person_names", tag, Field.Store.YES));
        }
        doc.removeFields("scene_type");
        for (String tag : existingSceneTypes) {
            doc.add(new StringField("scene_type", tag, Field.Store.YES));
        }
        doc.removeFields("subscene_type");
        for (String tag : existingSubsceneTypes) {
            doc.add(new StringField("subscene_type", tag, Field.Store.YES));
        }
        // Categories are rebuilt only from a non-empty set, and splitting on ; turns
        // root_person;Ann into a two-level CategoryPath. With an empty set, both the list and the
        // stored fields are left as they were.
        if (existingCategories.size() > 0) {
            categories.clear();
            doc.removeFields("categories");
            for (String category : existingCategories) {
                categories.add(new CategoryPath(category.split(";")));
                doc.add(new StoredField("categories", category));
            }
        }
    }

    /**
     * Converts the scanned MediaDoc into a fresh Lucene document, applies the bundle's changes and
     * writes the result in one step. With categories, the $facets field is removed and the faceted
     * update is used; without them, the document replaces the one with the same uri term. Nothing
     * happens when no converter exists, and an IOException is logged and swallowed.
     */
    private void convertAndUpdate(Bundle b, MediaDoc mediaDoc) throws LuceneException {
        Log.d(TAG, "convertAndUpdate " + mediaDoc.getUri().toString());

        Document document = new Document();
        IMediaDocConverter converter = IMediaDocConverter.getConverter(mediaDoc);
        if (converter != null) {
            try {
                converter.setFacetFields(this.mNRTManager.getFacetFields());
                converter.convert2Document(mediaDoc, document);
                ArrayList<CategoryPath> categories = new ArrayList<>();
                updateLuceneDoc(b, document, categories);
                if (categories.size() != 0) {
                    document.removeField("$facets");
                    this.mIndexer.addDelayedPluginInfo(document, mediaDoc);
                    Log.d(TAG, "cateogories = ", categories, b);

                    this.mNRTManager.update(document, categories, this.mNRTManager.getCurrentSearchId(), false);
                } else {
                    Log.e(TAG, "No category present", "Facet search will fail");
                    this.mIndexer.addDelayedPluginInfo(document, mediaDoc);
                    Term term = new Term("uri", document.getField("uri").stringValue());
                    this.mNRTManager.updateDocument(term, document,
                            this.mNRTManager.getCurrentSearchId(), mediaDoc.getId());
                }
            } catch (IOException e) {
                Log.throwable(TAG, "Exception caught! ", e);
            }
        }
    }

    /**
     * Maps the status to the command's matching callback, firing exactly one callback per call.
     */
    private void fireCommandCallbacks(Command command, CommandStatus status) {
        switch (status) {
            case ABORTED:
                command.fireCommandCallback_onCommandAborted();
                break;
            case COMPLETED:
                command.fireCommandCallback_onCommandCompleted();
                break;
        }
    }

    /**
     * Matches the document with exactly this uri and the given deleted flag: 1 when deleted is
     * true, otherwise 0.
     */
    private BooleanQuery buildQueryMatchingDocs(Uri uri, boolean deleted) {
        BooleanQuery query = new BooleanQuery();
        query.add(new TermQuery(new Term("uri", uri.toString())), BooleanClause.Occur.MUST);
        int i;
        if (deleted) {
            i = 1;
        } else {
            i = 0;
        }
        query.add(NumericRangeQuery.newIntRange("deleted", Integer.valueOf(i), Integer.valueOf(i), true, true),
                BooleanClause.Occur.MUST);

        return query;
    }

    /**
     * Matches by exact path and FAT volume id. deletedOnly adds a deleted=1 clause; without it,
     * the deleted state is not constrained.
     */
    private BooleanQuery buildQueryMatchingDocs(String path, int fatVolumeId, boolean deletedOnly) {
        BooleanQuery query = new BooleanQuery();

        query.add(new TermQuery(new Term("path", path)), BooleanClause.Occur.MUST);
        query.add(NumericRangeQuery.newIntRange("fatvolume_id", Integer.valueOf(fatVolumeId), Integer.valueOf(
                fatVolumeId), true, true), BooleanClause.Occur.MUST);
        if (deletedOnly) {
            query.add(NumericRangeQuery.newIntRange("deleted", Integer.valueOf(1), Integer.valueOf(1), true, true),
                    BooleanClause.Occur.MUST);
        }

        return query;
    }

    /**
     * Matches every document of one storage regardless of its deleted state; the caller adds its
     * own filter.
     */
    private BooleanQuery buildQueryDocsOnSdCard(int storageid) {
        BooleanQuery query = new BooleanQuery();
        query.add(NumericRangeQuery.newIntRange("storage_id", Integer.valueOf(storageid), Integer.valueOf
                (storageid), true, true), BooleanClause.Occur.MUST);
        return query;
    }

    /**
     * True only when the data is present and holds a non-null fields bundle; the handlers use this
     * to choose between bundle-driven and plain processing.
     */
    private boolean hasDataBundle(Command command) {
        return (command.getData().isPresent())
                && (command.getData().get().getBundle(IntentHandler.ValidData.Fields.toString()) != null);
    }

    /**
     * Collects the string values into a HashSet, dropping duplicates and order; an empty array
     * gives an empty set.
     */
    private Set<String> convertToStringSet(IndexableField[] indexableFields) {
        Set<String> fields = new HashSet<>();
        for (IndexableField iF : indexableFields) {
            fields.add(iF.stringValue());
        }
        return fields;
    }

    /**
     * Outcome passed to fireCommandCallbacks to select which command callback fires.
     */
    private static enum CommandStatus {
        ABORTED,

        COMPLETED;
    }
}
