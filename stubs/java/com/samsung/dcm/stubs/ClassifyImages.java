package com.samsung.dcm.stubs;

import com.google.common.base.Preconditions;
import com.samsung.android.vision.imageclassification.ImageClassifier;
import com.samsung.android.vision.imageclassification.TagEntity;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Example of the image-classification library, run under Robolectric with the native classifier's
 * stand-in (stubs/native): classifies the image files named by -Dimages=a.png,b.jpg and prints their tags.
 * mvn -B -q test -Dtest=ClassifyImages -Dimages=a.png,b.jpg
 */
@RunWith(RobolectricTestRunner.class)
public class ClassifyImages {
    @Test
    public void classify() throws Exception {
        String images = Preconditions.checkNotNull(System.getProperty("images"), "name the images: -Dimages=a.png,b.jpg");
        ImageClassifier classifier = ImageClassifier.createInstance(ImageClassifier.MODEL_OBJECT_AND_SCENE,
                RuntimeEnvironment.getApplication().getAssets(), "ObjectAndScene");
        System.out.println("model " + classifier.getModelVersion());
        for (String path : images.split(",")) {
            try {
                System.out.println(path + ": " + describe(classifier.classify(path)));
            } catch (Exception e) {
                System.out.println(path + ": " + e);
            }
        }
        classifier.release();
    }

    private static String describe(List<TagEntity> tags) {
        if (tags == null) {
            return "none";
        }
        StringBuilder text = new StringBuilder();
        for (TagEntity tag : tags) {
            text.append(text.length() > 0 ? ", " : "").append(tag.getLabel()).append(' ').append(tag.getScore());
            if (tag.getSubTagEntities() != null) {
                text.append(" (").append(describe(tag.getSubTagEntities())).append(')');
            }
        }
        return text.toString();
    }
}
