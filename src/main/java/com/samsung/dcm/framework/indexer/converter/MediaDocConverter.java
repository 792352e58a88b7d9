/*
 * Maps the common media fields between a MediaDoc and a Lucene Document in both directions.
 * convert2Document writes the shared fields through convertCommon2Document and then tags the
 * document with its doc type through storeDocType. convert2MediaDoc walks a stored document's
 * fields and copies the recognised ones back. Subclasses reuse the two protected helpers and add
 * their own fields, so the field names written here are the same names matched when reading.
 */
package com.samsung.dcm.framework.indexer.converter;

import android.net.Uri;

import com.google.common.base.Preconditions;
import com.samsung.commons.Log;
import com.samsung.dcm.documents.MediaDoc;
import com.samsung.dcm.framework.indexer.IMediaDocConverter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.IntField;
import org.apache.lucene.document.LongField;
import org.apache.lucene.document.StoredField;
import org.apache.lucene.document.StringField;
import org.apache.lucene.facet.taxonomy.CategoryPath;
import org.apache.lucene.index.IndexableField;

/**
 * Converts MediaDocs to Lucene documents and vice
 * versa.
 */
public class MediaDocConverter extends IMediaDocConverter {

    private static final String TAG = MediaDocConverter.class.getSimpleName();

    @Override
    public String toString() {
        return MediaDocConverter.class.getSimpleName();
    }
    /**
     * Convert MediaDoc to Document.
     *
     * @param mediaDoc
     * @param doc
     * @throws IOException
     */

    @SuppressWarnings("deprecation")
    protected void convertCommon2Document(final MediaDoc mediaDoc, final Document doc) throws IOException {
        Preconditions.checkNotNull(mediaDoc);
        Preconditions.checkNotNull(doc);
        // Optional values are added only when present, so a reader must expect any of them to be
        // missing. The title is also stored lowercased under title_lower, which convert2MediaDoc
        // does not match, because it compares the name to title exactly.
        if (mediaDoc.getTitle().isPresent()) {
            doc.add(new StringField("title", mediaDoc.getTitle().get(), Field.Store.YES));
            doc.add(new StringField("title_lower", mediaDoc.getTitle().get().toLowerCase(), Field.Store.YES));
        }
        if (mediaDoc.getCreationDate().isPresent()) {
            doc.add(new LongField("date", mediaDoc.getCreationDate().get(), Field.Store.YES));
        }
        if (mediaDoc.getPath().isPresent()) {
            doc.add(new StringField("path", mediaDoc.getPath().get(), Field.Store.YES));
        }
        // uri and id are written unconditionally, and convert2MediaDoc refuses any document
        // without a uri field.
        doc.add(new StringField("uri", mediaDoc.getUri().toString(), Field.Store.YES));
        doc.add(new IntField("id", mediaDoc.getId(), Field.Store.YES));
        if (mediaDoc.getMimeType().isPresent()) {
            // A StoredField is kept for retrieval but not indexed, so mimetype can be read back
            // from a hit but cannot be searched on.
            doc.add(new StoredField("mimetype", mediaDoc.getMimeType().get()));
        }
        doc.add(new IntField("storage_id", mediaDoc.getStorageId(), Field.Store.YES));
        doc.add(new IntField("fatvolume_id", mediaDoc.getFatVolumeId(), Field.Store.YES));
        doc.add(new IntField("deleted", mediaDoc.getDeleted(), Field.Store.YES));
        doc.add(new LongField("bucket_id", mediaDoc.getBucketId(), Field.Store.YES));
        // Each tag becomes a separate user_tags value, lowercased, so the tags Beach and beach
        // both end up as the value beach.
        if (mediaDoc.getUserTags().size() > 0) {
            for (final String tag : mediaDoc.getUserTags()) {
                doc.add(new StringField("user_tags", tag.toLowerCase(), Field.Store.YES));
            }
        }
        Log.d(TAG, "Media doc categories are present=", mediaDoc.getCategoriesCount()>0);
        // Categories are faceted only when facet fields are configured. Each category string is
        // split on ';' into a path, so "Places;Seoul" becomes the two-component path Places /
        // Seoul. The raw string is also stored under categories so it can be read back as a whole.
        if (mediaDoc.getCategoriesCount() > 0 && mFacetFields != null) {
            Preconditions.checkNotNull(mFacetFields);
            final List<String> categories = mediaDoc.getCategories();
            final List<CategoryPath> mCategories = new ArrayList<>();
            for (final String category : categories) {
                mCategories.add(new CategoryPath(category.split(";")));
                doc.add(new StoredField("categories", category));
            }
            mFacetFields.addFields(doc, mCategories);
        }
    }

