/*
 * Wraps a native object-and-scene engine behind a reference-counted singleton and turns the
 * engine's raw string output into a tree of tags. getInstance initialises the engine for one model
 * directory and counts its users. classify checks that count, reads the image bounds, and sends
 * JPEG files by path or other formats as a grayscale buffer to native code. makeTagArray then maps
 * the engine's class names through a fixed table into main tags with optional sub-tags. release
 * decrements the shared count and shuts the engine down at zero, and all static state is guarded
 * by one shared lock.
 */
package com.samsung.android.vision.imageclassification;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.util.ArrayList;

/**
 * The internal class for JNI bridging and data processing for establishing actual image classification engine
 */
public class ObjectAndSceneClassifier implements IImageClassifier {
    /**
     * Each row is {engine class name, main tag, sub-tag}, and an empty sub-tag means the class
     * sets the main tag's score itself instead of adding a child. Each engine name appears in only
     * one row, so a raw class matches at most one row.
     */
    private static final String[][] CATEGORIES_TABLE = { {"bike" , "Vehicles" ,"Bikes"},
        {"car" , "Vehicles" ,"Cars"},
        {"aeroplane" , "Vehicles" ,"Airplanes"},
        {"train","Vehicles","Trains"},
        
        {"boat","Vehicles","Boats"},
        {"document","Documents",""},
        {"flower","Flower",""},
        {"food","Food",""},
        
        {"cat","Pets","Cats"},
        {"dog","Pets","Dogs"},
        {"person","People",""},
        {"coast","Scenery","Coast"},
        
        {"forest","Scenery","Forest"},
        {"mountain","Scenery","Mountain"},
        {"nightscene","Scenery","Night scene"},
        {"opencountry","Scenery","Open country"},
        
        {"building","Scenery","Building"},
        {"snow","Scenery","Snow"},
        {"street","Scenery","Street"},
        {"sunset","Scenery",""},
        
        {"waterfall","Scenery","Waterfall"},
        {"cityoverlook","Scenery","City overlook"},
        {"desert","Scenery",""},
        {"scenery","Scenery",""},
        
        {"pet","Pets",""},
        {"vehicle","Vehicles",""}};
    
    /**
     * Number of class slots read from the native output: names sit at indices 0 to 25 and their
     * scores at 26 to 51. It equals the 26 rows of the table.
     */
    private static final int CLASS_MAX_NUM = 26;

    /**
     * The single shared Java object. It stays set after the count falls to zero, which is how
     * getInstance tells a shut-down engine from one that was never started.
     */
    private static volatile ObjectAndSceneClassifier uniqueObjectAndSceneClassifierInstance = null;
    /**
     * Model directory the engine was last initialised with; later callers sharing the live engine
     * must pass an equal string.
     */
    private static  String properEnginePath = null;
    /**
     * Number of outstanding users. The engine is live only while this is above zero, and every
     * read or write of it in this class happens under lock.
     */
    private static volatile int refCount = 0;
    private static Object lock = new Object();
 
    // Constructor
    private ObjectAndSceneClassifier() {
    }

    // Load an native library
    static {
        try {
            // A failure to load the native library is swallowed, so the class still loads and the
            // first native call then fails with UnsatisfiedLinkError.
            System.loadLibrary("ObjectAndSceneClassification");
        } catch (Throwable e) {
        }
    }

    /**
     * A return of 1 means bad arguments and 2 means an internal loading failure; getInstance
     * treats any other value as success.
     */
    private static native int SCInit(final AssetManager assetManager, final String modelDataDir);

    private native int SCconvertARGBToGray(final byte[] out, final int[] data, final int iWidth, final int iHeight);

    private native int SCProcess(final byte[] bGrayImg, final int width, final int height,
            final int scale_ratio, final String[] strObjectAndScene);
    
    /**
     * Decodes the JPEG itself from the path and fills the given array with class names and score
     * strings. Codes 1 to 3 become exceptions, and 4 is turned into an Unclassified tag.
     */
    private native int SCProcessJpeg(final String[] strObjectAndScene, final String strImgPath);

    private native int SCExit();
    
