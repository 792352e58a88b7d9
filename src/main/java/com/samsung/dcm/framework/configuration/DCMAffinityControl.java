/*
 * Gates per-thread CPU affinity on the chipset name. A static set holds the supported chip names.
 * setAffinityForThread reads the ro.chipname system property and returns with a log line when that
 * name is absent or not listed. Otherwise it logs how many cores were passed.
 */
package com.samsung.dcm.framework.configuration;

import android.os.SystemProperties;

import com.samsung.commons.Log;

import java.util.HashSet;
import java.util.Set;

/**
 * Checks whether the device chipset supports CPU affinity settings
 *
 */
public final class DCMAffinityControl {
	
	private static final String TAG = DCMAffinityControl.class.getSimpleName();
	public static final Set<String> msCPUAffinityList;

    static {
    	msCPUAffinityList = new HashSet<String>();
    	msCPUAffinityList.add("exynos5433");
    	msCPUAffinityList.add("exynos5422");
    	msCPUAffinityList.add("exynos5420");
    }
	
	public DCMAffinityControl() {
		
	}
	
	public static void setAffinityForThread(int tid, int...cores) {
		String chipsetName = SystemProperties.get("ro.chipname");
		
		
		
		// A null property or any name outside the set ends the call here.
		if(chipsetName == null || !msCPUAffinityList.contains(chipsetName)) {
			Log.i(TAG, "No Affinity Set");
			return;
		}
		
		Log.i(TAG, "Applying for", cores.length, " cores");
	}
	
	
}