    /**
     * Stores the enum ordinal rather than its name, so reordering the MediaDoc.DocType constants
     * changes what already-indexed documents decode to.
     */
    protected void storeDocType(Document doc,MediaDoc.DocType doctype){
    	doc.add(new IntField("doctype",doctype.ordinal(), Field.Store.YES));
    }
    
    @Override
    public void convert2Document(MediaDoc mediaDoc, Document doc) throws IOException {
        convertCommon2Document(mediaDoc, doc);
        /*
         * Save doc Type.
         * 
         * This will be used to differentiate between the
         * documents in storage
         */
        storeDocType(doc, mediaDoc.getDocType());
    }

    /**
     * Convert Document to MediaDoc.
     *
     * @param doc
     * @param mediaDoc
     */
    @Override
    public void convert2MediaDoc(Document doc, MediaDoc mediaDoc) {
        Preconditions.checkNotNull(doc);
        Preconditions.checkNotNull(mediaDoc);
        // A document without a uri or doctype value fails here with a NullPointerException from
        // Guava, before any field is copied.
        Preconditions.checkNotNull(doc.get("uri"));
        Preconditions.checkNotNull(doc.get("doctype"));
        final List<IndexableField> fields = doc.getFields();
        String tag;
        int sId;
        final Set<String> tags = new HashSet<String>();
        // The first matching branch wins, in this order. Several branches use startsWith, so any
        // field whose name begins with date, path, uri, mimetype or categories lands in that
        // branch.
        for (final IndexableField field : fields) {
            if (field.name().equals("title")) {
                mediaDoc.setTitle(field.stringValue());
            } else if (field.name().startsWith("date")) {
                mediaDoc.setCreationDate(field.numericValue().longValue());
            } else if (field.name().startsWith("path")) {
                mediaDoc.setPath(field.stringValue());
            } else if (field.name().startsWith("uri")) {
                mediaDoc.setUri(Uri.parse(field.stringValue()));
            } else if (field.name().startsWith("mimetype")) {
                mediaDoc.setMimeType(field.stringValue());
            } else if (field.name().startsWith("categories")) {
                // All categories values are fetched at once with getValues, so each repeated
                // categories field just rebuilds the same full list.
                mediaDoc.setCategories(new ArrayList<String>(Arrays.asList(doc.getValues("categories"))));
            } else if (field.name().equalsIgnoreCase("user_tags")) {
                // Tags are gathered into a set and assigned after the loop, so duplicate values
                // collapse into one.
                tag = field.stringValue();
                tags.add(tag);
            } else if (field.name().equalsIgnoreCase("storage_id")) {
                sId = field.numericValue().intValue();
                mediaDoc.setStorageId(sId);
            } else if (field.name().equalsIgnoreCase("fatvolume_id")) {
            	sId = field.numericValue().intValue();
            	mediaDoc.setFatVolumeId(sId);
            } else if (field.name().equals("deleted")) {
                mediaDoc.setDeleted(field.numericValue().intValue());
            } else if (field.name().equals("bucket_id")) {
                mediaDoc.setBucketId(field.numericValue().longValue());
            }
        }
        // Assigned even when empty, so a document with no user_tags gives the MediaDoc an empty
        // tag set.
        mediaDoc.setUserTags(tags);
    }
}
