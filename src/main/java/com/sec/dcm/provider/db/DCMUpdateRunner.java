/*
 * Applies content-provider updates to documents in a Lucene near-real-time index. It rewrites
 * their scene type, subscene type, user tag and named location values together with the matching
 * facet categories. update picks a bulk path when the selection mentions uri more than once, and a
 * single-selection path otherwise. Both paths search with a DCMQueryRunner over the held searcher,
 * then pass each hit to updateDocInDB, which rebuilds the document through updateCategoryInDoc and
 * writes it back through the NRT manager. The searcher and its generation id are acquired in the
 * constructor and may be replaced during update after on-demand indexing; close releases them.
 */
package com.sec.dcm.provider.db;

import android.content.ContentValues;
import android.net.Uri;
import android.util.SparseArray;

import com.google.common.base.Preconditions;
import com.samsung.commons.Log;
import com.samsung.dcm.framework.configuration.DcmTransport;
import com.samsung.dcm.framework.exceptions.LuceneException;
import com.samsung.dcm.framework.extractormanager.DCMController;
import com.samsung.dcm.framework.indexer.utils.DocumentsUtils;
import com.samsung.dcm.framework.lucene.DCMIndexSearcher;
import com.samsung.dcm.framework.lucene.DCMNRTManager;
import com.samsung.dcm.framework.utils.DCMUtilities;
import com.sec.dcm.provider.db.tokenparser.DCMToken;
import com.sec.dcm.provider.db.tokenparser.TokenParser;
import com.sec.dcm.provider.dcmcolumns.DCMDocumentAllColumns;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.StoredField;
import org.apache.lucene.document.StringField;
import org.apache.lucene.facet.params.FacetIndexingParams;
import org.apache.lucene.facet.search.DrillDownQuery;
import org.apache.lucene.facet.taxonomy.CategoryPath;
import org.apache.lucene.index.IndexableField;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.NumericRangeQuery;
import org.apache.lucene.search.Query;

public class DCMUpdateRunner {

    public static final String TAG = DCMUpdateRunner.class.getSimpleName();
    public static final int MAX_NUM_RESULTS = 5000;

    private DCMNRTManager mNRTManager;
    /**
     * Searcher behind every query this runner issues: acquired in the constructor, replaced in
     * update after a successful indexAndGet, and released in close.
     */
    private DCMIndexSearcher mNRTIndexSearcher;
    /**
     * Generation id of the held searcher. It is passed to updateDocument so that a write based on
     * an older view of the index can be detected, and it is refreshed whenever the searcher is
     * replaced.
     */
    private long mNRTSearcheId = 0;
    /**
     * Used only to index a single missing uri on demand in update.
     */
    private DCMController mDCMController = null;

    /**
     * Throws a bare IOException when no searcher can be obtained, whether getDCMIndexSearcher
     * failed with a LuceneException (logged and swallowed) or returned null. On success the
     * instance holds a searcher that close must release.
     */
    public DCMUpdateRunner(DcmTransport transport) throws IOException {
        mDCMController = transport.getDCMController();
        mNRTManager = transport.getNRTManager();
        try {
            mNRTIndexSearcher = mNRTManager.getDCMIndexSearcher();
        } catch (LuceneException e1) {
            Log.throwable(TAG, "DCMQueryRunner ", e1);
        }
        if (mNRTIndexSearcher == null) {
            throw new IOException();
        }
        mNRTSearcheId = mNRTIndexSearcher.getGenerationId();

    }

    /**
     * Per-thread scratch Document, created lazily on the first get. update and updateDocs pass it
     * to cleanDocumentContent before each hit and remove it afterwards, so the next get builds a
     * new one.
     */
    private static ThreadLocal<Document> auxDoc = new ThreadLocal<Document>() {
        @Override
        protected Document initialValue() {
            return new Document();
        }
    };

