/*
 * Checked LuceneException subtype for update failures; its four constructors add no state and only
 * pass message and cause to the superclass.
 */
package com.samsung.dcm.framework.exceptions;

public class UpdatingException extends LuceneException {
	/** unique serialization id */
	private static final long serialVersionUID = 7612305073811404590L;

	public UpdatingException () {
	}

	public UpdatingException (String detailMessage) {
		super(detailMessage);
	}

	public UpdatingException (Throwable throwable) {
		super(throwable);
	}

	public UpdatingException (String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}
}
