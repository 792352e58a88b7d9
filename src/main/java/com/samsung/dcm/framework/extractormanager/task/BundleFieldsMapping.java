/*
 * Holds two fixed lookup tables keyed by the field names that extractors put in their result
 * bundles. One table gives the DCM document field for each key, and the other gives the root
 * category field. Both are filled once in the static initializer and read by key.
 */
package com.samsung.dcm.framework.extractormanager.task;

import java.util.HashMap;
import java.util.Map;

public final class BundleFieldsMapping {

    // the mapping between the fields as is used in extractors and between the DCM fields
    public static final Map<String, String> MAP_BUNDLE_TO_DCM_FIELDS = new HashMap<String, String>();
    /**
     * Has no "event_uri" entry, so that key has only a document field and no category field.
     */
    public static final Map<String, String> MAP_BUNDLE_TO_CATEGORY_FIELDS = new HashMap<String, String>();

    static {
        // Some keys keep their name here ("event_uri", "scene_type"), while others are renamed,
        // such as "person" to "person_names".
        MAP_BUNDLE_TO_DCM_FIELDS.put("event_uri", "event_uri");
        MAP_BUNDLE_TO_DCM_FIELDS.put("event_title", "calendar_event");
        MAP_BUNDLE_TO_DCM_FIELDS.put("location", "named_location");
        MAP_BUNDLE_TO_DCM_FIELDS.put("scene_type", "scene_type");
        MAP_BUNDLE_TO_DCM_FIELDS.put("subscene_type", "subscene_type");
        MAP_BUNDLE_TO_DCM_FIELDS.put("user_tag", "user_tags");
        MAP_BUNDLE_TO_DCM_FIELDS.put("person", "person_names");

        MAP_BUNDLE_TO_CATEGORY_FIELDS.put("event_title", "root_calendar_event");
        MAP_BUNDLE_TO_CATEGORY_FIELDS.put("location", "root_named_location");
        MAP_BUNDLE_TO_CATEGORY_FIELDS.put("scene_type", "root_scene_type");
        MAP_BUNDLE_TO_CATEGORY_FIELDS.put("subscene_type", "root_subscene_type");
        MAP_BUNDLE_TO_CATEGORY_FIELDS.put("user_tag", "root_user_tag");
        MAP_BUNDLE_TO_CATEGORY_FIELDS.put("person", "root_person");
    }

}
