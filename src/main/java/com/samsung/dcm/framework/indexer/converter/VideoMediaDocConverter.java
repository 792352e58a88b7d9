/*
 * Extends the common mapping with video fields: album, artist, description, duration, language,
 * resolution, bucket name, geographic location, a named locality and calendar events. Writing
 * first stores the shared fields through convertCommon2Document, then, only for a VideoMediaDoc,
 * the doc type and the video fields. Reading runs the base conversion first and then overlays the
 * video fields. A MediaDoc of another type is logged, and only the common fields are handled for
 * it.
 */
package com.samsung.dcm.framework.indexer.converter;

import android.location.Location;
import android.text.TextUtils;

import com.samsung.commons.Log;
import com.samsung.dcm.documents.EventData;
import com.samsung.dcm.documents.LocationData;
import com.samsung.dcm.documents.MediaDoc;
import com.samsung.dcm.documents.VideoMediaDoc;
import com.spatial4j.core.shape.Shape;

import java.io.IOException;
import java.util.List;

import org.apache.lucene.document.Document;
import org.apache.lucene.document.DoubleField;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.LongField;
import org.apache.lucene.document.StringField;
import org.apache.lucene.document.TextField;
import org.apache.lucene.index.IndexableField;

/**
 * Converts VideoMediaDocs to Lucene documents and
 * vice versa.
 */
public class VideoMediaDocConverter extends MediaDocConverter {

    /** Local constants */
    private static final String TAG = VideoMediaDocConverter.class.getSimpleName();

    @Override
    public void convert2MediaDoc(final Document doc, final MediaDoc mediaDoc) {
        // The base pass also requires uri and doctype to be present, so an incomplete document is
        // rejected before the type check runs.
        super.convert2MediaDoc(doc, mediaDoc);
        if (!(mediaDoc instanceof VideoMediaDoc)) {
            Log.e(TAG, "mediadoc not instance of VideoMediaDoc, Cannot convert");

        } else {
            VideoMediaDoc vmd = (VideoMediaDoc) mediaDoc;
            final List<IndexableField> fields = doc.getFields();
            for (final IndexableField field : fields) {

                // Names here are matched exactly but case-insensitively, unlike the prefix matches
                // in the base class.
                if (field.name().equalsIgnoreCase("artist")) {
                    vmd.setArtist(field.stringValue());
                } else if (field.name().equalsIgnoreCase("album")) {
                    vmd.setAlbum(field.stringValue());
                } else if (field.name().equalsIgnoreCase("description")) {
                    vmd.setDescription(field.stringValue());
                } else if (field.name().equalsIgnoreCase("duration")) {
                    vmd.setDuration(field.numericValue().longValue());
                } else if (field.name().equalsIgnoreCase("language")) {
                    vmd.setLanguage(field.stringValue());
                } else if (field.name().equalsIgnoreCase("resolution")) {
                    vmd.setResolution(field.stringValue());
                } else if (field.name().equalsIgnoreCase("bucket")) {
                    vmd.setBucketDisplayName(field.stringValue());
                } else if (field.name().equalsIgnoreCase("location__x")) {

                    // try to get lon and lat
                    final String lon = field.stringValue();
                    // The location is rebuilt when the location__x field is reached, paired with
                    // the first location__y value. x is taken as longitude and y as latitude,
                    // matching the makePoint(longitude, latitude) order used on write. If either
                    // value is missing, no location is set.
                    final String lat = doc.get("location__y");
                    if ((lat != null) && (lon != null)) {
                        final android.location.Location geo = new android.location.Location("DCM_Provider");
                        // parseDouble throws NumberFormatException on non-numeric text, and
                        // nothing here catches it.
                        geo.setLongitude(Double.parseDouble(lon));
                        geo.setLatitude(Double.parseDouble(lat));
                        vmd.setLocation(geo);
                    }
                } else if (field.name().equalsIgnoreCase("named_location")) {
                    // Only the locality is restored, and it comes back lowercased because it was
                    // lowercased on write.
                    LocationData location = new LocationData();
                    location.setLocality(field.stringValue());
                    vmd.setNamedPlace(location);
                } else if (field.name().equalsIgnoreCase("id")) {
                    // Sets the id from the stored id field, which the base conversion does not
                    // read.
                    vmd.setId(field.numericValue().intValue());
                }

            }
        }

    }

