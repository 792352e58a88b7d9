/*
 * Builds and owns a paired Lucene IndexWriter and DirectoryTaxonomyWriter, over file-system
 * directories when paths are set or in-memory ones when not. It recovers from unreadable or
 * corrupt indexes by falling back to older commits, or by wiping both directories and recreating
 * them. Setters configure codec, directories, verbose output and writer config before open(), and
 * the writer getters open lazily. open() resets the config to CREATE_OR_APPEND, then
 * initIndexWriter opens the index writer, checks it with a match-all search and opens the taxonomy
 * writer in whatever mode the index writer ended in. Every wipe also clears the rebuild-done
 * status through DCMUtilities.
 */
package com.samsung.dcm.framework.lucene;

import android.content.Context;

import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.samsung.commons.Log;
import com.samsung.dcm.framework.exceptions.ClosingIndexException;
import com.samsung.dcm.framework.exceptions.LuceneException;
import com.samsung.dcm.framework.exceptions.OpeningIndexException;
import com.samsung.dcm.framework.exceptions.OpeningTaxoException;
import com.samsung.dcm.framework.utils.DCMUtilities;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.core.WhitespaceAnalyzer;
import org.apache.lucene.codecs.Codec;
import org.apache.lucene.facet.index.FacetFields;
import org.apache.lucene.facet.taxonomy.directory.DirectoryTaxonomyReader;
import org.apache.lucene.facet.taxonomy.directory.DirectoryTaxonomyWriter;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.IndexCommit;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.MatchAllDocsQuery;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.store.RAMDirectory;
import org.apache.lucene.util.Version;

class WriterFactory {
	public static final String TAG = WriterFactory.class.getSimpleName();
	/**
	 * The same Lucene version is passed to the analyzer and to the default writer config.
	 */
	private final Version mCodecVersion = Version.LUCENE_43;

	/**
	 * While absent, open() leaves whatever codec the writer config already has.
	 */
	private Optional<Codec> mCodec = Optional.<Codec> absent();

	/**
	 * Set true only at the very end of a successful initIndexWriter and cleared by close(); the
	 * writer getters use it to decide whether to call open().
	 */
	private boolean mIsOpen = false;
	private Analyzer mAnalyzer = null;
	private IndexWriterConfig mWriterConfig = null;
	private Directory mIndexDirectory = null;
	private Optional<PrintStream> mOut = Optional.<PrintStream> absent();
	private final Map<String, Analyzer> mFieldAnalyzers = new HashMap<String, Analyzer>();
	private IndexWriter mIndexWriter = null;
	private FacetFields mFacetFields = null;
	private Directory mTaxonomyDirectory = null;
	private DirectoryTaxonomyWriter mTaxoWriter = null;
	/**
	 * Megabytes, since it goes to setRAMBufferSizeMB; with flushing by document count disabled in
	 * open(), buffered documents are flushed once they take about 16 MB.
	 */
	private static final int RAM_BUFFER_SIZE = 16;
	/**
	 * A null directory makes open() use a RAMDirectory instead of the file system, for the index
	 * and the taxonomy alike.
	 */
	private File mIndexDir;
	private File mTaxoDir;
	private DCMIndexDeletionPolicy mDCMIndexDeletionPolicy;
	private DCMMergeScheduler mDCMMergeScheduler;
	private Context mContext;

	/**
	 * The default config analyzes with whitespace splitting and uses the custom merge scheduler;
	 * setWriterConfig replaces both.
	 */
	public WriterFactory(Context context) {		
		mContext = Preconditions.checkNotNull(context,
				"Context cannot be null");
		
		mAnalyzer = new WhitespaceAnalyzer(mCodecVersion);
		mWriterConfig = new IndexWriterConfig(mCodecVersion, mAnalyzer);
		mDCMMergeScheduler = new DCMMergeScheduler();
		mWriterConfig.setMergeScheduler(mDCMMergeScheduler);
	}