    private native String SCGetModelVersion();
        
    /**
    * Gets the model version.
    * @return the model version
    */
    @Override
    public String getModelVersion() throws IllegalStateException{
        String modelVersion = null;
        // Holding the lock keeps the count from dropping to zero, and the engine from exiting,
        // between the check and the native call.
        synchronized(lock){
            if(refCount == 0){
                throw new IllegalStateException("The instance is in an invalid state");
            }else{
                modelVersion = SCGetModelVersion();
            }
        }
        return modelVersion;
    }
    
    /**
    * Creates an image classifier instance.
    * Resource allocation is managed by reference counting so that 
    * the native engine is shared between all users of this class.
    *
    * @param assetManager An AssetManager from the current application context for referencing internal resources.
    * @param modelDatFileDir A string of a given model data file directory
    * @return An image classifier instance or a fixed singleton instance
    * @throws ModelLoadingFailedException if the model data can't be loaded
    * @throws IllegalArgumentException if the argument is invalid
    */
    
    public static ObjectAndSceneClassifier getInstance(final AssetManager assetManager, final String modelDatFileDir) throws ModelLoadingFailedException, IllegalArgumentException {
        synchronized (lock) {
            // The instance reference and the count give four possible states. This first branch is
            // the cold start: the object is created and the count becomes 1 only after SCInit
            // succeeds, so a failed init leaves no state behind.
            if ((uniqueObjectAndSceneClassifierInstance == null) && (refCount == 0)) {
                // first time, create a new instance and return it
                if (uniqueObjectAndSceneClassifierInstance == null) {
                    int resultId = SCInit(assetManager, modelDatFileDir);
                    if (resultId == 1) {
                        throw new IllegalArgumentException(
                                "ObjectAndSceneClassifier initialization is faild for illegal arguments");
                    } else if (resultId == 2) {
                        throw new ModelLoadingFailedException(
                                "ObjectAndSceneClassifier initialization is faild for internal operatations");
                    }
                    uniqueObjectAndSceneClassifierInstance = new ObjectAndSceneClassifier();
                    properEnginePath = modelDatFileDir;
                    refCount++;
                }
            } else if ((uniqueObjectAndSceneClassifierInstance != null) && (refCount == 0)) {

                // Reached after release brought the count to zero and called SCExit. The Java
                // object is reused, but the engine must be initialised again, possibly with a
                // different directory.
                int resultId = SCInit(assetManager, modelDatFileDir);
                if (resultId == 1) {
                    throw new IllegalArgumentException(
                            "ObjectAndSceneClassifier initialization is faild for illegal arguments");
                } else if (resultId == 2) {
                    throw new ModelLoadingFailedException(
                            "ObjectAndSceneClassifier initialization is faild for internal operatations");
                }

                properEnginePath = modelDatFileDir;
                refCount++;
            } else if ((uniqueObjectAndSceneClassifierInstance != null) && (refCount != 0)) {
                // already initialized; only the reference count is increased
                if (modelDatFileDir.equals(properEnginePath) == false) {
                    // While the engine is live, a caller naming another model directory is
                    // refused; with an equal directory only the count rises. For example, a first
                    // call with directory A gives a count of 1, a second call with A gives 2, and
                    // a call with B then throws.
                    throw new ModelLoadingFailedException(
                            "ObjectAndSceneClassifier initialization is faild for a previous instance, please check the previous used model data directory");
                }
                refCount++;

            } else if ((uniqueObjectAndSceneClassifierInstance != null) || (refCount != 0)) {
                // Only a null instance with a nonzero count gets here, since both cases with a
                // non-null instance were handled above. The count is reset so that the new object
                // starts at a count of 1.
                refCount = 0;

                if (uniqueObjectAndSceneClassifierInstance == null) {
                    uniqueObjectAndSceneClassifierInstance = new ObjectAndSceneClassifier();
                    properEnginePath = modelDatFileDir;
                    refCount++;
                }else{
                    throw new ModelLoadingFailedException(
                            "ObjectAndSceneClassifier initialization is faild for a previous instance, please check the previous used model data directory");
                }
            } else {
                throw new ModelLoadingFailedException(
                        "ObjectAndSceneClassifier initialization is faild for a previous instance, please check the previous used model data directory");
            }
        }
        // Every successful path returns the same shared object, so each caller's later release
        // acts on the one shared count.
        return uniqueObjectAndSceneClassifierInstance;
    }
    
