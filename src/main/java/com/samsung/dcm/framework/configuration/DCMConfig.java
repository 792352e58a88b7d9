/*
 * Builds the framework's shared objects in the constructor and stores each one in a DcmTransport
 * that callers fetch with getTransport. These are a broadcast receiver, the storage controller,
 * extractors registered for image documents, a policy manager, a controller and an index manager.
 * The constructor then marks creation as unfinished, and another thread reports the outcome
 * through setSuccessState. getSuccessState blocks callers on a one-shot latch for up to five
 * seconds until that report arrives. The class also holds the private index and taxonomy
 * directories, the CPU core count and an SD card mount flag.
 */
package com.samsung.dcm.framework.configuration;

import android.content.Context;

import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.samsung.commons.Log;
import com.samsung.dcm.documents.ImageMediaDoc;
import com.samsung.dcm.framework.broadcastreceivers.SystemBroadcastReceiver;
import com.samsung.dcm.framework.extractormanager.DCMController;
import com.samsung.dcm.framework.extractors.CalendarEventExtractor;
import com.samsung.dcm.framework.extractors.NamedPlaceExtractor;
import com.samsung.dcm.framework.extractors.OscExtractor;
import com.samsung.dcm.framework.extractors.PersonNameExtractor;
import com.samsung.dcm.framework.lucene.DCMNRTManager;
import com.samsung.dcm.framework.utils.SystemUtils;

import java.io.File;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Class that initializes all the objects required for the DCM framework
 * each object is stored in the transport.
 * 
 */
public class DCMConfig {
	private static final String TAG = DCMConfig.class.getSimpleName();
	protected File mTaxoDir, mIndexDir;

	
	DcmTransport mTransport = null;
	
	// All the objects are stores in the mTransport object the only objects that
	// are stored here are application context and directories
	private final Context mContext;

	private Optional<Integer> mNoOfCPUCore = Optional.absent();
	
	private boolean mbSDCardMounted = false;
	
	/**
	 * Upper bound, in seconds, on how long waitForSuccessLatch blocks a caller of getSuccessState.
	 */
	private static final long MAX_INIT_AWAIT = 5;
	private CountDownLatch mSuccessLatch;
	
	/**
	 * Volatile so a value written on one thread, such as the DCM_Initialization thread, is seen by
	 * readers of getSuccessState on another.
	 */
	private volatile boolean mbConfigCreationSucess = true;

	public DCMConfig(Context context) {
		mContext = Preconditions.checkNotNull(context,
				"Context must be defined");
		// getDir creates each directory if needed in app-private storage. Both must be set before
		// initializeTransport, which hands them to DCMNRTManager.
		mTaxoDir = mContext.getDir("taxonomyDirectory", Context.MODE_PRIVATE);
		mIndexDir = mContext.getDir("indexDirectory", Context.MODE_PRIVATE);
		initializeTransport();
		
		// Cleared after the transport is built, so getSuccessState waits until setSuccessState
		// later reports the result.
		mbConfigCreationSucess = false;
		
		
	}

	/**
	 * Initialize all the objects
	 */
	private void initializeTransport() {
		// initialize transport class which has to be passed in each object
		long starttime = System.currentTimeMillis();
		mTransport = new DcmTransport();
		// This one receiver instance is also passed to StorageController, DCMPolicyManager and
		// DCMController below.
		SystemBroadcastReceiver receiver = SystemBroadcastReceiver.initialize(mContext);
		mTransport.setIntentReceiver(receiver);
		long endtime = System.currentTimeMillis();
		Log.i(TAG, "initializeTransport.SystemBroadcastReceiver ",  endtime - starttime, " ms");
		
		StorageController.initialize(mContext, receiver);
		
		
		// initialize all the extractors and register them with the
		// ExtractorsContoller
		// Note: Multiple extractors can be added for single class
		// in the given order.
		ExtractorsController mExtractorController = ExtractorsController
				.getInstance();
		CalendarEventExtractor mCalenderExtractor = new CalendarEventExtractor();
		mCalenderExtractor.setContextResover(mContext.getContentResolver());
		NamedPlaceExtractor mNamedPlaceExtractor = new NamedPlaceExtractor();
		mNamedPlaceExtractor.setContext(mContext);
		PersonNameExtractor mPersonExtractor = new PersonNameExtractor();
		mPersonExtractor.setContextResolver(mContext.getContentResolver());
		mExtractorController.registerExtractorForClass(ImageMediaDoc.class,
				mNamedPlaceExtractor);
		mExtractorController.registerExtractorForClass(ImageMediaDoc.class,
				mCalenderExtractor);
		mExtractorController.registerExtractorForClass(ImageMediaDoc.class,mPersonExtractor);
		// OscExtractor goes into a separate late list for images and is built from the app's
		// assets.
		mExtractorController.registerLateExtractorForClass(ImageMediaDoc.class, new OscExtractor(mContext.getAssets()));
		
		// DCMPolicy manager is initialized and stored in the mTransport.
		DCMPolicyManager policymanager = new DCMPolicyManager(mContext,receiver);
		mTransport.setDCMPolicyManager(policymanager);
		endtime = System.currentTimeMillis();
		// Every timing here is measured from starttime, so each logged figure is cumulative rather
		// than the cost of one step.
		Log.i(TAG, "initializeTransport.DCMPolicyManager ",  endtime - starttime, " ms");
		
		
		// The controller takes the policy manager created just above, so these two constructions
		// must stay in this order.
		DCMController controller = new DCMController(mContext, policymanager, receiver);
		mTransport.setDCMController(controller);
		endtime = System.currentTimeMillis();
		Log.i(TAG, "initializeTransport.MediaManager ",  endtime - starttime, " ms");
		
		 
		
				

		DCMNRTManager nrtmanager = new DCMNRTManager(mContext, mIndexDir,mTaxoDir);
		mTransport.setNRTManager(nrtmanager);
		
		endtime = System.currentTimeMillis();
		Log.i(TAG, "initializeTransport.DCMNRTManager ",  endtime - starttime, " ms");
		
		configure(mTransport);
		
		endtime = System.currentTimeMillis();
		Log.i(TAG, "initializeTransport took ",  endtime - starttime, " ms");
	}

