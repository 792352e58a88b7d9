package com.samsung.android.vision.imageclassification;

import java.io.FileNotFoundException;
import java.util.ArrayList;

/**
 * 
 * The interface class for internal/external access
 */
public interface IImageClassifier {
    /**
     * Gets the model version.
     * @return the model version
     */
    String getModelVersion();
    /**
    * Classifies a specific still image according to the model<br>
    * and make candidate tag information<br>
    * @param imagePath A string of an image file
    * @return an ArrayList object for the tag information
    * @throws FileNotFoundException if the image file can't be found
    * @throws UnsupportedFormatException if the image format is not supported
    */
    ArrayList<TagEntity> classify(final String imagePath) throws UnsupportedFormatException, FileNotFoundException;
    /**
     * Releases a specific image classifier.
     */
    void release();
}
