package com.samsung.dcm.framework.lucene;

import android.util.ArrayMap;

import com.google.common.base.Preconditions;
import com.samsung.commons.Log;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.lucene.search.IndexSearcher;

/**
 *
 * <code>DCMCacheManager</code> Helper classes to maintain class objects
 * currently in use. This class is for internal purpose only, all API are not
 * exposed to users.
 * @param <G> the reference
 */
class DCMCacheManager<G> {

    /** Local constants */
    private static final String TAG = DCMCacheManager.class.getSimpleName();

    /** Object holding actual content */
    private ArrayMap<G, Long> mGenerationIdMap = new ArrayMap<G, Long>();
    /** Guards every access to mGenerationIdMap */
    private final Lock mObjectLock = new ReentrantLock();

    /**
     * Constructor.
     *
     */
    public DCMCacheManager() {
    }

    /**
     * Remove the reference specified by specified reference from the cache.
     *
     * @param reference the object to be removed
     *
     * @return the generation Id to which the device reference was bound prior
     * to being removed.
     */
    public long remove(final G reference) {
        mObjectLock.lock();
        long value = 0;
        try {
            // The reference must be cached. An absent key yields null, which throws
            // NullPointerException when unboxed.
            value = mGenerationIdMap.remove(reference);
        } finally {
            mObjectLock.unlock();
        }
        return value;
    }

    /**
     * Add specified {@link IndexSearcher} reference to the cache with specified
     * currentSearchingGen, previous entry for this reference if any will be
     * replaced.
     *
     * @param reference the added object
     * @param currentSearchingGen the generation Id to which the device reference
     * is bound.
     */
    public void add(final G reference, final long currentSearchingGen) {
        mObjectLock.lock();
        try {
            // An existing entry for the same reference is replaced.
            mGenerationIdMap.put(reference, currentSearchingGen);
        } finally {
            mObjectLock.unlock();
        }
    }

    /**
     * Get generation ID for the specified {@link IndexSearcher} reference.
     *
     * @param reference the referenced {@link IndexSearcher}
     * @return generation ID associated with given {@link IndexSearcher} reference.
     */
    public long get(final G reference) {
        mObjectLock.lock();
        Long ll;
        try {
            ll = mGenerationIdMap.get(reference);
            // An absent reference throws NullPointerException. Use checkCache to probe without
            // throwing.
            Preconditions.checkNotNull(ll, " Map missed something ?");
        } finally {
            mObjectLock.unlock();
        }
        return ll;
    }

    /**
     * Get the smallest generation ID in the cache, or currentid if it is smaller.
     */
    long getoldestid(final long currentid) {
        mObjectLock.lock();
        // The result is never above currentid, and an empty cache returns currentid. E.g.
        // generations {5, 9} with currentid 7 give 5.
        long oldid = currentid;
        try {
            for (int i = 0; i < mGenerationIdMap.size(); i++) {
                final Long generation = mGenerationIdMap.valueAt(i);

                if (oldid > generation) {
                    oldid = generation;
                }
            }
        } finally {
            mObjectLock.unlock();
        }
        return oldid;
    }

    /**
     * Get the current cache size.
     *
     * @return size of the cache
     */
    public int size() {
        mObjectLock.lock();
        int size;
        try {
            size = mGenerationIdMap.size();
        } finally {
            mObjectLock.unlock();
        }
        return size;
    }

    /**
     * Get the generation of the specified reference.
     *
     * @param reference the referenced value
     * @return Generation ID of the specified reference.
     */
    public long checkCache(final G reference) {
        // Long.MIN_VALUE marks a reference that is not cached.
        long gen = Long.MIN_VALUE;
        mObjectLock.lock();
        Long ll;
        try {
            ll = mGenerationIdMap.get(reference);
            if (ll != null) {
                gen = ll;
            }
        } finally {
            mObjectLock.unlock();
        }
        return gen;
    }

    /**
     * Clear caches entries.
     *
     * @param removedid searchers with a generation ID up to and including this
     * ID will be removed from the cache.
     */
    public void clearCache(final long removedid) {
        mObjectLock.lock();
        try {

            // Keys are collected first and removed after the loop, because removing by position
            // while indexing would shift entries. E.g. removedid 4 with generations {3, 4, 6}
            // drops 3 and 4.
            final ArrayList<G> itemsFound = new ArrayList<G>();
            for (int i = 0; i < mGenerationIdMap.size(); i++) {
                final Long generation = mGenerationIdMap.valueAt(i);
                if (generation <= removedid) {
                    itemsFound.add(mGenerationIdMap.keyAt(i));
                }
            }

            mGenerationIdMap.removeAll(itemsFound);

            Log.d(TAG, "clearCache items =", itemsFound.size());
        } finally {
            mObjectLock.unlock();
        }

    }

    /**
     * Remove the all searchers from the cache.
     */
    public void clearAll() {
        mObjectLock.lock();
        try {
            Log.i(TAG, "clearAll items =", mGenerationIdMap.size());
            mGenerationIdMap.clear();
        } finally {
            mObjectLock.unlock();
        }
    }

    /**
     * Check if currently acquired searchers are currently in use and drop
     * those whose reader reference count is zero.
     *
     */
    public void verifyIS() {
        mObjectLock.lock();
        try {
            final ArrayList<G> itemsFound = new ArrayList<G>();
            for (int i = 0; i < mGenerationIdMap.size(); i++) {
                Log.d(TAG, "verifyIS Key id = ", mGenerationIdMap.valueAt(i));
                // Only IndexSearcher keys are checked; other keys are always kept. A reader
                // refcount of zero means the reader is closed.
                if (mGenerationIdMap.keyAt(i) instanceof IndexSearcher) {
                    final IndexSearcher searcher = (IndexSearcher) mGenerationIdMap.keyAt(i);
                    final int refcount = searcher.getIndexReader().getRefCount();
                    Log.d(TAG, "v refcount id =", refcount);
                    if (refcount == 0) {
                        itemsFound.add(mGenerationIdMap.keyAt(i));
                    }
                }
            }

            if (itemsFound.size() > 0) {
                Log.e(TAG, "verifyIS Releasing refcount is zero for  = ", itemsFound.size());
                mGenerationIdMap.removeAll(itemsFound);
            }
        } finally {
            mObjectLock.unlock();
        }

    }

    /**
     * Get all the searchers currently held by the cache manager.
     * @return the searchers
     */
    Set<G> getAll() {
        mObjectLock.lock();
        Set<G> set;
        try {
            // A copy taken under the lock, so callers can iterate it while the cache changes.
            set = new HashSet<G>(mGenerationIdMap.keySet());
        } finally {
            mObjectLock.unlock();
        }
        return set;
    }
}
