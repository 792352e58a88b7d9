/*
 * Identifies one media item by a URI string that may carry a document-type suffix after its last
 * ';'. The constructor keeps the full parsed input and a copy with the suffix cut off, and it
 * derives the doc type from the suffix. Equality and hashing use only the suffix-free URI, so two
 * IDs that differ only in suffix or path are equal.
 */
package com.samsung.dcm.framework.extractormanager;

import android.net.Uri;

import com.google.common.base.Preconditions;
import com.samsung.commons.Algorithms;
import com.samsung.dcm.documents.MediaDoc;

public class DCM_ID {
    private final Uri mUri;
    private final String mPath;
    private final MediaDoc.DocType mDocType;
    /**
     * Holds the whole input including any ';' suffix, while mUri holds the part before the last
     * ';'.
     */
    private final Uri mUriWithType;


    public DCM_ID(final Uri uri) {
        // With no path given, the URI string itself serves as the path.
        this(uri.toString(), uri.toString());
    }

    public DCM_ID(final String uri) {
        this(uri, uri);
    }

    public DCM_ID(final Uri uri, final String path) {
        this(uri.toString(), path);
    }

    public DCM_ID(final String uri, final String path) {
        Preconditions.checkNotNull(uri, "uri is null");

        mUriWithType = Uri.parse(uri);

        // the doc type, if any, follows the last ';' of the uri
        int index = uri.lastIndexOf(';');
        // For "a;b;c", mUri parses "a;b" and the type comes from the full string; with no ';' the
        // type falls back to MEDIA_DOC.
        if (-1 != index) {
            mUri = Uri.parse(uri.substring(0, index));
            mDocType = Algorithms.getDocTypeByUri(uri);
        } else {
            mUri = Uri.parse(uri);
            mDocType = MediaDoc.DocType.MEDIA_DOC;
        }
        // A null path throws here, after the URI fields have already been parsed.
        mPath = Preconditions.checkNotNull(path, "path is null");
    }

    public Uri getUri() {
        return mUri;
    }

    public String getPath() {
        return mPath;
    }

    public MediaDoc.DocType getDocType() {
        return mDocType;
    }

    public Uri getUriWithType() {
        return mUriWithType;
    }

    @Override
    public int hashCode() {
        // Uses the same field as equals, so equal IDs share a hash.
        return mUri.hashCode();
    }

    @Override
    public boolean equals(Object rhs) {
        // Requires an exact class match, so an instance of a subclass never equals a DCM_ID.
        if ((rhs != null) && rhs.getClass().equals(this.getClass())) {
            DCM_ID other = (DCM_ID) rhs;
            return mUri.equals(other.getUri());
        }
        return false;
    }

    @Override
    public String toString() {
        return "DCMID [uri=" + mUri + ", path==" + mPath + "]";
    }

}