    /**
     * Runs the bulk query and updates only hits whose numeric id field is a key of uriArray,
     * returning the number of successful writes. Each matched id is removed from the caller's
     * array, so an id is written at most once and the loop stops once the array is empty. For keys
     * {12, 40} and hits with ids 7, 12 and 40, id 7 is skipped, 12 and 40 are updated, the loop
     * breaks and the result is 2. An IOException while running the query yields 0.
     */
    private int updateDocs(SparseArray<String> uriArray, Query query,
            ContentValues values, ArrayList<DCMToken> categoryToRemove) {
        int nDocUpdated = 0;
        DCMQueryRunner runner = null;

        Document luceneDoc = auxDoc.get();

        String[] projection = new String[] {
            "uri"
        };

        DCMLuceneQuery luceneQuery = DCMLuceneQuery.create(query, null, null);
        ArrayList<Document> docList;
        try {
            runner = new DCMQueryRunner(mNRTManager, mNRTIndexSearcher,
                    luceneQuery, projection, null);

            // The runner is closed in finally whether or not getDocuments succeeded; the list it
            // returned is still read afterwards.
            docList = runner.getDocuments();
        } catch (IOException e) {
            Log.e(TAG, "Exception in creating query runner", e.toString());
            return nDocUpdated;
        } finally {
            if (runner != null) {
                runner.close();
            }
        }
        if (docList != null) {
            for (Document doc : docList) {
                // The stored numeric id is looked up against the ids update parsed from the tail
                // of each uri.
                int uriId = doc.getField("id").numericValue().intValue();
                String uri = uriArray.get(uriId);
                if(uri != null) {
                    boolean status = false;
                    DocumentsUtils.cleanDocumentContent(luceneDoc);
                    // Passes the generation of the searcher that produced this hit, so
                    // updateDocInDB can tell whether the index moved on since the search.
                    status = updateDocInDB(mNRTSearcheId, doc, values, categoryToRemove);
                    if (status) {
                        nDocUpdated++;
                    }
                    uriArray.remove(uriId);
                    if (uriArray.size() == 0) {
                        break;
                    }
                }
            }
        }
        // Drops this thread's scratch Document; reached on every path except the early IOException
        // return.
        auxDoc.remove();
        return nDocUpdated;
    }

