/*
 * Maps image metadata between an ImageMediaDoc and a Lucene document: face count, location point,
 * named place, events, persons, scene types and OSC status. convert2Document writes one field per
 * person, scene type and event part. convert2MediaDoc rebuilds the collections by scanning the
 * fields in order, so the order in which fields are written decides how the event parts pair up
 * when read back. As in the audio converter, the common fields are handled first, and a wrong type
 * only logs an error.
 */
package com.samsung.dcm.framework.indexer.converter;

import android.location.Location;
import android.net.Uri;
import android.text.TextUtils;

import com.samsung.commons.Log;
import com.samsung.dcm.documents.EventData;
import com.samsung.dcm.documents.ImageMediaDoc;
import com.samsung.dcm.documents.LocationData;
import com.samsung.dcm.documents.MediaDoc;
import com.samsung.dcm.documents.Person;
import com.spatial4j.core.shape.Shape;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.lucene.document.Document;
import org.apache.lucene.document.DoubleField;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.IntField;
import org.apache.lucene.document.StringField;
import org.apache.lucene.document.TextField;
import org.apache.lucene.index.IndexableField;

public class ImageMediaDocConverter extends MediaDocConverter {
	private static final String TAG = ImageMediaDocConverter.class.getSimpleName();
	@Override
	public void convert2MediaDoc(Document doc, MediaDoc mediaDoc) {
		super.convert2MediaDoc(doc, mediaDoc);
		if (!(mediaDoc instanceof ImageMediaDoc)) {
			Log.e(TAG, "mediadoc not instance of ImageMediaDoc, Cannot convert");
			return;
		}
		
		ImageMediaDoc imd = (ImageMediaDoc) mediaDoc;
			
		// The collections start empty and are always set at the end, so a document with no
		// matching fields replaces any earlier persons, events and scene types with empty ones.
		Set<Person> persons = new HashSet<Person>();
		Set<String> sceneTypes = new HashSet<String>();
		Set<String> subSceneTypes = new HashSet<String>();
		List<EventData> events = new ArrayList<EventData>();
		List<IndexableField> fields = doc.getFields();
		EventData event = null;
		for(IndexableField indexableField:fields) {
			if(indexableField.name().equalsIgnoreCase(FIELD_FACECOUNT)) {
				int temp = indexableField.numericValue().intValue();
				// A stored -1 means there was no face count, so the optional face count stays
				// absent.
				if (temp != DEFAULT_FACE_COUNT_VALUE) {
                    imd.setFaceCount(temp);
                }
			}
			else if (indexableField.name().equalsIgnoreCase(FIELD_LOCATION + "__x")){
				String lon = indexableField.stringValue();
				String lat = doc.get(FIELD_LOCATION + "__y");
				if (lat != null && lon != null) {
					Location geo = new Location("DCM_Provider");
					geo.setLongitude(Double.parseDouble(lon));
					geo.setLatitude(Double.parseDouble(lat));
					imd.setLocation(geo);
				}
			}
			else if (indexableField.name().equalsIgnoreCase(FIELD_NAMED_LOCATION)) {
				LocationData location = new LocationData();
				location.setLocality(indexableField.stringValue());
				imd.setNamedPlace(location);
			}
			else if(indexableField.name().equalsIgnoreCase(FIELD_ID)) {
				imd.setId(indexableField.numericValue().intValue());
			}
			else if(indexableField.name().equalsIgnoreCase(FIELD_PERSON)) {
				String displayName = indexableField.stringValue();

				// Only display names are indexed, and in lower case, so the rebuilt person uses
				// that one value as both lookup and display name, and the original case is lost.
				Person person = new Person(displayName , displayName);
				
				persons.add(person);
			}
			
			else if(indexableField.name().equalsIgnoreCase(FIELD_EVENT_TITLE)) {
				String title = indexableField.stringValue();
				
				// A title starts a pending event that the following uri field completes.
				// convert2Document writes each event's title just before its uri, which keeps the
				// pair together.
				event = new EventData();
				event.setTitle(title);
			}
			else if(indexableField.name().equalsIgnoreCase(FIELD_EVENT_URI)) {
				String value = indexableField.stringValue();
				
				// An event without a title has no title field before its uri field
				if(event == null) {
					event = new EventData();
				}
				if(value != null) {
					event.setUri(Uri.parse(value.split("\\s")[0]));			// Uri is the part before the first whitespace
				}
				events.add(event);
				// Cleared so that a later uri field without its own title does not reuse this
				// event.
				event = null;
			}
			
			else if(indexableField.name().equalsIgnoreCase(FIELD_SCENE_TYPE)) {
				String sceneType = indexableField.stringValue();
				sceneTypes.add(sceneType);
			}
			else if(indexableField.name().equalsIgnoreCase(FIELD_SUBSCENE_TYPE)) {
				String subSceneType = indexableField.stringValue();
				subSceneTypes.add(subSceneType);
			}
			else if(indexableField.name().equalsIgnoreCase(FIELD_OSC_STATUS)) {
				imd.setOscStatus(indexableField.numericValue().intValue());
			}

		}

		imd.setPersons(persons);
		imd.setEvents(events);
		imd.setSceneTypes(sceneTypes);
		imd.setSubSceneTypes(subSceneTypes);

	}

