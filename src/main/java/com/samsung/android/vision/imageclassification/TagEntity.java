package com.samsung.android.vision.imageclassification;

import java.util.List;

/**
 * 
 * This class contains the result of classification.
 * 
 */
public class TagEntity {
    private String                  label;
    private float                   score;
    /**
     * Null when the main category has no subcategories or none were reported.
     */
    private List<TagEntity>     subTagEntities;

    /**
     * Creates a TagEntity instance.
     * @param label the label of the instance
     * @param score the score of the instance
     * @param subTagEntities the list of sub tag entity
     */
    public TagEntity(String label, float score, List<TagEntity> subTagEntities) {
        this.label = label;
        this.score = score;
        // The list is stored as passed, so later changes to it show through getSubTagEntities().
        this.subTagEntities = subTagEntities;
    }
    /**
     * Gets the label of the TagEntity instance.
     * @return the label of the TagEntity instance
     */
    public String getLabel() {
         return label;
    }
    /**
     * Gets the score of the instance.
     * @return the score of the instance
     */
    public float getScore() {
        // For "Unclassified" the score is always 0.
        return score;
    }
    /**
     * Gets the list of sub tag entity
     * @return the list of sub tag entity
     */
    public List<TagEntity> getSubTagEntities() {
        return subTagEntities;
    }
}
