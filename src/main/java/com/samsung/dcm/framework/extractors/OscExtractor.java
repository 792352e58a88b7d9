/*
 * Classifies images into scene and sub-scene labels with an on-device image classifier loaded from
 * app assets. initialize must run before processing to create the classifier, and release or
 * finalization frees it. A media document gets root_scene_type and root_subscene_type categories
 * plus label sets. A Lucene document is classified by its path field and answered with a Bundle of
 * label lists. A label equal to Unclassified is skipped together with its sub-labels.
 */
package com.samsung.dcm.framework.extractors;

import android.content.res.AssetManager;
import android.os.Bundle;

import com.google.common.base.Preconditions;
import com.samsung.android.vision.imageclassification.ImageClassifier;
import com.samsung.android.vision.imageclassification.TagEntity;
import com.samsung.commons.Log;
import com.samsung.dcm.documents.ImageMediaDoc;
import com.samsung.dcm.documents.MediaDoc;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.lucene.document.Document;

public class OscExtractor extends Extractor{

    private static final String TAG = OscExtractor.class.getSimpleName();
    public static final String OBJECT_AND_SCENE = "ObjectAndScene";
    private static final String UNCLASSIFIED = "Unclassified";
    /**
     * Stays null if initialize fails or was not called, and again after release.
     */
    ImageClassifier mImageClassifier = null;
    AssetManager mAssetManager = null;

    /**
     * Only stores the asset manager; the classifier is created later, in initialize.
     */
    public OscExtractor(AssetManager assetManager) {
        Log.d(TAG, "OscExtractor using AssetManager");
        mAssetManager = assetManager;
    }

    @Override
    public void initialize() {
        Log.i(TAG, "initialize()");

        // Any failure is logged and swallowed, leaving mImageClassifier null. Image processing
        // then logs a classify error and returns the doc untouched, while the Bundle path fails
        // its null check.
        try {
            mImageClassifier = ImageClassifier.createInstance(OBJECT_AND_SCENE, mAssetManager, OBJECT_AND_SCENE);
        } catch (Exception e) {
            Log.e(TAG, "createInstance got exception", e);
        }
    }

    private MediaDoc process_image(ImageMediaDoc doc) {
        Log.d(TAG, " [DCM] OscExtractor Processing...");

        // Without a path nothing is classified and the doc is returned as it is.
        if(doc.getPath().isPresent()) {
            long time = System.currentTimeMillis();
            String path = doc.getPath().get();
            Log.i(TAG, "[DCM] osc process() start, path: ", path);

            List<TagEntity> mClasses=null;
            try {
                mClasses = mImageClassifier.classify(path);
            } catch (Exception e) {
                Log.e(TAG, "classify got exception", e);
            }
            // A null result, from a classify error or an empty answer, leaves the doc's categories
            // and scene types unchanged.
            if(mClasses == null) {
                Log.d(TAG, "mClasses is null for file:", doc.getPath().get());
                return doc;
            }
            if (mClasses != null) {
                // Sets drop duplicate labels: two tags both labelled Beach store one scene type,
                // though addCategory is called for each.
                Set<String> sceneTypes = new HashSet<>();
                Set<String> subSceneTypes = new HashSet<>();
                StringBuilder builder = new StringBuilder();
                for(int i=0;i<mClasses.size();i++) {
                    String sceneName = mClasses.get(i).getLabel();
                    Log.d(TAG, "Scene Type for path:" , path, " sceneName:", sceneName);
                    if(!sceneName.equals(UNCLASSIFIED)) {
                        sceneTypes.add(sceneName);
                        // The builder is reset for each label so each category holds exactly one
                        // label, for example root_scene_type;Food.
                        builder.setLength(0);
                        builder.append("root_scene_type");
                        builder.append(";");
                        builder.append(sceneName);
                        String category = builder.toString();
                        doc.addCategory(category);
                        List<TagEntity> subEntity = mClasses.get(i).getSubTagEntities();
                        if(subEntity != null) {
                            for(int j=0;j<subEntity.size();j++) {
                                Log.i(TAG, "Sub Scene type: ", subEntity.get(j).getLabel());
                                String subName = subEntity.get(j).getLabel();
                                subSceneTypes.add(subName);
                                Log.d(TAG, "Sub Scene Type for path:" , path, " subsceneName:", subName);
                                builder = new StringBuilder();
                                builder.append("root_subscene_type");
                                builder.append(";");
                                builder.append(subName);
                                category = builder.toString();
                                doc.addCategory(category);
                            }
                        }
                    } else {
                        Log.i(TAG, "scene type unclassified");
                    }
                }
                // Passed to the doc only after all labels are gathered, even when both sets are
                // empty.
                doc.setSubSceneTypes(subSceneTypes);
                doc.setSceneTypes(sceneTypes);
                Log.d(TAG, "[DCM] osc process() end, time : ", System.currentTimeMillis()-time, ", path: ", path);
            }
            Log.d(TAG, "Time: ", System.currentTimeMillis()-time);
        } else {
            Log.w(TAG, "[DCM] doc doesn't have path");
        }
        Log.d(TAG, "[DCM] OscExtractor Processing... end");
        return doc;
    }

