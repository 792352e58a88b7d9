/*
 * Sends one broadcast with the given action, carrying the uris as strings in a list under the
 * extra key "Uris".
 */
package com.samsung.dcm.framework.broadcaster;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.samsung.commons.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Generic class for broadcasting the Intent.
 */
public class Broadcaster {
    private final String TAG = Broadcaster.class.getSimpleName();
    private Context mContext;

    public Broadcaster(Context context) {
        mContext = context;
    }

    public void broadcast(List<Uri> uris, String action) {
        // An empty list still sends the broadcast, with an empty extra.
        ArrayList<String> mUris = new ArrayList<>();
        for (Uri uri : uris) {
            mUris.add(uri.toString());
        }
        Intent intent = new Intent();
        intent.setAction(action);
        intent.putStringArrayListExtra("Uris", mUris);
        mContext.sendBroadcast(intent);
        Log.d(TAG, action);
    }
}
