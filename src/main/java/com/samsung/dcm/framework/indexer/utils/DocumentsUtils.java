/*
 * Empties a Lucene document by clearing the list returned by getFields, relying on that list being
 * the document's own.
 */
package com.samsung.dcm.framework.indexer.utils;

import java.util.List;

import org.apache.lucene.document.Document;
import org.apache.lucene.index.IndexableField;

public class DocumentsUtils {

    public static void cleanDocumentContent(final Document doc) {
        List<IndexableField> fields = doc.getFields(); // Document's fields

        fields.clear(); // Remove the content fields
    }
}
