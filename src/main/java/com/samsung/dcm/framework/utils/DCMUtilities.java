/*
 * Helpers for a Lucene media index kept in an Android app. They rebuild a stored document into
 * freshly typed fields so it can be indexed again, build index queries, and merge intent bundles.
 * A group of methods reads and writes boolean flags in the private preferences file "Pref"; each
 * setter writes with commit(), so a getter called afterwards on the same thread sees the new
 * value. Commit, intent, calendar and rebuild flags are kept there, and startOSUpgradeRebuild
 * sends the rebuild request to the framework service once per storage kind.
 */
package com.samsung.dcm.framework.utils;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.google.common.base.Preconditions;
import com.google.common.collect.Sets;
import com.samsung.commons.Log;
import com.samsung.dcm.framework.IntentHandler;
import com.samsung.dcm.framework.configuration.StorageController;
import com.samsung.dcm.framework.lucene.DCMIndexSearcher;
import com.spatial4j.core.context.SpatialContext;
import com.spatial4j.core.shape.Shape;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.lucene.document.Document;
import org.apache.lucene.document.DoubleField;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.IntField;
import org.apache.lucene.document.LongField;
import org.apache.lucene.document.StoredField;
import org.apache.lucene.document.StringField;
import org.apache.lucene.document.TextField;
import org.apache.lucene.facet.taxonomy.CategoryPath;
import org.apache.lucene.index.IndexableField;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.NumericRangeQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.spatial.SpatialStrategy;
import org.apache.lucene.spatial.vector.PointVectorStrategy;

public class DCMUtilities {

    private static final String TAG = DCMUtilities.class.getSimpleName();

    /**
     * Preference keys. kKeyOnCommit is false only between beforeCommit and afterCommit, so a
     * stored false means beforeCommit ran without a matching afterCommit.
     */
    private static String kKeyOnCommit = "KeyOnCommit";
    private static String kKeyIntentProcessingFinished = "IntentProcessingFinished";
    private static String kKeyCalendarProcessing = "CalendarProcessing";
    private static final String kKeyAutoRebuild = "isAutoRebuildDone";

    /**
     * Field types for known field names when a document is rebuilt; any name missing here is
     * copied as a StringField. Each class's simple name must match a LuceneDataType name for the
     * switch below to handle it.
     */
    private static final Map<String, Class<? extends Field>> MAP_FIELD_TO_TYPE
            = new HashMap<String, Class<? extends Field>>();

    static {
        MAP_FIELD_TO_TYPE.put("date", LongField.class);
        MAP_FIELD_TO_TYPE.put("bucket_id", LongField.class);
        MAP_FIELD_TO_TYPE.put("mimetype", StoredField.class);
        MAP_FIELD_TO_TYPE.put("categories", StoredField.class);
        MAP_FIELD_TO_TYPE.put("faceCount", IntField.class);
        MAP_FIELD_TO_TYPE.put("id", IntField.class);
        MAP_FIELD_TO_TYPE.put("doctype", IntField.class);
        MAP_FIELD_TO_TYPE.put("storage_id", IntField.class);
        MAP_FIELD_TO_TYPE.put("deleted", IntField.class);
        MAP_FIELD_TO_TYPE.put("osc_status", IntField.class);
        MAP_FIELD_TO_TYPE.put("person_names", TextField.class);
        MAP_FIELD_TO_TYPE.put("event_uri", TextField.class);
        MAP_FIELD_TO_TYPE.put("fatvolume_id", IntField.class);
        MAP_FIELD_TO_TYPE.put("duration", LongField.class);
        MAP_FIELD_TO_TYPE.put("year", IntField.class);
    }

