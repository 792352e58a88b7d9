package com.samsung.dcm.framework.exceptions;

/**
 * An exception that occurs when a Query cannot be executed.
 *
 */
public class QueryExecutingException extends SearchingException {
	/** unique serialization id */
	private static final long serialVersionUID = 7612305073811404552L;

	/**
	 * Extends SearchingException, so handlers for SearchingException or LuceneException both catch
	 * this exception.
	 */
	public QueryExecutingException () {
	}

	public QueryExecutingException (String detailMessage) {
		super(detailMessage);
	}

	public QueryExecutingException (Throwable throwable) {
		super(throwable);
	}

	public QueryExecutingException (String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}
}