	public Analyzer getAnalyzer(String fieldName) {
		return mFieldAnalyzers.get(fieldName);
	}

	public synchronized void setCodec(Codec codec) {
		Preconditions.checkNotNull(codec, "Codec cannot be null");
		mCodec = Optional.<Codec> fromNullable(codec);
	}

	public synchronized void setIndexDir(File dir) {
		Preconditions.checkNotNull(dir, "Index directory cannot be null");
		mIndexDir = dir;
	}

	public synchronized void setTaxoDir(File dir) {
		Preconditions.checkNotNull(dir, "Taxonomy directory cannot be null");
		mTaxoDir = dir;		
	}

	/**
	 * Takes effect only on the next open(), where it becomes the writer's info stream.
	 */
	public synchronized void setVerbose(PrintStream os) {
		if (os != null) {

			mOut = Optional.<PrintStream> fromNullable(os);
		} else {

			mOut = Optional.<PrintStream> absent();
		}
	}

	/**
	 * open() later mutates whatever config is set here (mode, commit, buffering, deletion policy),
	 * and it must not be null by then.
	 */
	public synchronized void setWriterConfig(final IndexWriterConfig wrtConfig) {
		mWriterConfig = wrtConfig;
	}

	private void initIndexWriter() throws OpeningIndexException, OpeningTaxoException 
	{
		Collection<IndexCommit> commits = null;
		synchronized (this) {
			IndexWriterConfig.OpenMode mode = mWriterConfig.getOpenMode();
			try {
				// Fails when the directory holds no readable commit; both directories are then
				// wiped and commits stays null, which skips the verification below.
				commits = DirectoryReader.listCommits(mIndexDirectory);
			} catch (IOException e) {
				Log.e(TAG, "FreshIndex ");
				Log.throwable(TAG, "FreshIndex ", e);
				doTryDeleteFiles(mIndexDir);
				doTryDeleteFiles(mTaxoDir);
			}

            //
		    // check if writer is in CREATE_OR_APPEND mode
			// or CREATE (after deleting corrupt files) database
   		   	//
			
			try
			{
				// The first attempt uses the mode open() set, normally CREATE_OR_APPEND.
				mIndexWriter = new IndexWriter(mIndexDirectory, mWriterConfig);
			}
			catch (IOException ioe)
			{
			   // Fallback: wipe both stores, drop a stale write lock and retry in CREATE; if that
			   // also fails, the first exception is the one wrapped.
			   mode = IndexWriterConfig.OpenMode.CREATE;
			   mWriterConfig.setOpenMode(mode);
			   doTryDeleteFiles(mIndexDir);
			   doTryDeleteFiles(mTaxoDir);
			   doTryUnlocking();
			   try
			   {
					mIndexWriter = new IndexWriter(mIndexDirectory, mWriterConfig);
			   }
			   catch( IOException ie)
			   {
				   throw new OpeningIndexException(ioe);
			   }
               catch( ExceptionInInitializerError ie)
			   {
				   throw new OpeningIndexException(ie);
			   }
			}
			catch( ExceptionInInitializerError ie)
			{
				   throw new OpeningIndexException(ie);
			}
			
			//
			// Check lucene DB consistency in APPEND mode, if it failed delete file database 
			// and re-create lucene DB
			//
			if (mode == IndexWriterConfig.OpenMode.CREATE_OR_APPEND)
			{
				// Only an append over existing commits has data to verify; a wiped or empty store
				// skips this.
				if (commits != null)
				{
					try
					{
						// May leave mIndexWriter reopened at an older commit, or closed and null
						// before throwing.
						verifyLuceneDB(commits);
					}
					catch(LuceneException le)
					{
					    // Every commit failed the search, so verifyLuceneDB has already closed the
					    // writer and a fresh one is built in CREATE mode.
					    mode = IndexWriterConfig.OpenMode.CREATE;
						doTryDeleteFiles(mIndexDir);
						doTryDeleteFiles(mTaxoDir);
						mWriterConfig.setOpenMode(mode);
						doTryUnlocking();
						try
						{
							mIndexWriter = new IndexWriter(mIndexDirectory, mWriterConfig);
						}
						catch( IOException ie)
						{
							   throw new OpeningIndexException(le);
						}
						catch( ExceptionInInitializerError ie)
						{
							   throw new OpeningIndexException(ie);
						}						
					}
					catch(IOException ie)
					{
						mode = IndexWriterConfig.OpenMode.CREATE;
						doTryDeleteFiles(mIndexDir);
						doTryDeleteFiles(mTaxoDir);
						mWriterConfig.setOpenMode(mode);
						doTryUnlocking();
						try
						{
							mIndexWriter = new IndexWriter(mIndexDirectory, mWriterConfig);
						}
						catch( IOException ie2)
						{
							   throw new OpeningIndexException(ie);
						}
						catch( ExceptionInInitializerError ie2)
						{
							   throw new OpeningIndexException(ie2);
						}						
					}
				}
			}
			
			//
			// Opening taxonomy writer in context of the mode used by Index Writer
			//
			try {
				// The taxonomy follows the index's final mode, so a recreated index is paired with
				// a recreated taxonomy rather than an appended one.
				Log.i(TAG, "TAXO in mode", mode.name());
				mTaxoWriter = new DirectoryTaxonomyWriter(mTaxonomyDirectory,
						mode);
			} catch (IOException ioe) {
				Log.e(TAG, "TAXO failed", ioe);
				try {
					// The index writer is closed without waiting for merges so its lock is
					// released before OpeningTaxoException sends open() into its CREATE retry.
					mIndexWriter.close(false);
				} catch (IOException ie) {
					Log.e(TAG, "Index failed", ie);
				}
				mIndexWriter = null;
				throw new OpeningTaxoException(ioe);
			}

			Log.i(TAG, "Before facet");
			// Until this runs, getFacetFields returns null.
			mFacetFields = new FacetFields(mTaxoWriter);
			Log.i(TAG, "After facet=!null ?", (mFacetFields != null));
			mIsOpen = true;
		}
	}
	
