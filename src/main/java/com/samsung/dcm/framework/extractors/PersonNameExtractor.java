/*
 * Finds the recognised people in an image by querying a faces provider and a persons provider,
 * then attaches them to media documents. process dispatches on its input: an ImageMediaDoc with a
 * positive face count gets its persons set and one category per person added, while a Lucene
 * Document gets a Bundle of person display names. Both paths go through fillRecomendedPerson,
 * which reads the recommended ids for the image and resolves them to names, filling a small cache
 * of resolved persons on the way. setContextResolver must be called before processing, since both
 * queries use that resolver.
 */
package com.samsung.dcm.framework.extractors;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;
import android.util.LruCache;

import com.arcsoft.provider.Columns;
import com.google.common.base.Joiner;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.samsung.commons.Log;
import com.samsung.dcm.documents.ImageMediaDoc;
import com.samsung.dcm.documents.MediaDoc;
import com.samsung.dcm.documents.Person;
import com.samsung.dcm.framework.indexer.IMediaDocConverter;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.apache.lucene.document.Document;

public class PersonNameExtractor extends Extractor {

	public static final String MY_PROFILE = "profile";

	private static final String TAG = PersonNameExtractor.class.getSimpleName();

	private static final int UNKNOWN_FACE = 1;

	private static final String[] FACES_PROJECTION = new String[] {"image_id", "recommended_id"};
	private static final String[] PERSON_PROJECTION = new String[] {"name", "_id"};

	private ContentResolver mContextResolver;
	/**
	 * Maps a recommended id to its resolved Person and holds at most 20 entries, evicting the
	 * least recently used. Every persons query fills it, but it is read only when the caller asks
	 * for the cache.
	 */
	private LruCache<Integer, Person> mRecommededId2Person = new LruCache<>(20);

	public void setContextResolver(ContentResolver resolver) {
		Preconditions.checkNotNull(resolver, "Context resolver cannot be null");
		mContextResolver = resolver;
	}

	/**
	 * An absent or zero face count skips both provider queries. Any failure is logged and the
	 * document is returned anyway, possibly without persons or categories.
	 */
	private MediaDoc process_image(ImageMediaDoc doc) {
		Optional<Integer> faceCount = doc.getFaceCount();

		try {
			Log.d(TAG, "Face count present =", faceCount.isPresent());
			if (faceCount.isPresent() && faceCount.get() > 0) {
				Set<Person> persons = fillRecomendedPerson(doc.getUri(), true);
				doc.setPersons(persons);

				Log.d(TAG, "Adding person categories");
				// Must follow setPersons, because the categories are built from the persons just
				// stored on the document.
				addPersonsCategories(doc);
			}
		} catch (Throwable e) {
			Log.throwable(TAG, "Exception in: " + Thread.currentThread().getName(), e);
		}

		return doc;
	}

	/**
	 * Parses the document's stored uri field, so that field must be present. The cache is bypassed
	 * so names come fresh from the provider; if the lookup throws, the bundle still carries an
	 * empty list under PERSON_NAME_LIST.
	 */
	private Bundle process_doc(Document lucenedoc) {
		Bundle bundle = new Bundle();

		ArrayList<String> personNameList = new ArrayList<String>();
		Uri uri = Uri.parse(lucenedoc.getField(IMediaDocConverter.FIELD_URI).stringValue());
		try {
			Set<Person> person = fillRecomendedPerson(uri, false);
			Iterator<Person> itr = person.iterator();
			while (itr.hasNext())
				personNameList.add(itr.next().getDisplayName());
		} catch (Throwable e) {
			Log.throwable(TAG, "Exception in: " + Thread.currentThread().getName(), e);
		}

		bundle.putStringArrayList("PERSON_NAME_LIST", personNameList);
		return bundle;
	}

	@Override
	public Object process(Object data) {
		Object o;
		if (data instanceof ImageMediaDoc) {

			o = process_image((ImageMediaDoc) data);

		} else if (data instanceof Document) {

			Document lucenedoc = (Document) data;
			o = process_doc(lucenedoc);

		} else {
			o = null;
		}
		return o;
	}

	@Override
	protected void initializeSupportedClasses() {
		mSupportedExtractors.add(ImageMediaDoc.class);
	}

	@Override
	public void release() {
	}

	@Override
	public void initialize() {
	}

	/**
	 * Works in two passes. The faces query collects the recommended id of each face in the image,
	 * taking hits from the cache when checkCache is set and gathering the rest. One persons query
	 * with an in clause then resolves the gathered ids. Duplicate ids collapse in the set, so
	 * three faces of the same person cause one lookup. Returns an empty set when no face or name
	 * is found.
	 */
	private Set<Person> fillRecomendedPerson(Uri uri, boolean checkCache) throws RemoteException {
		HashSet<Integer> personId2Check = new HashSet<Integer>();
		HashSet<Person> docPersons = new HashSet<Person>();
		Cursor c;

		// parseId takes the trailing numeric path segment, so an image uri ending in /42 queries
		// faces with image_id 42.
		Long id = ContentUris.parseId(uri);

		c = mContextResolver.query(Columns.FACES_URI,
								FACES_PROJECTION,
								"image_id" + " = ?",
								new String[] {id.toString()},
								null);

		if (c != null) {
			if (c.moveToFirst()) {
				do {
					int personId = c.getInt(c.getColumnIndex("recommended_id"));
					// In a do-while, continue jumps to the moveToNext condition, so the unknown
					// face is skipped without stopping the scan.
					if (personId == UNKNOWN_FACE)
						continue;

					Person p = null;
					if (checkCache)
						p = mRecommededId2Person.get(personId);

					if (p == null) {
						personId2Check.add(personId);
					} else {
						docPersons.add(p);
					}
				} while (c.moveToNext());
			}

			c.close();
		}

		if (!personId2Check.isEmpty()) {
			Joiner joiner = Joiner.on(",");
			// The ids are integers, so joined text such as 3,7,12 is placed straight into the in
			// clause.
			String s = joiner.join(personId2Check);

			c = mContextResolver.query(Columns.PERSONS_URI,
					PERSON_PROJECTION,
					"_id" + " in (" + s + ")",
					null,
					null);

			if (c != null) {
				if (c.moveToFirst()) {
					do {
						String name = c.getString(c.getColumnIndex("name"));
						Integer personId = c.getInt(c.getColumnIndex("_id"));
						if (name != null) {
							// The stored name holds the lookup part and the display name separated
							// by '/', so profile/Sam gives lookup profile and display name Sam.
							String[] lookupAndName = name.split("/");
							Person p = new Person(lookupAndName[0], lookupAndName[1]);
							docPersons.add(p);
							mRecommededId2Person.put(personId, p);
						}
					} while (c.moveToNext());
				}

				c.close();
			}
		}

		return docPersons;
	}

	/**
	 * Each person becomes a category under root_person. The user's own profile gets a profile/
	 * prefix, as in root_person;profile/Sam, while others give root_person;Sam. The profile test
	 * ignores case.
	 */
	private void addPersonsCategories (ImageMediaDoc mediaDoc) {
		Set<Person> persons = mediaDoc.getPersons();

		for(Person p:persons) {
			StringBuilder builder = new StringBuilder();
			builder.append("root_person").append(';');

			if (p.mLookupUri.equalsIgnoreCase(MY_PROFILE)) {
				builder.append(MY_PROFILE + '/' + p.mDisplayName);
			}
			else {
				builder.append(p.mDisplayName);
			}

			mediaDoc.addCategory(builder.toString());
		}
	}
}
