/*
 * Runs one-time startup work on a background thread named DCM_Initialization. The static
 * createAndStart builds a single instance and starts its thread, and it ignores later calls. run
 * initializes the index manager and then the controller taken from the transport. It reports the
 * outcome through DCMConfig.setSuccessState, which releases callers waiting in getSuccessState.
 */
package com.samsung.dcm.framework.configuration;

import com.samsung.commons.Log;
import com.samsung.dcm.framework.exceptions.OpeningIndexException;
import com.samsung.dcm.framework.exceptions.OpeningTaxoException;
import com.samsung.dcm.framework.extractormanager.DCMController;
import com.samsung.dcm.framework.lucene.DCMNRTManager;
import com.samsung.dcm.framework.utils.SystemUtils;

import java.io.IOException;

public final class DCMIntitialize implements Runnable {

	private static DCMIntitialize mSelf = null;
	DcmTransport mTransport = null;
	DCMConfig mConfig;

	public static synchronized void createAndStart(DcmTransport transport,
			DCMConfig config) {
		if (mSelf == null) {
			mSelf = new DCMIntitialize(transport, config);
			Thread dcminitThread = new Thread(mSelf, "DCM_Initialization");
			dcminitThread.start();
		}
	}

	private DCMIntitialize(DcmTransport transport, DCMConfig config) {
		mTransport = transport;
		mConfig = config;
	}

	@Override
	public void run() {
		// On shutdown the false report still releases getSuccessState callers, so they need not
		// wait out the full timeout.
		if(SystemUtils.isSystemShutdown()){
			Log.i("DCMIntitialize", "System on shutdown");
			mConfig.getTransport().setSystemOnShutdown(true);
			mConfig.setSuccessState(false);
			
			return;
		}
		DCMNRTManager nrtmanager = mTransport.getNRTManager();
		try {
			// Each of the three opening failures prints its stack trace and calls
			// SystemUtils.killself.
			nrtmanager.intialize();
		} catch (IOException e) {
			e.printStackTrace();
			SystemUtils.killself();
		} catch (OpeningIndexException e) {
			e.printStackTrace();
			SystemUtils.killself();
		} catch (OpeningTaxoException e) {
			e.printStackTrace();
			SystemUtils.killself();
		}

		DCMController dcmController = mTransport.getDCMController();
		dcmController.intialize();
		// Reported only after both the index manager and the controller have been initialized.
		mConfig.setSuccessState(true);
	}

}