    /*
     * This method extracts all fields from the current doc and inserts in given
     * document
     */
    public static <E> void getCopyOfCurrentDoc(Document currentDoc,
            ArrayList<E> categories, Document newDoc, boolean... flags) {
        // Fields are visited in stored order and each is re-added to newDoc with Store.YES, except
        // StoredField, which keeps only its stored value.
        List<IndexableField> oldDocfields = currentDoc.getFields();
        for (IndexableField iF : oldDocfields) {
            // location__x holds the longitude and location__y the latitude. Both are turned back
            // into point fields under the strategy prefix "location", and location__y is skipped
            // on its own so the point is built only once.
            if (iF.name().equalsIgnoreCase("location__x")) {
                String lon = iF.stringValue();
                String lat = currentDoc.get("location__y");
                if (null != lat && null != lon) {
                    final SpatialContext spatialContext = SpatialContext.GEO;
                    SpatialStrategy spatialStrategy = new PointVectorStrategy(
                            spatialContext, "location");
                    Shape point = spatialContext.makePoint(
                            Double.parseDouble(lon),
                            Double.parseDouble(lat));
                    // The strategy's numeric fields are re-added as stored DoubleFields, so the
                    // rebuilt document keeps its coordinates readable again.
                    Field[] arr = spatialStrategy.createIndexableFields(point);
                    for (Field f:arr) {
                        newDoc.add(new DoubleField(f.name(), f.numericValue().doubleValue(), Field.Store.YES));
                    }
                }
                // If either coordinate is missing, no location fields are written at all.
                continue;
            } else if (iF.name().equalsIgnoreCase("location__y")) {
                continue;
            }

            // Unknown names fall back to StringField. For example, "uri" is not in the map, so it
            // is copied as an indexed, unanalyzed string.
            Class<? extends Field> classType = MAP_FIELD_TO_TYPE.get(iF
                    .name());
            if (classType == null) {
                classType = StringField.class;
            }
            String fieldClassType = classType.getSimpleName();
            Log.v(TAG, "IF =", iF.name(), " clname ", fieldClassType);
            switch (LuceneDataType.getDataType(fieldClassType)) {
                case IntField:
                    newDoc.add(new IntField(iF.name(), iF.numericValue()
                            .intValue(), Field.Store.YES));
                    break;
                case LongField:
                    newDoc.add(new LongField(iF.name(), iF.numericValue()
                            .longValue(), Field.Store.YES));
                    break;
                case StoredField:
                    if (iF.name().equalsIgnoreCase("categories")) {
                        // With no flags, a categories value such as "a;b" becomes CategoryPath [a,
                        // b]. With flags[0] true the raw string is added, and with flags[0] false
                        // nothing is collected. In every case the field itself is still copied
                        // below.
                        if (flags.length == 0) {
                            Log.v(TAG, "Category");
                            categories.add((E) new CategoryPath(iF
                                    .stringValue().split(";")));

                        } else if (flags[0]) {
                            Log.v(TAG, "String");
                            categories.add((E) iF.stringValue());
                        }
                    }
                    // Categories and mimetype keep only their stored string and are not searchable
                    // in newDoc.
                    newDoc.add(new StoredField(iF.name(), iF.stringValue()));
                    break;
                case StringField:
                    String value = iF.stringValue();
                    if (value != null) {
                        // Null string values are dropped instead of being added, for example when
                        // the stored field is binary or numeric.
                        newDoc.add(new StringField(iF.name(), value, Field.Store.YES));
                    } else {
                        Log.d(TAG, "StringField value is null");
                    }
                    break;
                case TextField:
                    newDoc.add(new TextField(iF.name(), iF.stringValue(),
                            Field.Store.YES));
                    break;
                default:
                    Log.e(TAG, "Unsupported fieldClassType", fieldClassType);
                    break;
            }
        }
    }

    /**
     * Maps a Field class's simple name to a switch constant. Default covers names with no
     * supported Lucene field type.
     */
    public enum LuceneDataType {
        TextField("TextField"), IntField("IntField"), LongField("LongField"), StoredField(
                "StoredField"), StringField("StringField"), Default("default");

        private final String mName;

        LuceneDataType(String name) {
            mName = name;

        }

        public String toString() {
            return mName;
        }

        /**
         * Matching ignores case, and a name that matches nothing returns Default. A null name
         * throws NullPointerException from the precondition.
         */
        public static LuceneDataType getDataType(String name) {
            Preconditions.checkNotNull(name, "LuceneDataType getDataType");
            for (LuceneDataType type : LuceneDataType.values()) {
                if (type.mName.equalsIgnoreCase(name)) {
                    return type;
                }
            }
            return Default;
        }
    }

    /**
     * Call before an index commit and call afterCommit once it has succeeded. If the process stops
     * in between, isCommitOk later returns false.
     */
    public static void beforeCommit(Context context) {
        Preconditions.checkNotNull(context, "Context cannot be null");

        SharedPreferences pref = context.getSharedPreferences("Pref",
                Context.MODE_PRIVATE);
        if (pref != null) {
            SharedPreferences.Editor editor = pref.edit();
            if (editor != null) {
                editor.putBoolean(kKeyOnCommit, false);
                editor.commit();
                Log.i(TAG, "beforCommit; setting kKeyOnCommit to false");
            }
        }
    }