    /**
     * Classifies a specific still image according to the model.
     * 
     * @param imagePath A string of an image file 
     * @return a List object for the tag information
     * @throws UnsupportedFormatException If the format of image file is not valid
     * @throws IllegalArgumentException If the argument is null or empty
     * @throws OutOfMemoryException if there is no enough memory to processing
     * @throws IllegalStateException if the instance is in an invalid state
     */
    @Override
    public ArrayList<TagEntity> classify(final String imagePath) throws UnsupportedFormatException, IllegalArgumentException, OutOfMemoryException, IllegalStateException {
        
        synchronized (lock) {
            // Only the liveness check is locked; image decoding and native processing run outside
            // the lock.
            if(refCount == 0){
                throw new IllegalStateException("The instance is in an invalid state");
            }
        }
        try{
            return imageReadclassify(imagePath);
        } catch (UnsupportedFormatException e) {
            throw e;
        } catch (IllegalArgumentException e) {
            throw e;
        } catch (OutOfMemoryException e) {
            throw e;
        }
    }
    
    /**
     * Returns null when the full decode yields no bitmap. It returns one zero-score Unclassified
     * tag for images outside the size or shape limits, or when the JPEG engine returns code 4, and
     * otherwise the tags built by makeTagArray.
     */
    private ArrayList<TagEntity> imageReadclassify(String imagePath) throws UnsupportedFormatException, IllegalArgumentException, OutOfMemoryException{
        final byte[] byGrayBitmap;
        final int[] argbBitmap;
        
        Bitmap bmp = null;
        int width = 0;
        int height = 0;
        int scale_ratio = 0;
        String[] strObjectAndScene = null;
        
        BitmapFactory.Options Optn = new BitmapFactory.Options();
        // The first decode reads only the dimensions and MIME type, so no pixel memory is used
        // before the size checks.
        Optn.inJustDecodeBounds = true;
        int resultObjectAndSceneClassifier = 0;
        
        BitmapFactory.decodeFile(imagePath, Optn);
        if (Optn.outHeight <= 0 || Optn.outWidth <= 0) {
            throw new UnsupportedFormatException(
                    "A given image file format is invalid");
        }
        // Integer division makes the shape limit looser than 4:1: 499x100 gives 4 and passes,
        // while 500x100 gives 5 and is left unclassified. Both sides must also be at least 100
        // pixels.
        if( Optn.outWidth / Optn.outHeight <= 4 && Optn.outHeight / Optn.outWidth <= 4 && Optn.outWidth >= 100 && Optn.outHeight >= 100 ){
            if (Optn.outMimeType.compareTo("image/jpeg") == 0) {
                
                // The output array has 2 * (0x1F + 26) = 114 slots, more than the 52 that
                // makeTagArray reads.
                strObjectAndScene = new String[2 * (0x1F + CLASS_MAX_NUM)];
                
                resultObjectAndSceneClassifier = SCProcessJpeg(strObjectAndScene, imagePath);
                // A nonzero code other than 1 to 4 is not treated as an error and falls through to
                // makeTagArray.
                if (resultObjectAndSceneClassifier != 0){
                    if (resultObjectAndSceneClassifier == 1) {
                        throw new IllegalArgumentException(
                                "Image classification processing is failed with illegal argument");
                    } else if (resultObjectAndSceneClassifier == 2) {
                        throw new UnsupportedFormatException(
                                "Image classification processing is failed with internal operation error");
                    } else if (resultObjectAndSceneClassifier == 3) {
                        throw new OutOfMemoryException(
                                "Image classification processing is failed with insufficient memory");
                    }else if (resultObjectAndSceneClassifier == 4){
                        ArrayList<TagEntity> listTagsToReturn = new ArrayList<TagEntity>();
                        TagEntity returnTagEntity = new TagEntity("Unclassified",0.0f,null);
                        listTagsToReturn.add(returnTagEntity);
                        return (listTagsToReturn);
                    }
                }
                return (makeTagArray(strObjectAndScene));
            } else {
                // Images at least 960 pixels tall are sub-sampled by height / 360, but never by
                // less than 2. A 2880-pixel height gives a ratio of 8, and a 1000-pixel height
                // gives 2. Shorter images keep scale_ratio at 0 and decode at full size.
                if (Optn.outHeight >= (640+320)){
                    scale_ratio = Optn.outHeight/360;
                    Optn.inSampleSize = (scale_ratio > 2)?scale_ratio:2;
                }
                // Switched off so that the second decode allocates the real pixels, still using
                // any sample size set above.
                Optn.inJustDecodeBounds = false;
                
                try {
                    bmp = BitmapFactory.decodeFile(imagePath, Optn);
                } catch (OutOfMemoryError e) {
                    throw new OutOfMemoryException(
                            "Image loading is failed with insufficient memory");
                }
                
                if (bmp == null)
                    return null;
                
                // A bitmap this tall after decoding was at least 960 pixels tall before, so
                // scale_ratio was set above and is at least 2. The false argument turns off
                // filtering.
                if (bmp.getHeight() >= (640+320) ) {
    
                    try {
                        bmp = Bitmap.createScaledBitmap(bmp, bmp.getWidth()/scale_ratio,
                                bmp.getHeight()/scale_ratio, false);
                    } catch (OutOfMemoryError e) {
                        throw new OutOfMemoryException(
                                "Image scaled loading is failed with insufficient memory");
                    }
                }
                width = bmp.getWidth();
                height = bmp.getHeight();
                try{
                    strObjectAndScene = new String[2 * (0x1F + CLASS_MAX_NUM)];
                    // One gray byte and one packed ARGB int per pixel. All allocations sit in one
                    // try, so a failure becomes OutOfMemoryException.
                    byGrayBitmap = new byte[width * height];
                    argbBitmap = new int[width * height];
                    bmp.getPixels(argbBitmap, 0, width, 0, 0, width, height);
                    SCconvertARGBToGray(byGrayBitmap, argbBitmap, width, height);
                } catch (OutOfMemoryError e) {
                    throw new OutOfMemoryException(
                            "Allocating memory is failed with insufficient memory");
                }
                // A scale ratio of 1 is passed because any reduction was already done in Java.
                // Unlike the JPEG path, code 4 is not mapped here, and any unmapped nonzero code
                // falls through to makeTagArray.
                resultObjectAndSceneClassifier = SCProcess(byGrayBitmap, bmp.getWidth(), bmp.getHeight(), 1,strObjectAndScene);
                
                if (resultObjectAndSceneClassifier != 0) {
                    if (resultObjectAndSceneClassifier == 1) {
                        throw new IllegalArgumentException(
                                "Image classification processing is failed with illegal argument");
                    } else if (resultObjectAndSceneClassifier == 2) {
                        throw new UnsupportedFormatException(
                                "Image classification processing is failed with internal operation error");
                    } else if (resultObjectAndSceneClassifier == 3) {
                        throw new OutOfMemoryException(
                                "Image classification processing is failed with insufficient memory");
                    }
                }
                
                return (makeTagArray(strObjectAndScene));
            }
        }else{
            if ((Optn.outWidth <= 0)||(Optn.outHeight<=0)) {
                throw new UnsupportedFormatException(
                        "A given image format is not supported.");
            }
        }
        // Images outside the size or shape limits are never sent to the engine and get one
        // Unclassified tag with score 0.
        ArrayList<TagEntity> listTagsToReturn = new ArrayList<TagEntity>();
        TagEntity returnTagEntity = new TagEntity("Unclassified",0.0f,null);
        listTagsToReturn.add(returnTagEntity);
        return (listTagsToReturn);
    }
    
