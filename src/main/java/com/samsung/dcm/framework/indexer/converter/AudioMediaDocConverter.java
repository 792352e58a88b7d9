/*
 * Maps audio metadata between an AudioMediaDoc and a Lucene document. Both directions first handle
 * the common fields through the base converter, then stop with an error log if the media document
 * is not audio, so the common part is filled even in that case.
 */
package com.samsung.dcm.framework.indexer.converter;

import com.samsung.commons.Log;
import com.samsung.dcm.documents.AudioMediaDoc;
import com.samsung.dcm.documents.MediaDoc;

import java.io.IOException;
import java.util.List;

import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.IntField;
import org.apache.lucene.document.StringField;
import org.apache.lucene.index.IndexableField;

public class AudioMediaDocConverter extends MediaDocConverter {
	private static final String TAG = AudioMediaDocConverter.class.getSimpleName();

	@Override
	public void convert2MediaDoc(Document doc, MediaDoc mediaDoc) {
		super.convert2MediaDoc(doc, mediaDoc);
		
		if(!(mediaDoc instanceof AudioMediaDoc)) {
            Log.e(TAG, "mediadoc not instance of AudioMediaDoc, Cannot Convert");
			return;
		}
		
		AudioMediaDoc amd = (AudioMediaDoc) mediaDoc;

		// Field names are matched ignoring case. Year and id must be numeric fields, since
		// numericValue is read for them.
		List<IndexableField> fields = doc.getFields();

		for(IndexableField indexableField:fields) {
			if(indexableField.name().equalsIgnoreCase(FIELD_ARTIST)) {
				amd.setArtist(indexableField.stringValue());
			}

			else if(indexableField.name().equalsIgnoreCase(FIELD_ALBUM)) {
				amd.setAlbum(indexableField.stringValue());
			}

			else if(indexableField.name().equalsIgnoreCase(FIELD_YEAR)) {
				amd.setYear(indexableField.numericValue().intValue());
			}
			
			else if(indexableField.name().equalsIgnoreCase(FIELD_GENRE)) {
				amd.setGenre(indexableField.stringValue());
			}

            else if(indexableField.name().equalsIgnoreCase(FIELD_ID)) {
                amd.setId(indexableField.numericValue().intValue());
            }
		}
	}

	@Override
	public void convert2Document(MediaDoc mediaDoc, Document doc) throws IOException {
		convertCommon2Document(mediaDoc, doc);
        
		if(!(mediaDoc instanceof AudioMediaDoc)) {
            Log.e(TAG, "mediadoc not instance of AudioMediaDoc, Cannot convert");
			return;
		}

		AudioMediaDoc audioDoc = (AudioMediaDoc) mediaDoc;
		
		// Records the type so that getConverter(Document) can later pick this converter for the
		// document.
		storeDocType(doc, audioDoc.getDocType());
		
		if(audioDoc.getAlbum().isPresent()){
			// Album and artist are indexed for search but not stored, so a document loaded back
			// from the index carries neither, and convert2MediaDoc then leaves them unset.
			doc.add(new StringField(FIELD_ALBUM, audioDoc.getAlbum().get(), Field.Store.NO));
		}

		if(audioDoc.getArtist().isPresent()){
			doc.add(new StringField(FIELD_ARTIST, audioDoc.getArtist().get(), Field.Store.NO));
		}
		
		if(audioDoc.getGenre().isPresent()){
			// Genre and year are stored, so they survive the round trip through the index.
			doc.add(new StringField(FIELD_GENRE, audioDoc.getGenre().get(), Field.Store.YES));
		}
		
		if(audioDoc.getYear().isPresent()){
			doc.add(new IntField(FIELD_YEAR, audioDoc.getYear().get(), Field.Store.YES));
		}
	}
}