    public static void afterCommit(Context context) {
        Preconditions.checkNotNull(context, "Context cannot be null");

        SharedPreferences pref = context.getSharedPreferences("Pref",
                Context.MODE_PRIVATE);
        if (pref != null) {
            SharedPreferences.Editor editor = pref.edit();
            if (editor != null) {
                editor.putBoolean(kKeyOnCommit, true);
                editor.commit();
                Log.i(TAG, "afterCommit; setting kKeyOnCommit to true");
            }
        }
    }

    /**
     * Returns true when the key was never written, so a fresh install counts as a good commit.
     */
    public static boolean isCommitOk(Context context) {
        Preconditions.checkNotNull(context, "Context cannot be null");

        boolean defaultPrefValue = true;
        SharedPreferences pref = context.getSharedPreferences("Pref",
                Context.MODE_PRIVATE);
        if (pref != null) {
            defaultPrefValue = pref.getBoolean(kKeyOnCommit,
                    defaultPrefValue);
            Log.i(TAG, "isCommitOk; kKeyOnCommit =", defaultPrefValue);
        }
        return defaultPrefValue;
    }

    /**
     * Stores the flag synchronously. If the preferences or the editor are null, only a warning is
     * logged and nothing is stored.
     */
    public static void setIntentProcessingFinished(Context context,
            boolean finished) {
        Preconditions.checkNotNull(context, "Context cannot be null");
        SharedPreferences pref = context.getSharedPreferences("Pref",
                Context.MODE_PRIVATE);
        if (pref != null) {
            SharedPreferences.Editor editor = pref.edit();
            if (editor != null) {
                editor.putBoolean(kKeyIntentProcessingFinished, finished);
                editor.commit();
                Log.d(TAG, "setIntentProcessingFinished; setting value",
                        finished);
            } else {
                Log.w(TAG, "setIntentProcessingFinished: editor is null");
            }
        } else {
            Log.w(TAG, "setIntentProcessingFinished: pref is null");
        }
    }

    /**
     * Defaults to true, so when no flag has been stored, processing counts as finished.
     */
    public static boolean isIntentProcessingFinished(Context context) {
        Preconditions.checkNotNull(context, "Context cannot be null");
        boolean result = true;
        SharedPreferences pref = context.getSharedPreferences("Pref",
                Context.MODE_PRIVATE);
        if (pref != null) {
            result = pref.getBoolean(
                    kKeyIntentProcessingFinished, result);
        } else {
            Log.w(TAG,
                    "isIntentProcessingFinished: pref is null");
        }
        return result;
    }

    /**
     * Returns true only when the editor was reached and commit() was called; commit()'s own result
     * is not checked. Any exception, including one from a null ctx, is logged and yields false.
     */
    public static boolean setIsRebuildDoneStatus(Context ctx, boolean status) {
        boolean ret = false;
        try {
            SharedPreferences pref = ctx.getSharedPreferences("Pref",
                    Context.MODE_PRIVATE);
            if (pref != null) {
                SharedPreferences.Editor editor = pref.edit();
                if (editor != null) {
                    editor.putBoolean(kKeyAutoRebuild, status);
                    editor.commit();
                    Log.d(TAG, "setAutoRebuildStatus:status set to ", status);
                    ret = true;
                }
            }
        } catch (Exception e) {
            Log.throwable(TAG, "Exception", e);
        } catch (OutOfMemoryError e) {
            Log.e(TAG, "OOM");
        }
        return ret;
    }

    /**
     * Unlike the other getters, it has no null check on ctx, and the caller chooses the default
     * for an unset key.
     */
    public static boolean getIsRebuildDoneStatus(Context ctx,
            boolean defaulStatus) {
        boolean isAutoRebuildDone = defaulStatus;
        SharedPreferences pref = ctx.getSharedPreferences("Pref",
                Context.MODE_PRIVATE);
        if (pref != null) {
            isAutoRebuildDone = pref.getBoolean(kKeyAutoRebuild,
                    defaulStatus);
            Log.d(TAG, "getIsRebuildDoneStatus status = ",
                    isAutoRebuildDone);
        }
        return isAutoRebuildDone;
    }

