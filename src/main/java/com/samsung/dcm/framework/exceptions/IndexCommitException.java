package com.samsung.dcm.framework.exceptions;

/**
 * An exception that occurs when a Lucene Index cannot be committed
 *
 */
public class IndexCommitException extends LuceneException {
	/** unique serialization id */
	private static final long serialVersionUID = 7612305073811404591L;

	/**
	 * Creates an instance with no message or cause; any handler for LuceneException also catches
	 * it.
	 */
	public IndexCommitException () {
	}

	public IndexCommitException (String detailMessage) {
		super(detailMessage);
	}

	public IndexCommitException (Throwable throwable) {
		super(throwable);
	}

	public IndexCommitException (String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}
}