    /**
     * Builds in auxDoc the replacement for doc, starting from what getCopyOfCurrentDoc puts into
     * auxDoc and categories. It gathers the current values of the four taggable fields and the
     * stored category strings into sets, deletes those named by the removal tokens, adds the
     * comma-separated values from contentValues, then rewrites each field from its set. Category
     * strings have the form prefix;value, for example root_scene_type;beach, so each value is kept
     * both in its own field and as a facet path. categories is an output list that updateDocInDB
     * turns into facet fields.
     */
    private void updateCategoryInDoc(Document doc, ContentValues contentValues,
            ArrayList<DCMToken> categoryToRemove, ArrayList<CategoryPath> categories, Document auxDoc) {

        Set<String> columnNameset = contentValues.keySet();
        Set<String> existingSceneTypes = new HashSet<String>();
        Set<String> existingSubSceneTypes = new HashSet<String>();
        Set<String> existingUserTags = new HashSet<String>();
        Set<String> existingNamedLocation = new HashSet<String> ();
        Set<String> existingCategories = new HashSet<String>();

        DCMUtilities.getCopyOfCurrentDoc(doc, categories, auxDoc);
        //get already existing field values
        IndexableField[] sceneTypeFields = auxDoc.getFields("scene_type");
        for (int i = 0; i < sceneTypeFields.length; i++) {
            IndexableField iF = sceneTypeFields[i];
            existingSceneTypes.add(iF.stringValue());
        }
        IndexableField[] subSceneTypeFields = auxDoc.getFields("subscene_type");
        for (int i = 0; i < subSceneTypeFields.length; i++) {
            IndexableField iF = subSceneTypeFields[i];
            existingSubSceneTypes.add(iF.stringValue());
        }

        IndexableField[] userTagFields = auxDoc.getFields("user_tags");
        for (int i = 0; i < userTagFields.length; i++) {
            IndexableField iF = userTagFields[i];
            existingUserTags.add(iF.stringValue());
        }

        IndexableField[] namedLocationFields = auxDoc.getFields("named_location");
        for (int i = 0; i < namedLocationFields.length; i++) {
            IndexableField iF = namedLocationFields[i];
            existingNamedLocation.add(iF.stringValue());
        }

        IndexableField[] categoryFields = auxDoc.getFields("categories");
        for (int i = 0; i < categoryFields.length; i++) {
            IndexableField iF = categoryFields[i];
            existingCategories.add(iF.stringValue());
        }

        //remove existing values
        if(categoryToRemove != null) {
            // Removal matches field values in lower case but category strings with the argument as
            // given. A token with argument Beach removes beach from scene_type and
            // root_scene_type;Beach from categories.
            for(DCMToken token: categoryToRemove) {
                String colName   = token.getColumnName();
                if(colName != null) {
                    DCMDocumentAllColumns column = DCMDocumentAllColumns.fromString(colName);
                    // A column unknown to fromString is logged and skipped rather than failing the
                    // whole update.
                    if(column == null) {
                        Log.e(TAG, "Invalid column in CP updation ", colName);
                        continue;
                    }
                    switch (column) {
                    case scene_type:
                        existingSceneTypes.remove(token.getColumnArgument().toLowerCase());
                        existingCategories.remove("root_scene_type;" +
                                token.getColumnArgument());
                        break;
                    case subscene_type:
                        existingSubSceneTypes.remove(token.getColumnArgument().toLowerCase());
                        existingCategories.remove("root_subscene_type;" +
                                token.getColumnArgument());
                        break;
                    case user_tags:
                        existingUserTags.remove(token.getColumnArgument().toLowerCase());
                        // The category prefix here is singular, root_user_tag, while the field is
                        // user_tags; the additions below use the same prefix.
                        existingCategories.remove("root_user_tag;" +
                                token.getColumnArgument());
                        break;
                    case named_location:
                        existingNamedLocation.remove(token.getColumnArgument().toLowerCase());
                        existingCategories.remove("root_named_location;" +
                                token.getColumnArgument());
                        break;
                    default:
                        Log.e(TAG, "Not supported column for CP updation colName = ", colName);
                        Log.e(TAG, "DCMDocumentAllColumns colName = "
                                , DCMDocumentAllColumns.valueOf(colName));
                        break;
                    }
                }
            }
        }

        //check what fields are being modified
        for(String colName: columnNameset) {
            String columnArgument = contentValues.getAsString(colName);
            if(columnArgument != null) {
                columnArgument = columnArgument.trim();
            }
            // Null and whitespace-only values leave that field unchanged.
            if(columnArgument == null || columnArgument.isEmpty()) {
                continue;
            }
            // valueOf throws IllegalArgumentException for a key that names no constant;
            // updateDocInDB catches it and reports the document as not updated.
            switch (DCMDocumentAllColumns.valueOf(colName)) {
            case scene_type:
                String[] scenevalues  = columnArgument.split(",");
                for(String str: scenevalues) {
                    existingSceneTypes.add(str);
                    existingCategories.add("root_scene_type;" + str);
                }
                break;
            case subscene_type:
                String[] subscenevalues  = columnArgument.split(",");
                for(String str: subscenevalues) {
                    existingSubSceneTypes.add(str);
                    existingCategories.add("root_subscene_type;" + str);
                }
                break;
            case user_tags:
                String[] usertagvalues  = columnArgument.split(",");
                for(String str: usertagvalues) {
                    existingUserTags.add(str);
                    existingCategories.add("root_user_tag;" + str);
                }
                break;
            case named_location:
                String[] locationvalues = columnArgument.split(",");
                for(String str: locationvalues) {
                   existingNamedLocation.add(str);
                   existingCategories.add("root_named_location;" + str);
                }
                break;
            default:
                Log.i(TAG, "Not supported column for CP updation", colName);
                break;
             }
        }
        // Each field is rewritten wholesale: old instances are removed and one stored StringField
        // per set entry is added, lower-cased on the way out, in the set's unspecified iteration
        // order.
        auxDoc.removeFields("scene_type");
        Iterator<String> it = existingSceneTypes.iterator();
        while(it.hasNext()) {
            String next = it.next();
            auxDoc.add(new StringField("scene_type", next.toLowerCase(),
                    Field.Store.YES));
        }

        auxDoc.removeFields("subscene_type");
        it = existingSubSceneTypes.iterator();
        while(it.hasNext()) {
            String next = it.next();
            auxDoc.add(new StringField("subscene_type", next.toLowerCase(),
                    Field.Store.YES));
        }
        auxDoc.removeFields("user_tags");
        it = existingUserTags.iterator();
        while(it.hasNext()) {
            String next = it.next();
            auxDoc.add(new StringField("user_tags", next.toLowerCase(),
                    Field.Store.YES));
        }

        auxDoc.removeFields("named_location");
        it = existingNamedLocation.iterator();
        while(it.hasNext()) {
            String next = it.next();
            auxDoc.add(new StringField("named_location",
                    next.toLowerCase(), Field.Store.YES));
        }

        // Categories are replaced only when at least one category string remains; with an empty
        // set, the list and the stored category fields keep what the copy step left in them.
        if(existingCategories.size() > 0) {
            categories.clear();
            auxDoc.removeFields("categories");
            it = existingCategories.iterator();
            while(it.hasNext()) {
                String next = it.next();
                // Splitting on ; turns root_named_location;park into a two-component path,
                // root_named_location then park.
                categories.add(new CategoryPath(next.split(";")));
                auxDoc.add(new StoredField("categories", next));

            }
        }
    }

