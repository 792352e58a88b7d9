/*
 * Callback that receives a mapped broadcast event together with its extras.
 */
package com.samsung.dcm.framework.broadcastreceivers;

import android.os.Bundle;

public interface IBroadcastListner {
    void onIntentReceived(SystemBroadcastReceiver.Event_id eventID, Bundle bundle);
}