	@Override
	public void convert2Document(MediaDoc mediaDoc, Document doc)
			throws IOException {
		convertCommon2Document(mediaDoc, doc);
		
		if (!(mediaDoc instanceof ImageMediaDoc)) {
			Log.e(TAG, "mediadoc not instance of ImageMediaDoc, Cannot convert");
			return;
		}
		
		ImageMediaDoc imd = (ImageMediaDoc)mediaDoc;
			
		storeDocType(doc, imd.getDocType());

		// Always written, with -1 standing in for a missing face count, so every image document
		// has this field.
		doc.add(new IntField(FIELD_FACECOUNT, imd.getFaceCount().or(DEFAULT_FACE_COUNT_VALUE),
						Field.Store.YES));

		if(imd.getLocation().isPresent()) {
			Shape point = mSpatialContext.makePoint(imd.getLocation().get().getLongitude(), 
					imd.getLocation().get().getLatitude());
			
			// The strategy's fields are re-added as stored doubles so that convert2MediaDoc can
			// read the coordinates back as text.
			Field[] fieldArray = mSpatialStrategy.createIndexableFields(point);
			
			for(IndexableField f:fieldArray) {
				doc.add(new DoubleField(f.name(), f.numericValue().doubleValue(), Field.Store.YES));
			}
		}
		
		if(imd.getNamedPlace().isPresent()) {
			LocationData lData = imd.getNamedPlace().get();
			
			doc.add(new StringField(FIELD_NAMED_LOCATION, 
					lData.getLocality().get().toLowerCase(), Field.Store.YES));
		}
		
		if(imd.getEvents().size() > 0) {
			for(EventData event:imd.getEvents()) {
				String temp = event.getTitle();
				
				if(!TextUtils.isEmpty(temp)) {
					doc.add(new StringField(FIELD_EVENT_TITLE, temp.toLowerCase(), Field.Store.YES));
				}
				
				doc.add(new TextField(FIELD_EVENT_URI, 
						event.getUri().toString() +" "+ temp, Field.Store.YES));
				
			}
		}
		
		
		if(imd.getPersons().size() > 0) {
			for(Person person:imd.getPersons()) {
				String name = person.getDisplayName();
				// Names are lowercased, so matches on person names ignore case.
				doc.add(new StringField(FIELD_PERSON, name.toLowerCase(), Field.Store.YES));
			}
		}

		if(imd.getSceneTypes().size() > 0) {
			for(String sceneType:imd.getSceneTypes()) {
				doc.add(new StringField(FIELD_SCENE_TYPE, sceneType.toLowerCase(), Field.Store.YES));
			}
		}		

		if(imd.getSubSceneTypes().size() > 0) {
			for(String subSceneType:imd.getSubSceneTypes()) {
				doc.add(new StringField(FIELD_SUBSCENE_TYPE, subSceneType.toLowerCase(), Field.Store.YES));
			}
		}

		// Always written, so every image document carries an OSC status.
		doc.add(new IntField(FIELD_OSC_STATUS, imd.getOscStatus(), Field.Store.YES));
	}
}
