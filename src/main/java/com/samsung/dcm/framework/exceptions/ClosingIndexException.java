package com.samsung.dcm.framework.exceptions;

/**
 * An exception that occurs when a Lucene Index cannot be closed.
 *
 */
public class ClosingIndexException extends LuceneException {
	/** unique serialization id */
	private static final long serialVersionUID = 7612305073811404591L;

	/**
	 * Creates an instance with no message or cause; any handler for LuceneException also catches
	 * it.
	 */
	public ClosingIndexException () {
	}

	public ClosingIndexException (String detailMessage) {
		super(detailMessage);
	}

	public ClosingIndexException (Throwable throwable) {
		super(throwable);
	}

	public ClosingIndexException (String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}
}
