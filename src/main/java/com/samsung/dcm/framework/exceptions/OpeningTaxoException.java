package com.samsung.dcm.framework.exceptions;

/**
 * An exception that occurs when a Lucene Taxonomy cannot be opened.
 *
 */
public class OpeningTaxoException extends LuceneException {
	/** unique serialization id */
	private static final long serialVersionUID = 7612305073811404591L;

	/**
	 * Creates an instance with no message or cause; any handler for LuceneException also catches
	 * it.
	 */
	public OpeningTaxoException () {
	}

	public OpeningTaxoException (String detailMessage) {
		super(detailMessage);
	}

	public OpeningTaxoException (Throwable throwable) {
		super(throwable);
	}

	public OpeningTaxoException (String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}
}