    /**
     * Finds documents whose "uri" term exactly equals the given string; the term is not analyzed.
     * Matches are appended to the caller's list.
     */
    public static void fetchLuceneDocsForUri(DCMIndexSearcher newnrtSearcher,
            String uri, List<Document> updatedImageDocList) {
        Preconditions.checkNotNull(newnrtSearcher, "Searcher cannot be null");
        Preconditions.checkNotNull(updatedImageDocList, "List cannot be null");
        Query uriQuery = new TermQuery(new Term("uri", uri));
        try {
            // Documents are loaded one by one with getDoc in hit order. If an exception is thrown
            // partway, it is only logged, and the list keeps whatever was already appended.
            for (ScoreDoc scoreDoc : newnrtSearcher.searchAfter(null, uriQuery,
                    null, 5000, null).scoreDocs) {
                Document doc = newnrtSearcher.getDoc(scoreDoc.doc, null);
                updatedImageDocList.add(doc);
            }
        } catch (IOException ie) {
            Log.throwable(TAG, "IO Exception", ie);
        } catch (Exception e) {
            Log.throwable(TAG, "Exception", e);
        }
    }

    /**
     * Synchronized on the class together with isCalendarProcessingFinished, so a write and a read
     * of this flag do not overlap inside this class.
     */
    public static synchronized void setCalendarProcessingStarted(Context context,
            boolean calendarProcessingStarted) {

        Preconditions.checkNotNull(context, "Context cannot be null");
        SharedPreferences pref = context.getSharedPreferences("Pref",
                Context.MODE_PRIVATE);
        if (pref != null) {
            SharedPreferences.Editor editor = pref.edit();
            if (editor != null) {
                editor.putBoolean(kKeyCalendarProcessing,
                        calendarProcessingStarted);
                editor.commit();
                Log.d(TAG, "setCalendarProcessingStarted; setting value",
                        calendarProcessingStarted);
            } else {
                Log.w(TAG, "setCalendarProcessingStarted: editor is null");
            }
        } else {
            Log.w(TAG,
                    "setCalendarProcessingStarted: pref is null");
        }
    }

    /**
     * The stored value means processing started, so the result is its negation. An unset key reads
     * as true, which makes this method return false.
     */
    public static synchronized boolean isCalendarProcessingFinished(Context context) {

        Preconditions.checkNotNull(context, "Context cannot be null");
        boolean result = true;
        SharedPreferences pref = context.getSharedPreferences("Pref",
                Context.MODE_PRIVATE);
        if (pref != null) {
            result = pref.getBoolean(kKeyCalendarProcessing, result);
            Log.d(TAG, "isCalendarProcessingFinished value", !result);
        } else {
            Log.w(TAG, "isIntentProcessingFinished: pref is null");
        }
        return !result;
    }
    
    /**
     * @param oldBundle - first bundle
     * @param updateBundle - second bundle
     * @return - a new bundle with the entries of both, lists and nested
     *           bundles under shared keys merged
     */
    public static Bundle mergeBundles(Bundle oldBundle, Bundle updateBundle) {
        // Both inputs are copied, so neither caller bundle is changed. Values taken from the
        // update's copy override the old ones when the two copies are merged at the end.
        Bundle result = new Bundle(oldBundle);
        Bundle tmp = new Bundle(updateBundle);

        // Keys found only in updateBundle need no merging; they reach the result through tmp.
        for (String key : updateBundle.keySet()) {
            if (!oldBundle.containsKey(key))
                continue;

            Object obj = updateBundle.get(key);
            // For a list under a shared key, the old order is kept and update entries not already
            // in the old list are appended. For example, [a, b] merged with [b, c] gives [a, b,
            // c].
            if (obj instanceof ArrayList) {
                ArrayList<String> listA = oldBundle.getStringArrayList(key);
                ArrayList<String> listB = (ArrayList<String>) obj;

                if (listA != null) {
                    listA = new ArrayList<String>(listA);
                    Set<String> valuesA = Sets.newHashSet(listA);

                    for (String valueB : listB) {
                        if (!valuesA.contains(valueB))
                            listA.add(valueB);
                    }
                    tmp.putStringArrayList(key, listA);
                }
            } else if (obj instanceof Bundle) {
                Bundle newBundle;
                // Nested bundles under a shared key are merged recursively. If the old value under
                // that key is not a bundle, the update's bundle is used as it is.
                Bundle bundle = oldBundle.getBundle(key);
                if (bundle != null)
                    newBundle = mergeBundles(bundle, (Bundle) obj);
                else
                    newBundle = (Bundle) obj;
                tmp.putBundle(key, newBundle);
            }
        }

        // Overwrites old entries with the merged or updated values while keeping keys that only
        // oldBundle had.
        result.putAll(tmp);
        return result;
    }