    // The raw result holds class names at [0, CLASS_MAX_NUM) and their scores at [CLASS_MAX_NUM, 2 * CLASS_MAX_NUM)
    private ArrayList<TagEntity> makeTagArray(final String[] rawTagString) {
        // Main tags are collected in the order they first appear and are converted to public
        // TagEntity objects at the end.
        ArrayList<InternalTagEntity> candidatedReturningTagEntityArray = new ArrayList<InternalTagEntity>();
        ArrayList<TagEntity> subTagEntityArray = null;
        TagEntity subClass = null;
        InternalTagEntity existedMainClass = null;
        ArrayList<TagEntity> listTagsToReturn = null;
        float fScore = 0.0f;
        
        for (int nClassIdx = 0; nClassIdx < CLASS_MAX_NUM; nClassIdx++) {

            // Slots are read in order, and the loop stops at the first non-positive score; if slot
            // 0 already has none, the only result is Unclassified with score 0. Float.parseFloat
            // throws if a score slot is null or not a number.
            if (nClassIdx == 0) {
                if (Float.parseFloat(rawTagString[nClassIdx + (CLASS_MAX_NUM)]) <= 0.0f) {
                    existedMainClass = new InternalTagEntity();
                    existedMainClass.setLabel("Unclassified");
                    existedMainClass.setScore(0.0f);
                    existedMainClass.setSubTagEntityArray(null);
                    candidatedReturningTagEntityArray.add(existedMainClass);
                    break;
                }
            } else {
                if (Float.parseFloat(rawTagString[nClassIdx + (CLASS_MAX_NUM)]) <= 0.0f) {
                    break;
                }
            }

            for (int i = 0; i < CATEGORIES_TABLE.length; i++) {
                // A raw name with no row in the table adds nothing. Every row has a non-empty main
                // tag, so the second check never skips a matched row.
                if (CATEGORIES_TABLE[i][0].equals(rawTagString[nClassIdx])) {
                    if (CATEGORIES_TABLE[i][1].equals("") == false) {
                        ;
                    }else{
                        continue;
                    }
                } else {
                    continue;
                }
                fScore = Float.parseFloat(rawTagString[nClassIdx + CLASS_MAX_NUM]);
                
                // For raw dog 0.8, pet 0.9, cat 0.5: dog creates Pets 0.8 with sub-tag Dogs 0.8,
                // pet finds Pets and raises it to 0.9, and cat appends Cats 0.5. The result is
                // Pets 0.9 with Dogs and Cats.
                if (CATEGORIES_TABLE[i][2].equals("") == false) {

                    existedMainClass = getCandidatedMainTagEntityFromCandidatedMainTagArray(
                            candidatedReturningTagEntityArray,
                            CATEGORIES_TABLE[i][1]);

                    if (existedMainClass == null) {

                        subTagEntityArray = new ArrayList<TagEntity>();
                        subClass = new TagEntity(CATEGORIES_TABLE[i][2], fScore, null);
                        subTagEntityArray.add(subClass);
                        existedMainClass = new InternalTagEntity();
                        existedMainClass.setLabel(CATEGORIES_TABLE[i][1]);
                        existedMainClass.setScore(fScore);
                        existedMainClass.setSubTagEntityArray(subTagEntityArray);
                        candidatedReturningTagEntityArray.add(existedMainClass);
                    } else {
                        // A sub-tag class adds a child but leaves the main score as it is. The
                        // main tag may have no child list yet if a main-only class created it
                        // first.
                        subClass = new TagEntity(CATEGORIES_TABLE[i][2], fScore, null);
                        if (existedMainClass.getSubTagEntityArray() != null) {
                            existedMainClass.getSubTagEntityArray().add(subClass);
                        } else {
                            subTagEntityArray = new ArrayList<TagEntity>();
                            subTagEntityArray.add(subClass);
                            existedMainClass.setSubTagEntityArray(subTagEntityArray);
                        }
                    }
                } else {
                    existedMainClass = getCandidatedMainTagEntityFromCandidatedMainTagArray(
                            candidatedReturningTagEntityArray,
                            CATEGORIES_TABLE[i][1]);
                    if (existedMainClass == null) {
                        existedMainClass = new InternalTagEntity();

                        existedMainClass.setLabel(CATEGORIES_TABLE[i][1]);
                        existedMainClass.setScore(fScore);
                        existedMainClass.setSubTagEntityArray(null);
                        candidatedReturningTagEntityArray.add(existedMainClass);
                    } else {
                        // A main-only class keeps the highest score seen for its main tag.
                        if (existedMainClass.getScore() < fScore) {
                            existedMainClass.setScore(fScore);
                        }
                    }
                }
            }
        }
        
        listTagsToReturn = convertTagEntityArrayFromCandidatedTagEntityArray(candidatedReturningTagEntityArray);
        return (listTagsToReturn);
    }