    @Override
    public void convert2Document(final MediaDoc mediaDoc, final Document doc) throws IOException {
        // First store the common data in Super class
        convertCommon2Document(mediaDoc, doc);

        // In this branch no doctype field is written, so the document holds only the common
        // fields.
        if (!(mediaDoc instanceof VideoMediaDoc)) {
            Log.e(TAG, "mediadoc not instance of VideoMediaDoc, Cannot convert");

        } else {

            VideoMediaDoc videoDoc = (VideoMediaDoc) mediaDoc;
        /*
         * Save doc Type.
         * 
         * This will be used to differentiate between the
         * documents in storage
         */
            storeDocType(doc, videoDoc.getDocType());

            if (videoDoc.getAlbum().isPresent()) {
                doc.add(new StringField("album", videoDoc.getAlbum().get(), Field.Store.YES));
            }
            if (videoDoc.getArtist().isPresent()) {
                doc.add(new StringField("artist", videoDoc.getArtist().get(), Field.Store.YES));
            }
            if (videoDoc.getDescription().isPresent()) {
                doc.add(new StringField("description", videoDoc.getDescription().get(), Field.Store.YES));
            }
            if (videoDoc.getDuration().isPresent()) {
                doc.add(new LongField("duration", videoDoc.getDuration().get(), Field.Store.YES));
            }
            if (videoDoc.getLanguage().isPresent()) {
                doc.add(new StringField("language", videoDoc.getLanguage().get(), Field.Store.YES));
            }
            if (videoDoc.getResolution().isPresent()) {
                doc.add(new StringField("resolution", videoDoc.getResolution().get(), Field.Store.YES));
            }
            if (videoDoc.getBucketDisplayName().isPresent()) {
                doc.add(new StringField("bucket", videoDoc.getBucketDisplayName().get(), Field.Store.YES));
            }
            if (videoDoc.getLocation().isPresent()) {
                // The point is built longitude first. Every field the inherited spatial strategy
                // produces is re-added as a stored DoubleField with the same name and value, so
                // the coordinates can be read back from stored fields.
                Shape point = mSpatialContext.makePoint(videoDoc.getLocation().get().getLongitude(), videoDoc
                        .getLocation().get().getLatitude());
                final Field[] spatialFields = mSpatialStrategy.createIndexableFields(point);
                for (final IndexableField spatialField : spatialFields) {
                    doc.add(new DoubleField(spatialField.name(), spatialField.numericValue().doubleValue(), Field.Store.YES));
                }
            }
            if (videoDoc.getNamedPlace().isPresent()) {
                LocationData lData = videoDoc.getNamedPlace().get();

                // Calls get on the locality, so a named place must carry a locality whenever it is
                // set. The value is lowercased before it is stored.
                doc.add(new StringField("named_location", lData.getLocality().get().toLowerCase(), Field.Store.YES));
            }
            if (videoDoc.getEvents().size() > 0) {
                for (final EventData event : videoDoc.getEvents()) {
                    final String eventTitle = event.getTitle();
                    // calendar_event is added only for non-empty titles. event_uri is added for
                    // every event as the URI and the title joined by a space, indexed as tokenized
                    // text so that either part can be matched.
                    if (!TextUtils.isEmpty(eventTitle)) {
                        doc.add(new StringField("calendar_event", eventTitle, Field.Store.YES));
                    }
                    doc.add(new TextField("event_uri", event.getUri().toString() + " " + eventTitle, Field.Store.YES));
                }
            }

        }
    }
}
