/*
 * Checked LuceneException subtype that QueryBuildingException and QueryExecutingException extend,
 * so one catch clause handles both query failures; constructors only forward message and cause.
 */
package com.samsung.dcm.framework.exceptions;

public class SearchingException extends LuceneException {
	/** unique serialization id */
	private static final long serialVersionUID = 7612305073811404587L;

	public SearchingException () {
	}

	public SearchingException (String detailMessage) {
		super(detailMessage);
	}

	public SearchingException (Throwable throwable) {
		super(throwable);
	}

	public SearchingException (String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}
}