    /**
     * Builds one SHOULD clause per mounted volume, each requiring both the storage id and the FAT
     * volume id. For volumes 1 and 2 with FAT ids 10 and 20, the query is (storage_id:1 AND
     * fatvolume_id:10) OR (storage_id:2 AND fatvolume_id:20). With no mounted volumes it has no
     * clauses and so matches no documents.
     */
    public static BooleanQuery getStorageQuery() {
        BooleanQuery storageQuery = new BooleanQuery();
        List<Integer> mountedStorage = StorageController.getInstController()
                .getMountedVolumeList();
        for (int storageid : mountedStorage) {
            BooleanQuery combineQuery = new BooleanQuery();
            // An inclusive range whose two bounds are equal matches exactly that integer value on
            // the IntField.
            Query rangeQuery = NumericRangeQuery.newIntRange(
                    "storage_id", storageid,
                    storageid, true, true);
            combineQuery.add(rangeQuery, BooleanClause.Occur.MUST);
            int fatVolumeId = StorageController.getInstController()
                    .getFatVolumeId(storageid);
            rangeQuery = NumericRangeQuery.newIntRange(
                    "fatvolume_id", fatVolumeId,
                    fatVolumeId, true, true);
            combineQuery.add(rangeQuery, BooleanClause.Occur.MUST);
            storageQuery.add(combineQuery,
                    BooleanClause.Occur.SHOULD);
            Log.d(TAG, "Storageid: ", storageid, " and sdcardid:"
                    + fatVolumeId, " for query");
        }
        return storageQuery;
    }
    
    /**
     * Reads the done flag for external SD or for internal media and sets it to true before doing
     * anything else. So only the first call per storage kind returns true and sends the rebuild
     * request; later calls return false.
     */
    public static boolean startOSUpgradeRebuild(Context context, int storageId,
            boolean isExternalSDCard) {
        boolean result = true;
        boolean isOSUpgradeDone;
        Log.i(TAG,
                "Scan Completed:Check if lucene upgrade is required for OS upgrade");
        if (isExternalSDCard) {
            isOSUpgradeDone = SystemUtils.getOSUpgradeSharedPrefForExtSd(context);
            SystemUtils.setOSUpgradeSharedPrefForExtSd(context, true);
        } else {
            isOSUpgradeDone = SystemUtils.getOSUpgradeSharedPrefForMedia(context);
            SystemUtils.setOSUpgradeSharedPrefForMedia(context, true);
        }

        if (!isOSUpgradeDone) {
            Log.i(TAG, "postOSUpgradeRebuildIntent");
            Intent upgradeRebuild = new Intent("com.samsung.dcm.action.DCM_EXECUTE");
            upgradeRebuild.setClassName("com.samsung.dcm",
                    "com.samsung.dcm.framework.FrameworkService");
            // The request is nested: the inner bundle holds the action, storage_id and
            // isExternalSDCard, and it is stored under the Data extra next to the Origin and
            // Operation extras.
            Bundle mBundle = new Bundle();
            mBundle.putString(IntentHandler.ValidData.Action.toString(),
                    IntentHandler.ValidAction.OSUpgradeRebuildDB.toString());
            mBundle.putInt("storage_id", storageId);
            mBundle.putBoolean("isExternalSDCard", isExternalSDCard);
            Bundle extrasBundle = new Bundle();
            extrasBundle.putString(IntentHandler.ValidExtras.Origin.toString(),
                    IntentHandler.ValidOrigins.DcmController.toString());
            extrasBundle
                    .putString(IntentHandler.ValidExtras.Operation.toString(),
                            IntentHandler.OperationType.PerformAction
                                    .toString());
            extrasBundle.putBundle(IntentHandler.ValidExtras.Data.toString(),
                    mBundle);
            upgradeRebuild.putExtras(extrasBundle);
            context.startService(upgradeRebuild);
        } else {
            Log.i(TAG, "OSUpgrade not required");
            result = false;
        }
        return result;
        
    }
}