	public File getTaxoDir() {
		Preconditions.checkNotNull(mTaxoDir, "DCMConfig taxonomy dir is null");
		return mTaxoDir;
	}

	public File getIndexDir() {
		Preconditions.checkNotNull(mIndexDir, "DCMConfig index dir is null");
		return mIndexDir;
	}

	public void setIndexDir(File indexDir) {
		mIndexDir = indexDir;
	}

	public void setTaxoDir(File taxoDir) {
		mTaxoDir = taxoDir;
	}
	
	public void setTransport(DcmTransport transport)
	{
		mTransport = transport;
	}
	
	public DcmTransport getTransport() {
		return mTransport;
	}

	// Returns the application context
	public Context getContext() {
		return mContext;
	}

	private void configure(DcmTransport transport) {
		// A count from 1 to 8 is kept as is; anything else falls back to 4. For example, 6 gives
		// 6, while 0 or 12 gives 4.
		int no_of_cpucore = SystemUtils.getNoOfCPUCoresEx();
		if (no_of_cpucore > 0 && no_of_cpucore <= 8) {
			mNoOfCPUCore = Optional.fromNullable(Integer.valueOf(no_of_cpucore));
		} else {
			mNoOfCPUCore = Optional.fromNullable(Integer.valueOf(4)); // default to 4 cores
		}
		Log.i(TAG, "No of CPU Core", mNoOfCPUCore.get());
	}

	
	public void onConfigDestroyed() {
		Log.d(TAG, "onConfigDestroyed");
		// Only the index manager is closed here; the other transport objects are left as they are.
		DCMNRTManager nrtManager = mTransport.getNRTManager();
		if (nrtManager != null) {
			nrtManager.close();
		}
	}

	public int getNoOfCPUCore() {
		// configure always sets a count during construction, so the fallback of 4 applies only if
		// that value were absent.
		return mNoOfCPUCore.isPresent() ? mNoOfCPUCore.get() : 4;
	}

	public void setNoOfCPUCore(int no_of_core) {
		mNoOfCPUCore = Optional.fromNullable(no_of_core);
	}

	public void setSDCardMountStatus(boolean mountStatus) {
		// Reads and writes of the mount flag share this object's lock.
		synchronized (this) {
			mbSDCardMounted = mountStatus;
		}
	}

	public boolean getSDCardMountStatus() {
		synchronized (this) {
			return mbSDCardMounted;
		}
	}
	
	/**
	 * check if VA is enabled
	 * 
	 * @return boolean. always true.
	 */
	public static boolean isVAEnabled(){
		return true;
			
	}
	
	
	public void setSuccessState(boolean status) {
		Log.i(TAG, "setSuccessState = ", status);
		// The flag is written before the countdown, so a caller released from the latch reads the
		// new value.
		mbConfigCreationSucess = status;
		
		// With no latch present, only the flag changes. A later getSuccessState then returns at
		// once if the flag is true.
		if ( mSuccessLatch !=null) {
			mSuccessLatch.countDown();
			Log.i(TAG, "setSuccessState latch is down");
		}
	}
	
	
	public boolean getSuccessState() {
		Log.i(TAG, "getSuccessState =", mbConfigCreationSucess);
		
		// A latch already exists while another caller is waiting, so this caller joins that wait
		// instead of creating a second latch.
		if ( mSuccessLatch != null ) {
			Log.i(TAG, "mSuccessLatch not null, waiting");
			waitForSuccessLatch();
			return mbConfigCreationSucess;
		}
		// While the result is false, a one-count latch is created and awaited for up to five
		// seconds. After release or timeout the latch is cleared and the flag is returned as it
		// stands. If setSuccessState(false) ran first, this still waits the full five seconds and
		// returns false.
		if ( mbConfigCreationSucess == false) {
			mSuccessLatch = new CountDownLatch(1);
			waitForSuccessLatch();
			mSuccessLatch = null;
		}
		
		return mbConfigCreationSucess;
	}
	
	private void waitForSuccessLatch() {
		Log.i(TAG, "waitForSuccessLatch ");
		boolean retVal;
		
		// Does nothing without a latch. A timeout is only logged, and an interrupt is printed and
		// swallowed, so the caller continues either way.
		if ( mSuccessLatch != null) {
			try {
				retVal = mSuccessLatch.await(MAX_INIT_AWAIT, TimeUnit.SECONDS);
				if ( retVal == false) {
					Log.i(TAG, "waiting time elapsed before the count reached zero");
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

}