    /**
     * Writes the rebuilt version of oldDoc and returns whether that succeeded. Any exception
     * inside the try is logged and turned into false. A null argument, or a manager dropped by
     * close, fails the Guava checks with a NullPointerException before the try.
     */
    private boolean updateDocInDB(long useSearchId, Document oldDoc, ContentValues values,
            ArrayList<DCMToken> categoryToRemove) {
        Preconditions.checkNotNull(oldDoc, "Old document cannot be null");
        Preconditions.checkNotNull(values, "ContentValues cannot be null");
        Preconditions.checkNotNull(categoryToRemove, "DCMToken cannot be null");
        // A fresh Document per call, so the recursive retry below shares no state with the first
        // attempt.
        Document auxDoc = new Document();
        boolean updateStatus = true;

        Preconditions.checkNotNull(mNRTManager, "Manager not intialized");
        try {
            ArrayList<CategoryPath> categories = new ArrayList<CategoryPath>();
            updateCategoryInDoc(oldDoc, values, categoryToRemove, categories, auxDoc);
            // Facet fields come from the rebuilt category list and are added before the write, so
            // the stored category strings and the facet index agree.
            mNRTManager.getFacetFields().addFields(auxDoc, categories);
            // The document is replaced by its path term, with its numeric id passed alongside;
            // both are read from the rebuilt copy, which must therefore carry path and id.
            Term term = new Term("path",
                    auxDoc.getField("path").stringValue());
            int id = auxDoc.getField(
                    "id").numericValue().intValue();

            // updateDocument receives the generation the hit was read under and returns a
            // generation id; any value other than useSearchId is handled below as a race.
            long newgenid = mNRTManager.updateDocument(term, auxDoc, useSearchId, id);
            if(newgenid != useSearchId) {
                Log.i(TAG, "Race Condition generationid ="
                        , useSearchId, " newgenid = " , newgenid);
                // On a race the manager is refreshed and the document is fetched again by its uri
                // through a new searcher, so the same values and removal tokens are applied to the
                // newest stored version.
                mNRTManager.maybeRefreshBlocking();
                DCMIndexSearcher newnrtSearcher = null;
                try {
                    newnrtSearcher = mNRTManager.getDCMIndexSearcher();
                    ArrayList<Document> imageDocList = new ArrayList<Document>();
                    DCMUtilities.fetchLuceneDocsForUri(newnrtSearcher,
                            oldDoc.getField("uri").stringValue(),
                            imageDocList);
                    if(imageDocList.size() > 0) {
                        // The retry compares against Long.MAX_VALUE instead of the stale
                        // generation and operates on the first document found for the uri.
                        updateStatus = updateDocInDB(Long.MAX_VALUE, imageDocList.get(0),
                                values, categoryToRemove);
                    } else {
                        // A uri that no longer yields any document counts as a failed update.
                        updateStatus = false;
                    }
                } finally {
                    // The extra searcher is released in finally even when fetching or the retry
                    // throws.
                    if(newnrtSearcher != null )
                        newnrtSearcher.release();
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "updateDocInDB Exception:", e.toString());
            e.printStackTrace();
            updateStatus = false;
        }
        return updateStatus;
    }

    /**
     * Updates the documents matched by the selection and returns how many were updated.
     */
    public int update(int tableType, ContentValues contentValues,
            String where, String quickInsertAppend) throws IOException {
        // Returns 0 at once when there is nothing to set. Otherwise the selection picks the path:
        // more than one uri mention goes the bulk way, and anything else, including a null
        // selection, is tokenized and searched as a whole.
        int nDocUpdated = 0;
        Set<String> columnNameset = contentValues.keySet();
        if(columnNameset == null ||
                            columnNameset.size() <= 0) {
            return nDocUpdated;
        }
        // A bulk selection is parsed as an AND of a parenthesised OR-list of uri equalities and,
        // optionally, a scene_type equality, as in (uri = a OR uri = b) AND scene_type = beach;
        // the scene type both narrows the search and becomes the value removed.
        if((where != null) && isBulkUpdate(where)) {
            long startBulkUpdateTime = System.currentTimeMillis();
            Log.i(TAG, "Updation for multiple uris:Change/Remove category");
            SparseArray<String> uriArray = new SparseArray<String>();
            BooleanQuery boolQuery = new BooleanQuery();
            // Both bounds are 0 and inclusive, so only documents whose deleted field is exactly 0
            // match.
            Query deletedQuery = NumericRangeQuery.newIntRange(
                    "deleted", 0, 0, true, true);
            boolQuery.add(deletedQuery, BooleanClause.Occur.MUST);
            ArrayList<DCMToken> categoryToRemove = new ArrayList<DCMToken>();
            // split on AND / OR outside of quoted arguments
            String[] splitString = where.split("(?!'[\\p{L}0-9\\s]*)AND(?![\\p{L}0-9\\s]*')");
            for (String str : splitString) {
                if (str.contains("uri")) {
                    String tempStr = str;
                    // Takes the text between the first opening and first closing parenthesis
                    // token, so the uri list must be the only parenthesised group in this part.
                    tempStr = tempStr.substring(tempStr.indexOf(
                            DCMToken.TokenType.OPEN_PARENTHESIS.type())+1,
                            tempStr.indexOf(DCMToken.TokenType.CLOSE_PARENTHESIS.type()));
                    String[] uriList = tempStr.split("(?!'[\\p{L}0-9\\s]*)OR(?![\\p{L}0-9\\s]*')");
                    for (String uri: uriList) {
                        uri = uri.substring(uri.indexOf(
                         DCMToken.TokenType.EQUAL.type())+1).trim();
                        int id = Integer.parseInt(uri.substring((uri.lastIndexOf("/")+1)));
                        // A repeated id overwrites the earlier entry, so each document appears in
                        // the array once.
                        uriArray.put(id, uri.trim());
                    }
                } else if (str.contains("scene_type")) {
                    // The equality becomes a removal token and, as root_scene_type;value, a
                    // drill-down clause every hit must also match, so only documents carrying that
                    // scene type are changed.
                    DCMToken token = new DCMToken(str, DCMToken.TokenType.EQUAL);
                    String colArg = token.getColumnArgument();
                    categoryToRemove.add(token);
                    colArg  = "root_scene_type;" + colArg;
                    DrillDownQuery drillDownQuery = new DrillDownQuery(
                            new FacetIndexingParams(), null);
                    drillDownQuery.add(new CategoryPath(colArg.split(";")));
                    boolQuery.add(drillDownQuery, BooleanClause.Occur.MUST);
                }
            }
            nDocUpdated = updateDocs(uriArray, boolQuery, contentValues,
                    categoryToRemove);
            long endBulkUpdateTime = System.currentTimeMillis() - startBulkUpdateTime;
            Log.d(TAG, "Time taken to bulk update:", endBulkUpdateTime);
            return nDocUpdated;
        }
        // Every token of the selection is passed on as a removal token; updateCategoryInDoc acts
        // only on those that name one of the four taggable columns.
        ArrayList<DCMToken> categoryToRemove = new ArrayList<DCMToken>();
        String oldSelction = where;
        if(where != null) {
            categoryToRemove = TokenParser.Tokenizer.tokenizeSelectionClause(where);
        }
        String new_uri = null;
        int count = 0;
        // new_uri survives only when the selection has at most one equality token, for example uri
        // = X. A second equality clears it and stops the scan, which disables the on-demand
        // indexing below.
        if (categoryToRemove != null) {
            for (DCMToken token : categoryToRemove) {
                String columnName = token.getColumnName();
                if((columnName != null) && (columnName.equalsIgnoreCase("uri"))) {
                    new_uri = token.getColumnArgument();
                }
                if(token.getTokenType() == DCMToken.TokenType.EQUAL) {
                    count++;
                    if (count > 1) {
                        new_uri  = null;
                        break;
                    }
                }
            }
        }
        // The start time is taken once, so after a retry the logged search time includes indexing
        // and the refresh.
        long startSearchTime = System.currentTimeMillis();
        Log.d(TAG, "query");
        ArrayList<Document> docList = null;
        boolean bRepeatAgain = false;
        // Runs at most twice. A second pass happens only after indexAndGet reports success for a
        // single uri that the first search did not find.
        do {
            // search in Lucene db
            DCMQueryRunner runner = null;
            String[] projection = new String[] {
                    "uri",
                    "id"
            };

            DCMLuceneQuery luceneQuery = new DCMQueryBuilder(tableType,
                    oldSelction).build();
            // A null query from the builder leaves docList as it was (null on the first pass), and
            // then nothing is updated.
            if(luceneQuery != null) {
                try {
                    runner = new DCMQueryRunner(mNRTManager, mNRTIndexSearcher,
                            luceneQuery, projection, null);
                    docList = runner.getDocuments();
                } catch (IOException e) {
                    Log.e(TAG, "Exception in creating query runner", e.toString());
                    return 0;
                } finally {
                    if (runner != null) {
                        runner.close();
                    }
                }
            }
            long endSearchTime = System.currentTimeMillis() - startSearchTime;
            Log.d(TAG, "Time taken to search docs:", endSearchTime);

            // An empty result for a lone uri triggers one indexing attempt on that uri with
            // quickInsertAppend appended; checking bRepeatAgain stops a second attempt on the next
            // pass.
            if ((docList != null) && (docList.size() == 0) && (new_uri != null) &&
                                                        (!bRepeatAgain) ) {
                Log.d(TAG, "No documents found to update, try to do IndexAndGet");
                Uri uri = Uri.parse(new_uri.concat(quickInsertAppend));
                bRepeatAgain  = mDCMController.indexAndGet(uri);
                // After indexing, the manager is refreshed and the held searcher is released and
                // replaced so the next pass can see the new document. Its generation id is taken
                // as well, because updateDocInDB compares against it.
                if(bRepeatAgain) {
                    mNRTManager.maybeRefreshBlocking();
                    if (mNRTIndexSearcher != null) {
                        mNRTIndexSearcher.release();
                        mNRTIndexSearcher = null;
                    }
                    try {
                        mNRTIndexSearcher = mNRTManager.getDCMIndexSearcher();
                    } catch (LuceneException e1) {
                        Log.throwable(TAG, "DCMUpdateRunner ", e1);
                    }
                    if (mNRTIndexSearcher == null) {
                        throw new IOException();
                    }
                    mNRTSearcheId = mNRTIndexSearcher.getGenerationId();
                }
                // continue in a do-while jumps straight to the condition, so the loop repeats only
                // when indexAndGet returned true.
                continue;
            } else { //Exit from while loop;
                bRepeatAgain = false;
            }
        } while(bRepeatAgain);

        // Each hit is updated with the generation of the searcher that found it, and only writes
        // reporting success are counted.
        if (docList != null) {
            boolean status = false;
            Document luceneDoc = auxDoc.get();
            for (Document doc : docList) {
                DocumentsUtils.cleanDocumentContent(luceneDoc);
                status = updateDocInDB(mNRTSearcheId, doc, contentValues, categoryToRemove);
                if (status) {
                    nDocUpdated++;
                }
            }
            auxDoc.remove();
        }
        return nDocUpdated;
    }

    /**
     * Counts non-overlapping occurrences of the substring uri anywhere in the clause, quoted
     * values included, and returns true at the second one. uri = a OR uri = b is bulk; uri = a is
     * not.
     */
    private boolean isBulkUpdate(String where) {
        boolean bBulkDocUpdate = false;
        String findStr = "uri";
        int lastIndex = 0;
        int count = 0;

        while (lastIndex != -1) {
            lastIndex = where.indexOf(findStr, lastIndex);
            if (lastIndex != -1) {
                count++;
                lastIndex += findStr.length();
            }
            if (count > 1) {
                bBulkDocUpdate = true;
                break;
            }
        }
        return bBulkDocUpdate;
    }

    /**
     * Releases the searcher and drops the manager only while a searcher is held, so a repeated
     * call does nothing. Errors during release are logged, not thrown.
     */
    public void close () {
        try {
            if (mNRTIndexSearcher != null) {
                mNRTIndexSearcher.release();
                mNRTIndexSearcher = null;
                mNRTManager = null;
                Log.i(TAG, " NRTSearcher released");
            }
        } catch (Exception ioe) {
            Log.e(TAG, "Exception", ioe.toString());
        }
    }
}
