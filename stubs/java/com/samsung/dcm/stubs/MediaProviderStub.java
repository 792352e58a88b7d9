/*
 * Serves only these six media URI patterns, as DeviceDatabase tables.
 */
package com.samsung.dcm.stubs;

/**
 * Stand-in for the device's media provider (authority "media"): the files, audio artists and
 * albums, faces and persons that the app queries, from DeviceDatabase.
 */
public class MediaProviderStub extends TableProvider {
    @Override
    public boolean onCreate() {
        map("media", "external/file", "files");
        map("media", "external/file/#", "files");
        map("media", "external/audio/artists/#", "artists");
        map("media", "external/audio/albums/#", "albums");
        map("media", "external/faces", "faces");
        map("media", "internal/persons", "persons");
        return true;
    }
}
