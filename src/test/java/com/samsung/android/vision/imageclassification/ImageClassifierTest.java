/*
 * Robolectric test of ImageClassifier against the application's assets. It writes solid-colour
 * images to a temporary folder, then checks the creation errors, the labels returned for JPEG and
 * PNG input, a small image, a missing file, and use after release.
 */
package com.samsung.android.vision.imageclassification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ImageClassifierTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final AssetManager assets = RuntimeEnvironment.getApplication().getAssets();

    /**
     * Writes a square bitmap of one dark colour, compressed at quality 90 in the given format, and
     * returns its path; at 200 pixels this image is expected to classify as a night scene.
     */
    private String image(int size, Bitmap.CompressFormat format, String name) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.rgb(20, 20, 30));
        File file = folder.newFile(name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(format, 90, out);
        }
        return file.getPath();
    }

    @Test
    public void createInstanceRejectsMissingAssetsAndUnknownModels() {
        assertThrows(IllegalArgumentException.class, () -> ImageClassifier.createInstance("ObjectAndScene", null, "ObjectAndScene"));
        assertThrows(ModelNotFoundException.class, () -> ImageClassifier.createInstance("Faces", assets, "ObjectAndScene"));
    }

    @Test
    public void classifiesJpegAndPngThroughTheEngine() throws Exception {
        ImageClassifier classifier = ImageClassifier.createInstance(ImageClassifier.MODEL_OBJECT_AND_SCENE, assets, "ObjectAndScene");
        for (String path : new String[] {image(200, Bitmap.CompressFormat.JPEG, "dark.jpg"), image(200, Bitmap.CompressFormat.PNG, "dark.png")}) {
            List<TagEntity> tags = classifier.classify(path);
            // The first tag is the top category and its first sub-tag is the finer label.
            assertEquals(path, "Scenery", tags.get(0).getLabel());
            assertEquals(path, "Night scene", tags.get(0).getSubTagEntities().get(0).getLabel());
        }
        // A 99-pixel square image yields only the Unclassified label, unlike the 200-pixel images
        // above.
        assertEquals("Unclassified", classifier.classify(image(99, Bitmap.CompressFormat.PNG, "small.png")).get(0).getLabel());
        assertThrows(FileNotFoundException.class, () -> classifier.classify(folder.getRoot() + "/missing.jpg"));
        classifier.release();
        // After release, the classifier refuses further work with IllegalStateException, even for
        // a file that exists.
        assertThrows(IllegalStateException.class, () -> classifier.classify(folder.getRoot() + "/dark.png"));
    }
}
