package com.samsung.dcm.framework.extractormanager.task;

/**
 * Receives the outcome of a task, identified by its int id.
 */
public interface ITaskStatusListener {
	
	/**
	 * called when a task was successfully executed
	 * @param id
	 */
	abstract void onFinished(int id);	

	/**
	 * called when the task execution failed for some reason.
	 * @param id
	 * @param e
	 */
	abstract void onAborted(int id, Throwable e) ;

}
