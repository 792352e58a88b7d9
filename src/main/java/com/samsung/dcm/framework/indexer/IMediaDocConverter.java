/*
 * Defines the field names shared by the Lucene search index and a registry that picks the
 * converter for a media type. Each concrete converter turns a MediaDoc into index fields and back.
 * getConverter chooses a converter either from a MediaDoc's type or from the numeric doctype field
 * stored in an index document. The registry holds a single instance per type, created when the
 * class loads, so every caller shares those instances and anything set on them, such as the facet
 * fields.
 */
package com.samsung.dcm.framework.indexer;

import android.util.SparseArray;

import com.google.common.base.Preconditions;
import com.samsung.dcm.documents.MediaDoc;
import com.samsung.dcm.framework.indexer.converter.AudioMediaDocConverter;
import com.samsung.dcm.framework.indexer.converter.ImageMediaDocConverter;
import com.samsung.dcm.framework.indexer.converter.VideoMediaDocConverter;
import com.spatial4j.core.context.SpatialContext;

import java.io.IOException;

import org.apache.lucene.document.Document;
import org.apache.lucene.facet.index.FacetFields;
import org.apache.lucene.spatial.SpatialStrategy;
import org.apache.lucene.spatial.vector.PointVectorStrategy;

public abstract class IMediaDocConverter {
	public static final String FIELD_TITLE = "title";
	public static final String FIELD_TITLE_LOWER = "title_lower";
	public static final String FIELD_PATH = "path";
	public static final String FIELD_URI = "uri";
    public static final String FIELD_ID = "id";
    public static final String FIELD_LOCATION = "location";

    public static final String FIELD_GENRE = "genre";
    public static final String FIELD_BUCKET_ID = "bucket_id";
    public static final String FIELD_BUCKET_DISPLAY_NAME = "bucket";

    /**
     * Holds lowercased display names of persons, one field per person.
     */
    public static final String FIELD_PERSON = "person_names";

    public static final String FIELD_ARTIST = "artist";
	public static final String FIELD_ALBUM = "album";

	public static final String FIELD_NAMED_LOCATION = "named_location";
	
	public static final String FIELD_EVENT_TITLE = "calendar_event";
	public static final String FIELD_EVENT_URI = "event_uri";

    public static final String FIELD_YEAR = "year";
    public static final String FIELD_DESCRIPTION = "description";
    public static final String FIELD_DURATION = "duration";
    public static final String FIELD_LANGUAGE = "language";
    public static final String FIELD_USER_TAG = "user_tags";
    public static final String FIELD_CATEGORIES = "categories";
    public static final String FIELD_DOCTYPE = "doctype";
    public static final String FIELD_MIME = "mimetype";
    public static final String FIELD_FACECOUNT = "faceCount";
    public static final String FIELD_RESOLUTION = "resolution";
    public static final String FIELD_PLACE = "place";

	public static final String FIELD_CREATION_DATE = "date";

	public static final String FIELD_OSC_STATUS = "osc_status";

	public static final String FIELD_SCENE_TYPE = "scene_type";
	public static final String FIELD_SUBSCENE_TYPE = "subscene_type";
	public static final String FIELD_STORAGE_ID = "storage_id";
	public static final String FIELD_FATVOLUME_ID = "fatvolume_id";

    public static final String FIELD_DELETED = "deleted";

    /**
     * Geographic context for location points. With the strategy below, a point is indexed as two
     * numeric fields whose names start with FIELD_LOCATION; the image converter reads them back as
     * location__x and location__y.
     */
    protected SpatialContext mSpatialContext = SpatialContext.GEO;
    protected SpatialStrategy mSpatialStrategy = new PointVectorStrategy(mSpatialContext,
            IMediaDocConverter.FIELD_LOCATION);
    protected FacetFields mFacetFields;

	protected IMediaDocConverter() {
        super();
    }

    /**
     * Rejects null. The value is stored on the shared instance, so it applies to every later user
     * of that converter.
     */
    public void setFacetFields(FacetFields facetFields) {
        Preconditions.checkNotNull(facetFields);
        mFacetFields = facetFields;
    }
	
	public abstract void convert2Document(MediaDoc mediaDoc, Document doc) throws IOException;

	public abstract void convert2MediaDoc(Document doc, MediaDoc mediaDoc);
	
	/**
	 * Stored in place of a face count when the document has none, and treated as absent when read
	 * back.
	 */
	public final static Integer DEFAULT_FACE_COUNT_VALUE = -1;

	/**
	 * Keyed by the ordinal of MediaDoc.DocType. getConverter(Document) uses the stored doctype
	 * number directly as the key, so that number must match the ordinal, and reordering the enum
	 * changes which converter an already indexed value selects.
	 */
	private static SparseArray<IMediaDocConverter> sConverters = new SparseArray<IMediaDocConverter>();
	
	static
	{
		sConverters.append(MediaDoc.DocType.AUDIO.ordinal(), new AudioMediaDocConverter());
		sConverters.append(MediaDoc.DocType.VIDEO.ordinal(), new VideoMediaDocConverter());
		sConverters.append(MediaDoc.DocType.IMAGE.ordinal(), new ImageMediaDocConverter());
	}
	
	/**
	 * Returns null for a type with no registered converter, since SparseArray.get gives null for a
	 * missing key.
	 */
	public final static IMediaDocConverter getConverter(MediaDoc mediaDoc) {
        Preconditions.checkNotNull(mediaDoc);
		int mediaDocType = mediaDoc.getDocType().ordinal();
		
		return sConverters.get(mediaDocType);
	}

	/**
	 * Both the uri and doctype fields must be present, or a NullPointerException is thrown. The
	 * doctype must be a numeric field, which is read as an int and used as the registry key, so a
	 * stored value equal to DocType.IMAGE.ordinal() selects the image converter.
	 */
	public final static IMediaDocConverter getConverter(Document doc) {
        Preconditions.checkNotNull(doc.getField(FIELD_URI));
		Preconditions.checkNotNull(doc.getField(FIELD_DOCTYPE));
		int docType = doc.getField(FIELD_DOCTYPE).numericValue().intValue();
		return sConverters.get(docType);
	}

}
