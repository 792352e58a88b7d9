package com.samsung.dcm.framework.exceptions;

/**
 * An exception that denotes there was an intent handling exception
 *
 */
public class IntentHandlingException extends Exception {
	/** UID serial version */
	private static final long serialVersionUID = 7525606769801954245L;

	/**
	 * Only constructor: a message is required, and no cause can be attached.
	 */
	public IntentHandlingException(final String message) {
		super(message);
	}
}
