package com.samsung.android.vision.imageclassification;

import android.content.res.AssetManager;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.List;

/**
 * 
 * An image classifier instance make candidate tag information for a specific still image.<br>
 * This class should be instantiated through createInstance() function<br>
 *<br>
 * Basic functionalities
 * 1. get tag information for images according to a given model<br>
 * 2. returning model version information<br>
 *<br>
 * Caution!!! : If user uses the instance, instance's functions should be called by single thread
 */
public class ImageClassifier {
    public static final String TAG = "ImageClassification";
    /**
     * Set to null by release(). classify() and getModelVersion() then throw IllegalStateException,
     * so a wrapper cannot be reused after release.
     */
    private IImageClassifier iImageClassifier = null;
    
    public static final String MODEL_OBJECT_AND_SCENE = "ObjectAndScene";
    
    private ImageClassifier(IImageClassifier object) {
        iImageClassifier = object;
    }
    
    /**
     * Creates an image classifier instance.
     * The underlying model data is shared and reference counted between instances.
     * 
     * @param modelName A string of a given model name
     * @param assetManager An AssetManager from the current application context for referencing internal resources.
     * @param modelDatFileDir A string of a given model data file directory
     * @return An image classifier instance 
     * @throws IllegalArgumentException if the argument is null or empty
     * @throws ModelLoadingFailedException if the model data can't be loaded
     * @throws ModelNotFoundException if there is no model which is compatible with this library
     */
    public static ImageClassifier createInstance(final String modelName, 
                                                 final AssetManager assetManager, 
                                                 final String modelDatFileDir) throws IllegalArgumentException, ModelLoadingFailedException, ModelNotFoundException{
        IImageClassifier objectNew = null;
        Log.d(TAG, "createInstance enter");
        
        // The checks run in this order, so a call with every argument null reports the asset
        // manager first.
        if(assetManager == null){
            throw (new IllegalArgumentException("An aseet manager is null"));
        }else if ((modelName == null) || (modelName.isEmpty())) {
            throw new IllegalArgumentException("A string of a given model name is null or empty");
        } else if ((modelDatFileDir == null) || (modelDatFileDir.isEmpty())) {
            throw new IllegalArgumentException("A string of a given model directory is null or empty");
        }else{
            // Only this literal is accepted. It must stay equal to MODEL_OBJECT_AND_SCENE.
            if (!modelName.equals("ObjectAndScene")) {
                throw new ModelNotFoundException("A given model is not found.");
            }
            try {
                // Returns the shared engine object and increments its reference count. Each
                // wrapper must be released once, or the native engine is never exited.
                objectNew = ObjectAndSceneClassifier.getInstance(assetManager, modelDatFileDir);
            } catch (ModelLoadingFailedException e) {
                throw e;
            } catch (IllegalArgumentException e) {
                throw e;
            } 
        }
        Log.d(TAG, "createInstance exit");
        return new ImageClassifier(objectNew);
    }
    /**
     * Classifies a specific still image according to the model to make candidate tag information.<br>
     * This method process only one case at a time and the returning value can be changed according to a given model<br>
     *
     * @param imagePath A string of an image file 
     * @return a List object for the tag information  ( ex. "Scenery", "People", "Building"), subTag is null if it doesn't exist
     * @throws IllegalArgumentException if the argument is null or empty
     * @throws FileNotFoundException if the file doesn't exist or isn't a regular file
     * @throws UnsupportedFormatException if the image format is not supported
     * @throws OutOfMemoryException if there is no enough memory to processing
     * @throws IllegalStateException if the instance is in an invalid state
     */
    public List<TagEntity> classify(final String imagePath) throws IllegalArgumentException, FileNotFoundException, UnsupportedFormatException, OutOfMemoryException, IllegalStateException {
        List<TagEntity> listToReturn= null;
        Log.d(TAG, "classify enter");
        
        if(iImageClassifier == null){
            throw new IllegalStateException("The instance is in an invalid state");
        }
        
        if ((imagePath == null) || (imagePath.isEmpty())) {
            throw new IllegalArgumentException("A string of a given image file is null or empty");
        } else {
            // Checked here so that a missing path or a directory surfaces as FileNotFoundException
            // rather than as a native error code.
            File file_image = new File(imagePath);
            if (!file_image.exists() || !file_image.isFile()) {
                throw new FileNotFoundException("imagePath is not existed or imagePath is an invalid file");
                }
            try {
                // Can be null: the non-JPEG path returns null when the bitmap cannot be decoded.
                listToReturn = iImageClassifier.classify(imagePath);
            } catch (UnsupportedFormatException e) {
                throw e;
            } catch (IllegalArgumentException e) {
                throw e;
            }catch (OutOfMemoryException e) {
                throw e;
            }catch (IllegalStateException e) {
                throw e;
            } 
        }
        Log.d(TAG, "classify exit");
        return listToReturn;
    }
    /**
     * Gets the model version.
     * @return the model version
     * @throws IllegalStateException if the instance is in an invalid state
     */
    public String getModelVersion() throws IllegalStateException{
        String modelVersion = null;
        Log.d(TAG, "getModelVersion enter");
        if(iImageClassifier == null){
            throw new IllegalStateException("The instance is in an invalid state");
        }
        try{
            modelVersion = iImageClassifier.getModelVersion();
        } catch (IllegalStateException e) {
            throw e;
        }
        Log.d(TAG, "getModelVersion exit");
        return modelVersion;
    }
    /**
    * Releases a specific image classifier.
    * Specific instance's data structure releasing is done when total reference count of these instances from end-user becomes 0.<br>
     * @throws IllegalStateException if the instance is in an invalid state
     */
    public void release() throws IllegalStateException{
        // A second release of the same wrapper does nothing, so one wrapper cannot decrement the
        // shared count twice.
        if( iImageClassifier != null ){
            Log.d(TAG, "release enter");
            iImageClassifier.release();
            iImageClassifier = null;
            Log.d(TAG, "release exit");
        }
    }
}
