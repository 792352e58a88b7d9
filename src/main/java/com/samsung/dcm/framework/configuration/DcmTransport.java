/*
 * Holds the DCM controller, policy manager, NRT manager and broadcast receiver for the rest of the
 * program, plus a shutdown flag. Each component must be set before it is read.
 */
package com.samsung.dcm.framework.configuration;

import com.google.common.base.Preconditions;
import com.samsung.dcm.framework.broadcastreceivers.SystemBroadcastReceiver;
import com.samsung.dcm.framework.extractormanager.DCMController;
import com.samsung.dcm.framework.lucene.DCMNRTManager;
import com.samsung.dcm.framework.utils.SystemUtils;

public class DcmTransport {
    private static final String TAG = DcmTransport.class.getSimpleName();       
    /**
     * These four references are static, so a setter called on any instance replaces the object for
     * every DcmTransport.
     */
    private static DCMController gmDCMController = null;    
    private static DCMPolicyManager gmDCMPolicyManager = null;
    private static DCMNRTManager gmDCMNRTManager = null;    
    private static SystemBroadcastReceiver gmSystemBroadcastReceiver = null;
    /**
     * This flag belongs to each instance: it starts from the system shutdown state read at
     * construction and changes only through setSystemOnShutdown.
     */
    private boolean mbSystemOnShutdown = SystemUtils.isSystemShutdown();
    
    public DCMController getDCMController () {
        // Guava's checkNotNull throws NullPointerException if the controller is not set yet; the
        // other getters behave the same way.
        return Preconditions.checkNotNull (gmDCMController,"MediaManager cannot be null");
    }

    public void setDCMController (DCMController dcmController) {
        // Setters reject null, so a component can be replaced but never cleared.
        gmDCMController = Preconditions.checkNotNull (dcmController,"DCMController cannot be null");
    }
    
    public void setNRTManager (DCMNRTManager dcmnrtManager) {
        gmDCMNRTManager = Preconditions.checkNotNull (dcmnrtManager,"DCMNRTManager cannot be null");
    }
    
    public DCMNRTManager getNRTManager () {
        return Preconditions.checkNotNull (gmDCMNRTManager,"DCMNRTManager cannot be null");
    }
    
    public void setIntentReceiver (SystemBroadcastReceiver sysBroadcastReceiver) {
        gmSystemBroadcastReceiver = Preconditions.checkNotNull (sysBroadcastReceiver,"SystemBroadcastReceiver cannot be null");
    }
    
    public SystemBroadcastReceiver getIntentReceiver () {
        return Preconditions.checkNotNull (gmSystemBroadcastReceiver,"SystemBroadcastReceiver cannot be null");
    }
    
    public void setDCMPolicyManager (DCMPolicyManager dcmPolicymanager) {
        gmDCMPolicyManager = Preconditions.checkNotNull (dcmPolicymanager,"DCMPolicyManager cannot be null");
    }
    
    public DCMPolicyManager getDCMPolicyManager () {
        return Preconditions.checkNotNull (gmDCMPolicyManager,"DCMPolicyManager cannot be null");
    }
    
    public boolean isSystemOnShutdown () {
        return mbSystemOnShutdown;
    }
    
    public void setSystemOnShutdown (boolean bSystemOnShutdown) {
        mbSystemOnShutdown = bSystemOnShutdown;
    }
}
