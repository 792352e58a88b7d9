/*
 * Checks the type suffix that DCM_ID parses from a document id and that Algorithms.appendMimeToUri
 * adds to a URI. A ;images, ;video or ;audio suffix selects the document type and is stripped from
 * the URI; no suffix gives MEDIA_DOC, and an unknown suffix throws. The mime type is matched
 * regardless of case, and text types are refused with an exception.
 */
package com.samsung.dcm.framework.extractormanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.net.Uri;

import com.samsung.commons.Algorithms;
import com.samsung.dcm.documents.MediaDoc;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.security.InvalidParameterException;

@RunWith(RobolectricTestRunner.class)
public class DocumentIdTest {
    @Test
    public void typeSuffixOfAnId() {
        DCM_ID image = new DCM_ID("content://media/external/file/7;images");
        assertEquals(Uri.parse("content://media/external/file/7"), image.getUri());
        assertEquals(MediaDoc.DocType.IMAGE, image.getDocType());
        assertEquals(MediaDoc.DocType.VIDEO, new DCM_ID("content://media/external/file/8;video").getDocType());
        assertEquals(MediaDoc.DocType.AUDIO, new DCM_ID("content://media/external/file/9;audio").getDocType());
        assertEquals(MediaDoc.DocType.MEDIA_DOC, new DCM_ID("content://media/external/file/7").getDocType());
        try {
            // The singular image is rejected; only the plural images is accepted.
            new DCM_ID("content://media/external/file/7;image");
            fail("unknown suffix");
        } catch (InvalidParameterException expected) {
        }

        Uri uri = Uri.parse("content://media/external/file/7");
        // IMAGE/PNG in upper case still maps to ;images.
        assertEquals("content://media/external/file/7;images", Algorithms.appendMimeToUri(uri, "IMAGE/PNG").toString());
        assertEquals("content://media/external/file/7;video", Algorithms.appendMimeToUri(uri, "video/mp4").toString());
        try {
            Algorithms.appendMimeToUri(uri, "text/plain");
            fail("unsupported mime");
        } catch (IllegalArgumentException expected) {
        }
    }
}
