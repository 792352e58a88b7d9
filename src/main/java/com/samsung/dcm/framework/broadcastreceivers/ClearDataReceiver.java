/*
 * Reacts to package broadcasts about the contacts, media and calendar providers, and ignores
 * intents with no data or with data for any other package. When one of these packages has its data
 * cleared, it starts the framework service with a nested command bundle asking it to clean user
 * data for that package. When one of them is restarted, it only resets the stored rebuild-done
 * flag to false.
 */
package com.samsung.dcm.framework.broadcastreceivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.samsung.commons.Log;
import com.samsung.dcm.framework.IntentHandler;
import com.samsung.dcm.framework.utils.DCMUtilities;

public class ClearDataReceiver extends BroadcastReceiver {
    private static final String TAG = ClearDataReceiver.class.getSimpleName();
    /**
     * Package broadcasts carry their data URI as package:<name>, so these constants are matched
     * case-insensitively against the whole data string.
     */
    private static final String CONTACT_PROVIDER = "package:com.android.providers.contacts";
    private static final String MEDIA_PROVIDER = "package:com.android.providers.media";
    private static final String CALENDAR_PROVIDER = "package:com.android.providers.calendar";

    @Override
    public void onReceive(Context context, Intent intent) {
        String strAction = intent.getAction();
        Log.i(TAG, "Intent Name:", strAction);
        String strData = null;
        // The package can't be identified without the data URI, so such intents stop here.
        if (intent.getData() != null) {
            strData = intent.getData().toString();
            Log.i(TAG, "Intent Data:", strData);
        } else {
            return;
        }

        // Only the three provider packages pass this check.
        if ((strData == null) ||
            !(strData.equalsIgnoreCase(MEDIA_PROVIDER) || strData.equalsIgnoreCase(CALENDAR_PROVIDER)
                || strData.equalsIgnoreCase(CONTACT_PROVIDER))) {
            //Not clear status of interested package.
            return;
        }
        // Both actions share the package filter above, and any other action with matching data
        // falls through to nothing.
        if (strAction.equals(Intent.ACTION_PACKAGE_DATA_CLEARED)) {
            //Clear status of Media/ Calendar/ Contact package.
            Log.i(TAG, "PACKAGE_DATA_CLEARED");

            // The explicit class name delivers the command only to that service component.
            Intent execute = new Intent("com.samsung.dcm.action.DCM_EXECUTE");
            execute.setClassName("com.samsung.dcm",
                    "com.samsung.dcm.framework.FrameworkService");
            // The command is nested: the outer extras carry Origin and Operation plus a Data
            // bundle, and that bundle holds the Action and Package, all keyed by the enum names'
            // toString values.
            Bundle cmd = new Bundle();
            cmd.putString(IntentHandler.ValidData.Action.toString(),
                    IntentHandler.ValidAction.CleanUserData.toString());
            // The full data string goes in unchanged, prefix included, for example
            // package:com.android.providers.media.
            cmd.putString(IntentHandler.ValidData.Package.toString(), strData);

            Bundle bundle = new Bundle();
            bundle.putString(IntentHandler.ValidExtras.Origin.toString(),
                    IntentHandler.ValidOrigins.DcmController.toString());
            bundle.putString(IntentHandler.ValidExtras.Operation.toString(),
                    IntentHandler.OperationType.PerformAction.toString());
            bundle.putBundle(IntentHandler.ValidExtras.Data.toString(), cmd);

            execute.putExtras(bundle);
            context.startService(execute);
        } else if (strAction.equals(Intent.ACTION_PACKAGE_RESTARTED)) {
            //Reset rebuild status for Media/ Calendar/ Contact package.
            Log.i(TAG, "PACKAGE_RESTARTED");

            // The flag is reset the same way whichever of the three providers restarted.
            DCMUtilities.setIsRebuildDoneStatus(context, false);
        }
    }
}