    /**
     * When there is more than one candidate, any Unclassified entry is dropped; a lone candidate
     * is kept whatever its label. The sub-tag lists are passed on by reference, not copied.
     */
    private ArrayList<TagEntity> convertTagEntityArrayFromCandidatedTagEntityArray(final ArrayList<ObjectAndSceneClassifier.InternalTagEntity> candidatedReturnTagEntityArray) {
        ArrayList<TagEntity> returnTagArray = new ArrayList<TagEntity>();
        TagEntity mainTagEntity = null;
        for (int i = 0; i < candidatedReturnTagEntityArray.size(); i++) {
            mainTagEntity = new TagEntity(
                    candidatedReturnTagEntityArray.get(i).getLabel(),
                    candidatedReturnTagEntityArray.get(i).getScore(),
                    candidatedReturnTagEntityArray.get(i).getSubTagEntityArray());
            if(candidatedReturnTagEntityArray.size()>1){
                if(mainTagEntity.getLabel().compareTo("Unclassified")!=0){
                    returnTagArray.add(mainTagEntity);
                }
            }else{
                returnTagArray.add(mainTagEntity);
            }
        }
        return (returnTagArray);
    }
    
    private InternalTagEntity getCandidatedMainTagEntityFromCandidatedMainTagArray(
            ArrayList<ObjectAndSceneClassifier.InternalTagEntity> mInternalTagArray,
            final String mainCategoryName) {
        // Linear search that returns the first main tag whose label equals the name exactly, or
        // null.
        for (int index = 0; index < mInternalTagArray.size(); index++) {
            InternalTagEntity returnMainTagEntity = mInternalTagArray.get(index);
            if (returnMainTagEntity.getLabel().compareTo(mainCategoryName) == 0) {
                return returnMainTagEntity;
            }
        }
        return (null);
    }

