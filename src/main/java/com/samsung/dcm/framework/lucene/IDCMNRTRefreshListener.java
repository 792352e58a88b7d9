package com.samsung.dcm.framework.lucene;

/**
 * API to register callbacks once refresh is complete.
 */
public interface IDCMNRTRefreshListener {

    /** Called once the pending refresh is complete.*/
    void onCompleted(); 
}
