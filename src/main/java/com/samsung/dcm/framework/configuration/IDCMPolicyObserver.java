/*
 * Callback contract for receiving whether processing is allowed, and a shutdown notice.
 */
package com.samsung.dcm.framework.configuration;

public interface IDCMPolicyObserver
{
    public void onCanProcess(boolean bIsAllowed);
    public void onShutDown();
}
