/*
 * Runs Lucene merges on the calling thread, one call at a time because merge is synchronized,
 * draining each pending merge from the writer in order. An OutOfMemoryError is logged and handed
 * to SystemUtils.handlerOOM without being rethrown, so merge returns normally. Other failures are
 * logged and rethrown as IOException.
 */
package com.samsung.dcm.framework.lucene;

import com.samsung.commons.Log;
import com.samsung.dcm.framework.utils.SystemUtils;

import java.io.IOException;

import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.MergePolicy;
import org.apache.lucene.index.MergeScheduler;

/**
 * 
 * DCM Merge Scheduler.
 * 
 * This class will control the merges
 */
public class DCMMergeScheduler extends MergeScheduler {
	private static String TAG=DCMMergeScheduler.class.getSimpleName();
    /**
     * No threads or resources are held, so there is nothing to release.
     */
    @Override
    public void close() throws IOException {
    	// nothing is needed
    }

	@Override
	public synchronized void merge(IndexWriter writer) throws IOException {
		Log.d(TAG,"merge ++");
		try
		{
			MergePolicy.OneMerge merge;
			while ((merge = writer.getNextMerge()) != null)
			{
				writer.merge(merge);
			}
		}
		catch (final OutOfMemoryError oom)
		{
			Log.throwable(TAG,"OutOfMemoryError =",oom);
			SystemUtils.handlerOOM();
		}
		catch (final Exception e)
		{
			Log.throwable(TAG,"Exception =", e);
			if (e instanceof IOException)
			{
				throw (IOException)e; 
			}
			throw new IOException (e);
		}
		Log.d(TAG,"merge --");
	}

}