	/**
	 * Removes the whole directory tree with an external rm; any failure is only logged, and the
	 * rebuild status is cleared even when the path is null or missing.
	 */
	private void doTryDeleteFiles(File luceneFile) 
	{
		try {
			if (luceneFile != null && luceneFile.exists()) {
				StringBuilder deleteCmd = new StringBuilder();
				// This string is only logged; the process is started from the argument array
				// below.
				String command = "rm -rf ";
				deleteCmd.append(command);
				deleteCmd.append(luceneFile.getAbsolutePath());
				Runtime runtime = Runtime.getRuntime();
				Log.e(TAG, "doTryDeleteFiles command = ", deleteCmd);
				if (runtime != null) {
					// pass the path as a single argument so it is never split on whitespace, and
					// wait for it, so a writer opened next keeps its new files; destroy then frees
					// the process's streams
					Process process = runtime.exec(new String[] { "rm", "-rf", luceneFile.getAbsolutePath() });
					process.waitFor();
					process.destroy();
				}
			}
		} catch (Exception ex) {
			Log.throwable(TAG, "doTryDeleteFiles exception", ex);
		} 
		finally 
		{
			DCMUtilities.setIsRebuildDoneStatus(mContext, false);
		}
	}
	
	/**
	 * Removes a write lock left by a crashed or unclosed writer so that the next IndexWriter can
	 * acquire it; errors are logged and ignored.
	 */
	private void doTryUnlocking()
	{
		try {
			if (IndexWriter.isLocked(mIndexDirectory)) {
				Log.i(TAG, "Unlocking index Directory");
				IndexWriter.unlock(mIndexDirectory);
			}
		} catch (IOException eLock) {
			Log.e(TAG, "Unlocking exception", eLock);
		}
	}

