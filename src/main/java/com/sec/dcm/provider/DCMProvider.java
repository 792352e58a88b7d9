/*
 * Exposes a content provider over a Lucene-backed document index. URIs are mapped to table codes;
 * queries become index searches returned as custom cursors, and updates go through
 * DCMUpdateRunner. The first onCreate builds the shared DCMConfig, binds it in DCMServiceLocator,
 * starts it and subscribes a static listener for media unmount. query and update do nothing unless
 * that config exists and reports success. A static instance count, raised in onCreate and lowered
 * in finalize, decides when the listener is removed and the config destroyed.
 */
package com.sec.dcm.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import com.samsung.commons.Log;
import com.samsung.dcm.framework.broadcastreceivers.IBroadcastListner;
import com.samsung.dcm.framework.broadcastreceivers.SystemBroadcastReceiver;
import com.samsung.dcm.framework.configuration.DCMConfig;
import com.samsung.dcm.framework.configuration.DCMIntitialize;
import com.samsung.dcm.framework.configuration.DCMNotifications;
import com.samsung.dcm.framework.configuration.DCMPolicyManager;
import com.samsung.dcm.framework.configuration.DCMServiceLocator;
import com.samsung.dcm.framework.configuration.DcmTransport;
import com.samsung.dcm.framework.extractormanager.DCMController;
import com.samsung.dcm.framework.extractormanager.task.HeavyExtractionTask;
import com.samsung.dcm.framework.lucene.DCMNRTManager;
import com.samsung.dcm.framework.utils.SystemUtils;
import com.sec.dcm.provider.customcursor.DCMCPStackedCursor;
import com.sec.dcm.provider.customcursor.DCMDataCursor;
import com.sec.dcm.provider.db.DCMLuceneQuery;
import com.sec.dcm.provider.db.DCMQueryBuilder;
import com.sec.dcm.provider.db.DCMQueryRunner;
import com.sec.dcm.provider.db.DCMUpdateRunner;
import com.sec.dcm.provider.dcmcolumns.DCMCategoryColumns;
import com.sec.dcm.provider.dcmcolumns.DCMDocumentAllColumns;
import com.sec.dcm.provider.dcmcolumns.DCMDocumentImageColumns;
import com.sec.dcm.provider.dcmcolumns.DCMDocumentImageNCategoryColumns;
import com.sec.dcm.provider.dcmcolumns.DCMDocumentVideoColumns;

import java.io.IOException;
import java.util.Arrays;
import java.util.regex.Matcher;

/**
 * DCM Content Provider which is the entry point for the DCM Internal Controllers.
 */
public class DCMProvider extends ContentProvider {

    private static final String TAG = DCMProvider.class.getSimpleName();

    private static final String AUTHORITY = "com.sec.dcm.provider.DCMProvider.data";

    /**
     * Filled once in the static block and shared by all instances; it maps a URI path to one of
     * the table codes below, or to UriMatcher.NO_MATCH.
     */
    private static final UriMatcher sUriMatcher;

    /**
     * Image documents table.
     */
    public static final int _DCM_IMAGE_DOCUMENT_ = 1;
    /**
     * Video documents table.
     */
    public static final int _DCM_VIDEO_DOCUMENT_ = 2;
    /**
     * Category information table.
     */
    public static final int _DCM_CATEGORY_ = 4;

    public static final int _DCM_IMAGE_AND_CATEGORY_ = 5;

    public static final int _DCM_IMAGE_MEDIA_ID_ = 6;

    public static final int _DCM_VIDEO_MEDIA_ID_ = 7;

    public static final int _DCM_ALL_DOCUMENT_ = 9;

    public static final int _DCM_PENDING_PROCESSING_ = 12;

