package com.samsung.dcm.framework.exceptions;

/**
 * An exception that occurs when a Lucene Index cannot be opened.
 *
 */
public class OpeningIndexException extends LuceneException {
	/** unique serialization id */
	private static final long serialVersionUID = 7612305073811404591L;

	/**
	 * Creates an instance with no message or cause; any handler for LuceneException also catches
	 * it.
	 */
	public OpeningIndexException () {
	}

	public OpeningIndexException (String detailMessage) {
		super(detailMessage);
	}

	public OpeningIndexException (Throwable throwable) {
		super(throwable);
	}

	public OpeningIndexException (String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}
}