	/**
	 * Lucene lists commits oldest first, so ic_point starts at the one before the newest. With
	 * commits [c0, c1, c2], the writer from initIndexWriter sits on c2; if its search fails, c1 is
	 * tried, then c0, and when ic_point reaches -1 the writer is closed and LuceneException is
	 * thrown.
	 */
	private void verifyLuceneDB(Collection<IndexCommit> commits) throws LuceneException, IOException {
		Log.i(TAG, "verifyLuceneDB ++");
		boolean bLuceneDBVerified = false;
		boolean bDBrebuildNeeded = false;
		if ( commits != null)
		{
			Iterator<IndexCommit> itr = commits.iterator();
			int ic_point = commits.size()-2;
			ArrayList<IndexCommit> ic_list = new ArrayList<IndexCommit>();
			if (itr != null)
			{
				while(itr.hasNext()) {
					 ic_list.add(itr.next());
				}
			}
			IndexReader ir = null;
			
			while ( !bLuceneDBVerified ) {
				try
				{					
				    // A near-real-time reader over the current writer, without applying deletes;
				    // searching up to 100 hits forces segment files to be read, which exposes
				    // corruption.
				    ir = DirectoryReader.open(mIndexWriter, false);
					IndexSearcher indexSearcher = new IndexSearcher(ir);
					BooleanQuery query = new BooleanQuery();
					query.add(new MatchAllDocsQuery(), BooleanClause.Occur.SHOULD);
					indexSearcher.search(query, 100);
					bLuceneDBVerified = true;
					Log.i(TAG, "verifyLuceneDB OK breaking");
				}
				catch(Exception ex)
				{
					if ( ir != null)
					{
						ir.close(); ir = null;
					}
					Log.e(TAG,"verifyLuceneDB exception", ex);
					//
					// Close index writer that was used to detect and fix corruption
					//
					if (mIndexWriter != null)
					{
						// The old writer must be closed before another writer opens the same
						// directory, otherwise the write lock would still be held.
						mIndexWriter.close(); mIndexWriter = null;
					}
					if ( (ic_list != null) && (ic_point >= 0) )
					{
						IndexCommit commit = ic_list.remove(ic_point--);
						Log.e(TAG, "verifyLuceneDB loading IndexCommit =", commit.getSegmentsFileName());						
						// This commit stays on the shared config; open() resets it to null before
						// the next attempt.
						mWriterConfig.setIndexCommit(commit);
						mIndexWriter = new IndexWriter(mIndexDirectory, mWriterConfig);
					}
					else
					{
						Log.i(TAG, "verifyLuceneDB NOT OK throwing");
						if (mIndexWriter != null)
						{
							mIndexWriter.close(); mIndexWriter = null;
						}
						throw new LuceneException(ex);
					}
					// Once set, the finally block clears the rebuild status on this pass and every
					// later pass.
					bDBrebuildNeeded = true;
				}
				finally 
				{
					if ( ir != null)
					{
						ir.close(); ir = null;
					}
					if ( bDBrebuildNeeded )
					{
						DCMUtilities.setIsRebuildDoneStatus(mContext, false);
						Log.i(TAG, "verifyLuceneDB: Auto Rebuild  enabled, context:", mContext);
					}
				}
			}
		}
		Log.i(TAG, "verifyLuceneDB OK --");
	}