    /**
    * Releases a specific image classifier.
    * Specific instance's data structure releasing is done when total reference count of these instances from end-user becomes 0.<br>
    */
    @Override
    public void release() {
        synchronized (lock) {
            // Only the call that brings the count to zero shuts the engine down. The singleton
            // reference is kept, so the next getInstance initialises the engine again. A release
            // with the count already at or below zero only clamps it to 0.
            if (refCount > 0) {
                refCount--;
                if (refCount == 0) {
                    SCExit();
                }
            } else if (refCount <= 0) {
                refCount = 0;
            }
        }
    }

    @Override
    protected void finalize() {
        // When it runs, this drops one reference from the shared count. release re-enters the same
        // lock, which Java monitors allow from the same thread.
        synchronized (lock) {
            if (uniqueObjectAndSceneClassifierInstance != null) {
                release();
            }
        }
    }
    
    /**
     * An inner class for making candidated tag information.
     * 
     */
    class InternalTagEntity{
        /**
         * Working record for one main tag, whose score and sub-tag list change while makeTagArray
         * merges classes.
         */
        String        label = null;
        float       score = 0.0f;
        ArrayList<TagEntity>subTagEntityArray = null;
        
        void setLabel(final String tag_label){
            label = tag_label;
        }
        
        void setScore(final float tag_score){
            score = tag_score;
        }
        
        void setSubTagEntityArray(final ArrayList<TagEntity> subTagEntityArray_){
            subTagEntityArray = subTagEntityArray_;
        }
        
        String getLabel(){
            return label;
        }
        
        float getScore() {
            return score;
        }

        ArrayList<TagEntity> getSubTagEntityArray() {
            return subTagEntityArray;
        }
    }

}
