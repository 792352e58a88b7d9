/*
 * Contract for tasks that run plugins of type E against a media document and its Lucene document,
 * then write each plugin's output back.
 */
package com.samsung.dcm.framework.extractormanager.task;

import android.os.Bundle;

import com.samsung.dcm.documents.MediaDoc;

import java.util.Set;

import org.apache.lucene.document.Document;

public interface IDCMPluginTask<E> {
	public void updateBundle(Class<?> importer, MediaDoc mediadoc, Document doc, Bundle indata);

	public boolean executePlugins(Class<?> importer, MediaDoc mediadoc,
	        Document doc,
	        Set<E> outdata, Bundle indata, Bundle mybundle);

	public void updateDocument(E plugin, MediaDoc mediadoc,
	        Document doc, Bundle outdata);

}