	/**
	 * Requires an open factory; it attempts to close both writers even if the first one fails, and
	 * if both fail only the taxonomy's exception is wrapped.
	 */
	public void close(boolean waitForMerges) throws ClosingIndexException {
		Log.d(TAG, "Call to close index writer");
		synchronized (this) {
			Preconditions
					.checkNotNull(mIndexWriter,
							"indexWriter is NULL, open() need to be invoked before close())");

			Preconditions
					.checkNotNull(mIndexDirectory,
							"indexDirectory is NULL, open() need to be invoked before close())");

			Preconditions.checkArgument(mIsOpen, " Indexer must be opened");
			IOException exception = null;
			try {
				mIndexWriter.close(waitForMerges);
			} catch (IOException ioe) {
				Log.e(TAG, "IndexWriter Exception:", ioe.toString());
				exception = ioe;
			}
			mIndexWriter = null;

			try {
				mTaxoWriter.close();
			} catch (IOException ioe) {
				Log.e(TAG, "TaxoWriter Exception:", ioe.toString());
				exception = ioe;

			}
			mTaxoWriter = null;

			mIsOpen = false;

			if (exception != null) {
				throw new ClosingIndexException(exception);
			}
		}
	}

	/**
	 * Opens on first use, so callers may skip an explicit open().
	 */
	synchronized IndexWriter getIndexWriter() throws OpeningIndexException,
			IOException, OpeningTaxoException {
		if (!mIsOpen) {
			open();
		}
		return mIndexWriter;
	}

	public synchronized DirectoryTaxonomyWriter getTaxonomyWriter()
			throws OpeningIndexException, IOException, OpeningTaxoException {
		if (!mIsOpen) {
			open();
		}
		return mTaxoWriter;
	}

	public synchronized FacetFields getFacetFields() {
		return mFacetFields;
	}

	public synchronized boolean isOpen() {
		return mIsOpen;
	}

	/**
	 * Index changes are committed before taxonomy changes; the writers must already be open.
	 */
	public void commit() throws IOException {
		mIndexWriter.commit();
		mTaxoWriter.commit();
	}

	public synchronized DirectoryTaxonomyReader getTaxoReader()
			throws IOException {
		// A new reader is created on each call and is not kept here, so closing it is the caller's
		// task.
		return new DirectoryTaxonomyReader(mTaxoWriter);
	}

	public void open() throws OpeningIndexException, IOException,
			OpeningTaxoException {
		
		// Each call creates new Directory objects and rebuilds the writers from them.
		mIndexDirectory = (mIndexDir == null) ? new RAMDirectory()
				: FSDirectory.open(mIndexDir);

		mTaxonomyDirectory = (mTaxoDir == null) ? (new RAMDirectory())
				: FSDirectory.open(mTaxoDir);

		if (mCodec.isPresent()) {
			mWriterConfig.setCodec(mCodec.get());
		}

		if (mOut.isPresent()) {
			mWriterConfig.setInfoStream(mOut.get());
		}

		/* Setting Customized deletion policy class for Index writer */
		if(mDCMIndexDeletionPolicy != null) {
			mWriterConfig.setIndexDeletionPolicy(mDCMIndexDeletionPolicy);
		}
		// Disables flushing by document count, so only the RAM buffer size triggers a flush.
		mWriterConfig.setMaxBufferedDocs(IndexWriterConfig.DISABLE_AUTO_FLUSH);
		mWriterConfig.setRAMBufferSizeMB(RAM_BUFFER_SIZE);
		// Every open starts in CREATE_OR_APPEND from the newest commit, overriding a CREATE or an
		// older commit left over from an earlier recovery.
		mWriterConfig.setOpenMode(IndexWriterConfig.OpenMode.CREATE_OR_APPEND);
		mWriterConfig.setIndexCommit(null);

		try {
			initIndexWriter();
		} catch (OpeningTaxoException eTaxo) {
			Log.e(TAG, "Taxo writer in append mode failed");
			mWriterConfig.setOpenMode(IndexWriterConfig.OpenMode.CREATE);
			DCMUtilities.setIsRebuildDoneStatus(mContext, false);
			doTryDeleteFiles(mIndexDir);
			doTryDeleteFiles(mTaxoDir);			
			initIndexWriter();
		} 
	}

	/**
	 * Discards uncommitted index changes only; the taxonomy writer is left untouched.
	 */
	public void rollback() throws IOException {
		if (mIndexWriter != null) {
			mIndexWriter.rollback();
		}
	}
	
}
