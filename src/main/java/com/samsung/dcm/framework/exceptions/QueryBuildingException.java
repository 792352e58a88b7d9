package com.samsung.dcm.framework.exceptions;

/**
 * An exception that occurs when a Query cannot be built.
 *
 */
public class QueryBuildingException extends SearchingException {
	/** unique serialization id */
	private static final long serialVersionUID = 7612305073811404589L;

	/**
	 * Extends SearchingException, so handlers for SearchingException or LuceneException both catch
	 * this exception.
	 */
	public QueryBuildingException () {
	}

	public QueryBuildingException (String detailMessage) {
		super(detailMessage);
	}

	public QueryBuildingException (Throwable throwable) {
		super(throwable);
	}

	public QueryBuildingException (String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}
}
