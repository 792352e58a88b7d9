package com.samsung.dcm.framework.configuration;

import android.content.Context;
import android.net.Uri;

import com.samsung.commons.Log;
import com.samsung.dcm.framework.lucene.IDCMNRTRefreshListener;
import com.sec.dcm.provider.dcmcolumns.DCMDocumentVideoColumns;

/**
 * holder for notifications 
 *
 */
public final class DCMNotifications {
	/**
	 * The image URI is a fixed string, while the video URI comes from DCMDocumentVideoColumns.
	 * Both get the operation appended the same way.
	 */
	private static final String IMAGE_DOCUMENT_URI = "content://com.sec.dcm.provider.DCMProvider.data/imagedocument";
	
	
	private static final String VIDEO_DOCUMENT_URI = DCMDocumentVideoColumns.URI.toString();
	
	private static final String ARGUEMENT_START = "?";
	private static final String NOTIFY_OPERATION_UPDATE = "UPDATE";
	private static final String	NOTIFY_OPERATION_NL_UPDATE = "NAMED_LOCATION_UPDATE";
	private static final String NOTIFY_OPERATION_INSERT = "INSERT";
	/**
	 * This is static and shared by every notification. Until setContext is called, the refresh
	 * listener sends nothing.
	 */
	private static Context mContext = null;
	
	public static void setContext(Context context) {
		mContext = context;
	}
	
	/**
	 * Notifies the resolver after the index is refreshed
	 */
	private static IDCMNRTRefreshListener nrtImageUpdatelistner = new IDCMNRTRefreshListener() {

		@Override
		public void onCompleted() {
		    if(mContext == null) return;
		    // A null observer means no registered observer is excluded, so all observers of this
		    // URI are notified.
		    mContext.getContentResolver().notifyChange(DCMNotifications.getImageUpdateNotificationUri(), null);
		    Log.i("DCMNotifications","Resolver notified : OP:",NOTIFY_OPERATION_UPDATE);
		}
		
	};
	
	/**
	 * Creates notification uri for the update. 
	 */
	private final static Uri getUpdateNotificationUri(final String base) {
		// The operation becomes the query part. For example, ".../imagedocument" becomes
		// ".../imagedocument?UPDATE", so observers can tell UPDATE, NAMED_LOCATION_UPDATE and
		// INSERT apart.
		return Uri.parse(base + ARGUEMENT_START + NOTIFY_OPERATION_UPDATE);
	}

	private final static Uri getUpdateNLNotificationUri(final String base) {
		return Uri.parse(base + ARGUEMENT_START + NOTIFY_OPERATION_NL_UPDATE);
	}
	
	/**
	 * Creates notification uri for the insert. 
	 */
	private final static Uri getInsertNotificationUri(final String base) {
		return Uri.parse(base + ARGUEMENT_START + NOTIFY_OPERATION_INSERT);
	}
	/**
	 * Returns notificaiton uri for UPDATE command
	 */
	public final static Uri getImageUpdateNotificationUri() {
		return getUpdateNotificationUri(IMAGE_DOCUMENT_URI);
	}

	/**
	 * Returns notificaiton uri for named location UPDATE command 
	 */
	public final static Uri getImageUpdateNLNotificationUri() {
		return getUpdateNLNotificationUri(IMAGE_DOCUMENT_URI);
	}
	
	/**
	 * Returns notificaiton uri for INSERT command
	 */
	public final static Uri getImageInsertNotificationUri() {
		return getInsertNotificationUri(IMAGE_DOCUMENT_URI);
	}
	
	
	/**
	 * Returns notification uri for video INSERT command
	 */
	public final static Uri getVideoInsertNotificationUri() {
		return getInsertNotificationUri(VIDEO_DOCUMENT_URI);
	}
	
	/**
	 * Returns listner for notifying changes after refresh
	 */
	public static IDCMNRTRefreshListener getImageUpdateListner() {
		// Every call returns the same listener instance.
		return nrtImageUpdatelistner;
	}
}
