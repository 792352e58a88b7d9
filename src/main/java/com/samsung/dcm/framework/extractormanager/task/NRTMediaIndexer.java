/*
 * Adds media documents to the near-real-time index and deletes them, keyed by a Term on the "uri"
 * field. indexDocument builds a new Lucene Document through the converter matched to the MediaDoc
 * and adds a stored "false" marker for each late extractor of that class. It then replaces any
 * document with the same uri and returns the generation that updateDocument gives back. deleteDoc
 * passes the uri term and the numeric id from the last path segment. Both methods wrap
 * LuceneException in the caller-facing exception types.
 */
package com.samsung.dcm.framework.extractormanager.task;

import android.net.Uri;

import com.google.common.base.Preconditions;
import com.samsung.commons.Log;
import com.samsung.dcm.documents.MediaDoc;
import com.samsung.dcm.framework.configuration.ExtractorsController;
import com.samsung.dcm.framework.exceptions.IndexingException;
import com.samsung.dcm.framework.exceptions.LuceneException;
import com.samsung.dcm.framework.exceptions.UpdatingException;
import com.samsung.dcm.framework.extractors.Extractor;
import com.samsung.dcm.framework.indexer.IMediaDocConverter;
import com.samsung.dcm.framework.indexer.utils.DocumentsUtils;
import com.samsung.dcm.framework.lucene.DCMNRTManager;

import java.util.Iterator;
import java.util.Set;

import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.StringField;
import org.apache.lucene.index.Term;

class NRTMediaIndexer {
    private static final String TAG = NRTMediaIndexer.class.getSimpleName();

    private DCMNRTManager mNRTManager = null;

    public NRTMediaIndexer(DCMNRTManager nrtManager, final Document doc) {
        mNRTManager = Preconditions.checkNotNull(nrtManager, "DCMNRTManager must not be null");
    }

    public long deleteDoc(Uri uri, Long generationId) throws UpdatingException {
        Preconditions.checkNotNull(uri, "List of Uris must not be null");
        final Term term = new Term("uri", uri.toString());
        try {
            // The last path segment must parse as an int; for ".../file/17" the id is 17, and a
            // non-numeric segment throws NumberFormatException, which is not caught here.
            return mNRTManager.deleteDocuments(generationId, term, Integer.valueOf(uri.getLastPathSegment()));
        } catch (LuceneException e) {
            Log.throwable(TAG, "deleteDoc", e);
            throw new UpdatingException(e);
        }
    }

    public long indexDocument(MediaDoc mediaDoc, Long generationId) throws IndexingException {
        Preconditions.checkNotNull(mediaDoc, "MediaDoc must not be null");
        Preconditions.checkNotNull(mediaDoc.getUri(), "Media doc should have Uri filled");
        // A new document on each call, so calls share no document state.
        final Document mLuceneDoc = new Document();
        DocumentsUtils.cleanDocumentContent(mLuceneDoc);
        try {
            IMediaDocConverter mediaDocConverter = IMediaDocConverter.getConverter(mediaDoc);
            // With no converter the document stays empty, getField("uri") returns null, and the
            // NullPointerException that follows is wrapped below.
            if (mediaDocConverter != null) {
                mediaDocConverter.setFacetFields(mNRTManager.getFacetFields());
                mediaDocConverter.convert2Document(mediaDoc, mLuceneDoc);
            }

            addDelayedPluginInfo(mLuceneDoc, mediaDoc);

            final Term term = new Term("uri", mLuceneDoc.getField(
                    "uri").stringValue());
            // Replaces any existing document whose "uri" term matches, so indexing the same media
            // twice leaves one copy.
            return mNRTManager.updateDocument(term, mLuceneDoc, generationId,
                    mediaDoc.getId());

        } catch (Exception e) {

            // Any exception, runtime ones included, reaches the caller as IndexingException.
            Log.throwable(TAG, "Indexing exception:", e);
            throw new IndexingException(e);
        }
    }

    public void addDelayedPluginInfo(Document lucenedoc, MediaDoc doctype) {

        // A null set adds nothing; otherwise each late extractor gets one stored field named by
        // its class's simple name with the value "false".
        Set<Extractor> extractors = ExtractorsController.getInstance()
                .getLateExtractorsForClass(
                        doctype.getClass());

        if (extractors != null) {
            for (Iterator<Extractor> it = extractors.iterator(); it.hasNext();) {
                Extractor ext = it.next();
                Field field = new StringField(ext.getClass().getSimpleName(), "false",
                        Field.Store.YES);
                Log.d(TAG, "Plugin", ext.getClass().getSimpleName(), " set as false");
                lucenedoc.add(field);
            }
        }
    }
}