    @Override
    public void release() {
        Log.i(TAG, "release()");
        releaseImageClassifier();
    }

    /**
     * Releases the classifier during garbage collection if release was never called; because
     * releaseImageClassifier nulls the field, an earlier release makes this do nothing.
     */
    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        Log.i(TAG, "finalize()");
        releaseImageClassifier();
    }

    /**
     * Clearing the field after release prevents a second release call on the same classifier.
     */
    private void releaseImageClassifier() {
        if(mImageClassifier != null) {
            mImageClassifier.release();
            Log.d(TAG, "OscExtractor's ImageClassifier Released");
        }
        mImageClassifier = null;
    }

    @Override
    protected void initializeSupportedClasses() {
        mSupportedExtractors.add(ImageMediaDoc.class);
    }

    /**
     * Classifies the file at path for the Lucene route and reports the result in a Bundle.
     * OSC_STATUS is true even when classification throws. Scene and sub-scene lists are added only
     * when non-empty, and unlike the sets used for media docs they keep duplicates and classifier
     * order.
     */
    private Bundle process(String path) {
        // Both checks throw NullPointerException, so a null path or an uninitialized classifier
        // fails before any classification.
        Preconditions.checkNotNull(path, "path cannot be null");
        Preconditions.checkNotNull(mImageClassifier, "imageClassifier cannot be null");
        Log.d(TAG, " [DCM] OscExtractor Processing...path = ", path);
        List<TagEntity> mClasses=null;
        Bundle bundle = new Bundle();
        bundle.putBoolean("OSC_STATUS", true);

        long time = System.currentTimeMillis();
        Log.d(TAG, "[DCM] osc process() start, path: ", path);

        try {
            mClasses = mImageClassifier.classify(path);
        } catch (Exception e) {
            Log.e(TAG, "classify got exception", e);
        }

        if (mClasses != null) {
            ArrayList<String> sceneTypes = new ArrayList<>();
            ArrayList<String> subSceneTypes = new ArrayList<>();

            if (mClasses != null) {
                for(int i=0;i<mClasses.size();i++) {
                    String sceneName = mClasses.get(i).getLabel();
                    Log.d(TAG, "Scene Type for path:" , path, " sceneName:", sceneName);
                    if(!sceneName.equals(UNCLASSIFIED)) {
                        sceneTypes.add(sceneName);

                        List<TagEntity> subEntity = mClasses.get(i).getSubTagEntities();
                        if(subEntity != null) {
                            for(int j=0;j<subEntity.size();j++) {
                                Log.d(TAG, "Sub Scene type: ", subEntity.get(j).getLabel());
                                String subName = subEntity.get(j).getLabel();
                                subSceneTypes.add(subName);
                                Log.d(TAG, "Sub Scene Type for path:" , path, " subsceneName:", subName);
                            }
                        }
                    } else {
                        Log.d(TAG, "scene type unclassified");
                    }
                }
                if(sceneTypes.size() > 0) {
                    bundle.putStringArrayList("OSC_SCENETYPE_TO_BE_ADDED", sceneTypes);
                }
                if(subSceneTypes.size() > 0) {
                    bundle.putStringArrayList("OSC_SUBSCENETYPE_TO_BE_ADDED", subSceneTypes);
                }
                Log.d(TAG, "[DCM] osc process() end, time : ", System.currentTimeMillis()-time, ", path: ", path);
            }

            Log.d(TAG, "Time: ", System.currentTimeMillis()-time);
            Log.d(TAG, "[DCM] OscExtractor Processing... end");
        }
        return bundle;
    }

    @Override
    public Object process(Object data) {
        Object o = null;
        // Only image docs and Lucene documents are handled; anything else, including video docs,
        // returns null.
        if(data instanceof ImageMediaDoc) {
            o = this.process_image((ImageMediaDoc) data);
        } else if(data instanceof Document) {
            Document lucenedoc = (Document) data;
            // Lucene documents are classified by the file path stored in their path field.
            String path = lucenedoc.getField("path").stringValue();
            o = this.process(path);
        }
        return o;
    }

    @Override
    public int hashCode() {
        return 19;
    }
}