    static {
        sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        sUriMatcher.addURI(AUTHORITY, "imagedocument", _DCM_IMAGE_DOCUMENT_);
        sUriMatcher.addURI(AUTHORITY, "videodocument", _DCM_VIDEO_DOCUMENT_);
        sUriMatcher.addURI(AUTHORITY, "category", _DCM_CATEGORY_);
        sUriMatcher.addURI(AUTHORITY, "imagedocument_n_category",
                _DCM_IMAGE_AND_CATEGORY_);

        // The "#" segment matches only a numeric path segment, so "imagedocument/42" yields 6
        // while "imagedocument/abc" yields NO_MATCH.
        sUriMatcher.addURI(AUTHORITY, "imagedocument/#", _DCM_IMAGE_MEDIA_ID_);
        sUriMatcher.addURI(AUTHORITY, "videodocument/#", _DCM_VIDEO_MEDIA_ID_);

        sUriMatcher.addURI(AUTHORITY, "alldocument", _DCM_ALL_DOCUMENT_);
        sUriMatcher.addURI(AUTHORITY, "pendingOSC", _DCM_PENDING_PROCESSING_);
    }

    /**
     * Static, so it counts every provider instance in the process, not just this one; finalize
     * tears down the shared config only when it returns to 0.
     */
    private static int mProviderRefCount = 0;

    /**
     * Shared by all instances and registered only once, by the onCreate call that creates the
     * config. On an unmount event it notifies observers of the image update URI so they can
     * requery; other event ids are ignored, as is an event arriving after the config has been
     * unbound.
     */
    private static final IBroadcastListner mMediaStateReceiver = new IBroadcastListner() {

        @Override
        public void onIntentReceived(SystemBroadcastReceiver.Event_id eventid, Bundle argument) {
            DCMConfig dcmConfig = DCMServiceLocator.get(DCMConfig.class);
            if (eventid.equals(SystemBroadcastReceiver.Event_id.EVENT_MEDIA_UNMOUNTED)
                    && dcmConfig != null) {
                Log.i(TAG, "notifyChange ", " media unmounted");
                dcmConfig.getContext()
                        .getContentResolver()
                        .notifyChange(
                                DCMNotifications.getImageUpdateNotificationUri(),
                                null);
            }
        }
    };
    /**
     * Deletion is unsupported: the request is only logged and always reports zero rows.
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        Log.w(TAG, "delete Not Supported");
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        // No MIME type is reported for any URI.
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Insertion is unsupported: the request is only logged and always returns null.
        Log.w(TAG, "insert Not Supported");
        return null;
    }

    /**
     * Creates, binds and starts the DCM configuration on the first call and
     * registers for media unmount events. Later calls are only logged.
     */
    @Override
    public boolean onCreate() {
        // The count rises on every call, including ignored repeats, so each instance is matched by
        // the decrement in finalize.
        mProviderRefCount++;
        Log.i(TAG, "onCreate this Instance =", this, " Provider Ref Count:",
                mProviderRefCount);

        // The service locator, not the instance count, decides whether this is the first creation,
        // so a config left bound keeps later instances from starting a second one.
        if (DCMServiceLocator.get(DCMConfig.class) == null) {
            final DCMConfig config = new DCMConfig(getContext());
            DCMServiceLocator.bind(config, DCMConfig.class);
            // Binding happens before the start call, so code that looks the config up through
            // DCMServiceLocator while starting can already find it.
            DCMIntitialize.createAndStart(config.getTransport(), config);
            config.getTransport()
                    .getIntentReceiver()
                    .registerListener(mMediaStateReceiver,
                            SystemBroadcastReceiver.Event_id.EVENT_MEDIA_UNMOUNTED);
        } else {
            // onCreate was already handled, so the existing configuration is kept.
            Log.e(TAG,
                    "onCreate is called multiple times, so Ignoring, DCMConfig is alreadt existing(This is Application Framework Problem) ");
        }
        Log.i(TAG, "onCreate end");
        return true;
    }

