package com.samsung.dcm.framework.extractormanager;

/**
 * Interface defining methods that are used as callbacks when an event occurs
 * within the Extractor Manager
 * <p/>
 * These methods should be run wary of the thread they are executed under and
 * should contain code that is as light weight as possible.
 */
public interface CommandListener {
	/**
	 * Called once per registered listener from fireCommandCallback_onCommandCompleted.
	 */
	public void onCompleted(Command command);

	/**
	 * Called once per registered listener from fireCommandCallback_onCommandAborted.
	 */
	public void onAborted(Command command);
}
