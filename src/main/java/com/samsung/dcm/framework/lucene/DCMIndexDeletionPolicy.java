package com.samsung.dcm.framework.lucene;

import com.samsung.commons.Log;

import java.io.IOException;
import java.util.List;

import org.apache.lucene.index.IndexCommit;
import org.apache.lucene.index.IndexDeletionPolicy;

/**
 *
 * <code>DCMIndexDeletionPolicy</code> Custom policy. Lucene keeps all index commit
 * by default. This policy will only keep two commit points.
 *
 */
class DCMIndexDeletionPolicy extends IndexDeletionPolicy {

    /** Number of most recent commits that are kept */
    private static final int MAX_COMMIT_RETAINED = 2;

    @Override
    public void onCommit(final List<? extends IndexCommit> commits) throws IOException {
        int i;

        final int size = commits.size();
        Log.d("DCMIndexDeletionPolicy", "onCommit", commits.size());
        for (i = commits.size() - 1; i >= 0; i--) {
            Log.d("DCMIndexDeletionPolicy", "SegmentsFileName", commits.get(i).getSegmentsFileName());
        }
        // Keep only the last MAX_COMMIT_RETAINED commits
        for (i = 0; i < (size - MAX_COMMIT_RETAINED); i++) {
            // Lucene lists commits oldest first, so this drops the oldest. E.g. 5 commits delete
            // indexes 0 to 2 and keep 3 and 4; 2 or fewer delete nothing.
            commits.get(i).delete();
        }
    }

    @Override
    public void onInit(final List<? extends IndexCommit> commits) throws IOException {
        Log.d("DCMIndexDeletionPolicy", "onInit");
        // The same rule applies at open, so older commits already on disk are trimmed.
        onCommit(commits);
    }

}