    /**
     * Writes through DCMUpdateRunner and returns the number of updated documents, or 0 when the
     * config is missing or unsuccessful or the update throws IOException.
     */
    @Override
    public int update(Uri uri, ContentValues values, String selection,
            String[] selectionArgs) {
        int updatedRows = 0;
        Log.i(TAG, "update");

        final DCMConfig config = DCMServiceLocator.get(DCMConfig.class);
        if (config != null && config.getSuccessState()) {

            // Each argument replaces the first remaining "?" in order: "a=? AND b=?" with
            // ["1","x$"] becomes "a=1 AND b=x$". quoteReplacement keeps "$" and "\" in an argument
            // literal. Arguments beyond the last "?" leave the text unchanged.
            if (selection != null && selectionArgs != null) {
                for (String selectionArg : selectionArgs) {
                    selection = selection.replaceFirst("\\?",
                            Matcher.quoteReplacement(selectionArg));
                }
            }

            int whichTable = sUriMatcher.match(uri);

            DcmTransport transport = config.getTransport();
            final DCMNRTManager manager = transport.getNRTManager();
            final long startUpdate = System.currentTimeMillis();

            DCMUpdateRunner runner = null;
            boolean isHeavyTaskRunning = false;

            // Not the caller's package but a tag taken from the URI text: "imagedocument/42" and
            // "imagedocument_n_category" both give ";images", "videodocument" gives ";video", and
            // any other URI gives the empty string.
            String callingPackage = "";
            if (uri.toString().contains("imagedocument")) {
                callingPackage = callingPackage.concat(";" + "images");
            } else if (uri.toString().contains("videodocument")) {
                callingPackage = callingPackage.concat(";" + "video");
            }

            try {

                // The result is kept in a local so the finally block resumes only a task this call
                // actually paused, with the same CP_UPDATE policy.
                isHeavyTaskRunning = HeavyExtractionTask.isAlive();
                if (isHeavyTaskRunning) {
                    // Pause the heavy task while the update runs
                    transport
                            .getDCMController()
                            .pauseHeavyTask(
                                    DCMPolicyManager.CPUIntensiveTaskPolicy.CP_UPDATE);
                }
                runner = new DCMUpdateRunner(transport);
                updatedRows = runner.update(whichTable, values, selection,
                        callingPackage);

            } catch (IOException e) {
                Log.throwable(TAG, "Exception in update:", e);
                // The finally block still closes the runner and resumes the heavy task before this
                // return, but the index refresh below is skipped.
                return updatedRows;
            } finally {
                if (null != runner) {
                    runner.close();
                }
                if (isHeavyTaskRunning) {
                    // We now resume the Heavy task
                    transport
                            .getDCMController()
                            .resumeHeavyTask(
                                    DCMPolicyManager.CPUIntensiveTaskPolicy.CP_UPDATE);
                }
            }

            // Runs only after a successful update and blocks until the manager refreshes, so a
            // query issued after update returns can see the written changes.
            manager.maybeRefreshBlocking();

            long timeLapsed = (System.currentTimeMillis() - startUpdate);
            Log.d(TAG, "[DCM_Performance] Real updateTime : [", timeLapsed,
                    "]ms", "No of Docs Updated:", updatedRows);
        } else {
            Log.e(TAG, "DCM Initialization was not success, so cannot proceed");
        }

        return updatedRows;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {

        // A null URI is rejected before the config is even looked up.
        if (uri == null) {
            Log.e(TAG, "Uri cannot be null");
            return null;
        }

        Cursor cursor = null;
        Log.i(TAG, "query");

        final DCMConfig config = DCMServiceLocator.get(DCMConfig.class);
        if (config != null && config.getSuccessState()) {

            String callingPackage = getCallingPackage();
            boolean hasPermission = false;

            // Callers with no resolvable package are treated as lacking the permission to skip
            // heavy processing.
            if(callingPackage != null){
            	hasPermission = SystemUtils.hasPermissionToSkipHeavy(getContext(), callingPackage);
            }

            DcmTransport transport = config.getTransport();
            // For callers without that permission, every query asks the controller to post the
            // start intent with true.
            if(transport != null && !hasPermission) {
	            DCMController controller = transport.getDCMController();
	            if(controller != null){
	            	controller.postOscStartIntent(true);
	            }
            }

            String projections[] = projection;
            int whichTable = sUriMatcher.match(uri);

            if (whichTable != UriMatcher.NO_MATCH) {
                // A null projection is replaced by the table's full column set from
                // getDefaultProjection.
                if (projections == null) {
                    projections = getDefaultProjection(whichTable);
                }

                // The combined table needs the delimiter entry in its projection to split image
                // columns from category columns; without it the query returns null straight away.
                if (whichTable == _DCM_IMAGE_AND_CATEGORY_
                        && !Arrays.asList(projections).contains(
                                "--------")) {
                    return null;
                }

                if (selection != null) {
                    if (selectionArgs != null) {
                        for (String selectionArg : selectionArgs) {
                            selection = selection.replaceFirst("\\?",
                                    Matcher.quoteReplacement(selectionArg));
                        }
                    }
                    Log.d(TAG, " >> selection after replacing arguments:",
                            selection);
                }

                DCMQueryBuilder queryBuilder = new DCMQueryBuilder(
                        whichTable, selection);
                DCMLuceneQuery luceQuery = queryBuilder.build();

                // A null query from the builder leaves the cursor null, which is what the caller
                // receives.
                if (luceQuery != null) {
                    switch (whichTable) {

                    // The runner is not closed here, since the DCMDataCursor built on it keeps
                    // using it.
                    case _DCM_IMAGE_DOCUMENT_:
                    case _DCM_VIDEO_DOCUMENT_:
                        try {
                            DCMQueryRunner mQueryRunner = new DCMQueryRunner(projections, luceQuery, transport, sortOrder);
                            cursor = new DCMDataCursor(mQueryRunner);
                        } catch (IOException e) {
                            Log.e(TAG, "Exception in creating query runner",
                                    e.toString());
                        }
                        break;
                    case _DCM_CATEGORY_:
                        {
                        	DCMQueryRunner mQueryRunner = null;
                        	try {
                        		mQueryRunner =  new DCMQueryRunner(projections, luceQuery, transport, sortOrder);
                                // The runner is closed in finally, so the categories cursor is
                                // used after its runner has been closed.
                                cursor = mQueryRunner.getCategories();
    						} catch (IOException e) {
    							Log.e(TAG, "Exception in creating query runner",
    	                                    e.toString());
    						}finally {
    							if(null != mQueryRunner){
    								mQueryRunner.close();
    							}
    						}
                        }
                        break;

                    case _DCM_IMAGE_AND_CATEGORY_:
                        Cursor image = null;
                        Cursor categories = null;
                        // Splits the projection around the delimiter: ["a","b","--------","c"]
                        // gives position 2, projImage ["a","b"] and a category length of 4-2-1=1
                        // with projCategory ["c"].
                        int delimiterPosition = Arrays.asList(projections)
                                .indexOf("--------");
                        int tokensLengthForCategory = projections.length
                                - delimiterPosition - 1;
                        String projImage[] = new String[delimiterPosition];
                        System.arraycopy(projections, 0, projImage, 0,
                                delimiterPosition);

                        String projCategory[] = new String[tokensLengthForCategory];

                        System.arraycopy(projections, delimiterPosition + 1, projCategory, 0,
                                tokensLengthForCategory);

                        {
                        	DCMQueryRunner mQueryRunner = null;
                        	try {
                        		mQueryRunner = new DCMQueryRunner(
                                        projImage, luceQuery, transport, sortOrder);
    							image = new DCMDataCursor(mQueryRunner);
    							// The image runner stays open for the image cursor
    							mQueryRunner =  new DCMQueryRunner(projCategory, luceQuery, transport, sortOrder);
                                categories = mQueryRunner.getCategories();
                                // The stacked cursor puts the image rows and the category rows in
                                // one cursor, image cursor first.
                                cursor = new DCMCPStackedCursor(new Cursor[] { image, categories });
    						} catch (IOException e) {
    							Log.e(TAG, "Exception in creating query runner",
    	                                    e.toString());
    							if(null != image){
    								image.close();
    							}
    						}finally {
    							if(null != mQueryRunner){
    								mQueryRunner.close();
    							}
    						}
                        }
                        break;
                    case _DCM_PENDING_PROCESSING_:
                        {
                        	DCMQueryRunner mQueryRunner = null;
                        	try {
                        		mQueryRunner =  new DCMQueryRunner(projections, luceQuery, transport, sortOrder);
                                // As with categories, the runner is closed in finally after the
                                // pending-count cursor has been made.
                                cursor = mQueryRunner.getPendingCount();
    						} catch (IOException e) {
    							Log.e(TAG, "Exception in creating query runner",
    	                                    e.toString());
    						}finally {
    							if(null != mQueryRunner){
    								mQueryRunner.close();
    							}
    						}
                        }
                        break;
                    // The all-document and media-id tables have no case here, so their queries
                    // return null even though they match a URI.
                    default:

                    }
                }
                Log.i(TAG, "[DCM] end query");
            }
        } else {
            Log.e(TAG, "DCM Initialization was not success, so cannot proceed");
        }
        return cursor;
    }

    /**
     * Get the default projection for the Tables
     * 
     * @param whichTable
     *            Table for which the default projection is required.
     * @return String array of default projection columns for the given
     *         Table, or null if there is none.
     */
    private String[] getDefaultProjection(int whichTable) {
        // Stays null for unknown codes and for the two media-id codes, which a caller then passes
        // on as a null projection.
        String[] projections = null;
        switch (whichTable) {

        case _DCM_PENDING_PROCESSING_:
            projections = DCMCategoryColumns.PENDING_FULL_PROJECTION;
            break;

        case _DCM_CATEGORY_:
            projections = DCMCategoryColumns.CATEGORY_FULL_PROJECTION;
            break;
        case _DCM_IMAGE_DOCUMENT_:
            projections = DCMDocumentImageColumns.IMAGE_FULL_PROJECTION;
            break;
        case _DCM_IMAGE_AND_CATEGORY_:
            projections = DCMDocumentImageNCategoryColumns.IMAGE_N_CATEGORY_FULL_PROJECTION;
            break;
        case _DCM_VIDEO_DOCUMENT_:
            projections = DCMDocumentVideoColumns.VIDEO_FULL_PROJECTION;
            break;
        case _DCM_ALL_DOCUMENT_:
            // The missing break only falls into the empty default, so the projection set here is
            // still what gets returned.
            projections = DCMDocumentAllColumns.FULL_PROJECTION;
        default:

        }
        return projections;
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        // Drops the count raised in onCreate; this relies on the garbage collector running
        // finalize, so teardown happens only when the last instance is collected.
        mProviderRefCount--;
        Log.i(TAG, "finalize - Provider Ref Count:", mProviderRefCount,
                " @this:", this);
        if (mProviderRefCount == 0) {
            Log.i(TAG,
                    "Provider Ref Count is 0, So Performing real Provider DeInit");
            DCMConfig config = DCMServiceLocator.get(DCMConfig.class);
            if (config != null) {
                Log.d(TAG, "finalize DCMConfig onConfigDestroyed Called");
                // The listener is unregistered before the config is destroyed, so a late unmount
                // event cannot reach a config that is being torn down.
                config.getTransport().getIntentReceiver()
                        .unRegisterListener(mMediaStateReceiver);
                config.onConfigDestroyed();
            }
        }
    }

    @Override
    public void onTrimMemory(int level) {
        // Only logs the level; no index or cursor memory is released here.
        super.onTrimMemory(level);
        Log.i(TAG, "onTrimMemory Level:", level);
    }
}
